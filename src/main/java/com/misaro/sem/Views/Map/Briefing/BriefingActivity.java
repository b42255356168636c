package com.misaro.sem.Views.Map.Briefing;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.misaro.sem.R;
import com.misaro.sem.Utils;

public class BriefingActivity extends AppCompatActivity {

    /**
     * The default onOptionsItemSelected method used by AppCompatActivity
     * @param item The navigation button that was preset by the user to navigate to previous activity
     * @return super method onOptionsItemSelected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button is handled here; any other item goes straight to the super call.
        switch (item.getItemId()) {
            //If the navigation button was pressed, go back to previous activity
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_briefing);

        /**
         * Enable the custom actionbar that will be shown at the top of this activity
         */
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Setup the navigation button to be a arrow that navigates back to previous activity
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_left);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        //Set the title at the top of the activity
        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText("Briefing");

        TextView tvBriefing = findViewById(R.id.tvBriefing);

        // The project briefing is stored as HTML and rendered through Html.fromHtml. Utils.project
        // is dereferenced without a check, so it must be set before this activity starts.
        if(Utils.project.getBriefing() != null && !Utils.project.getBriefing().isEmpty()) {
            tvBriefing.setText(Html.fromHtml(Utils.project.getBriefing()));
        }
        else{
            // Null and empty briefings get the same fallback text.
            tvBriefing.setText("This project currently does not have a briefing");
        }
    }
}
