/*
 * Shows a note marker from the serializable "marker" extra, with its title, optional image and
 * text, and lets the user check out of it. onCreateOptionsMenu keeps the check-out item so
 * checkOut and its asynchronous callbacks can disable, enable or hide it. A successful check out
 * also sends an event through the shared SocketIOManager.
 */
package com.misaro.sem.Views.Map;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.misaro.sem.Models.NoteMarker;
import com.misaro.sem.Networking.Handlers.CompletionHandlerNoteCheckOut;
import com.misaro.sem.Networking.Network;
import com.misaro.sem.Networking.SocketIOManager;
import com.misaro.sem.R;
import com.misaro.sem.Utils;

import es.dmoral.toasty.Toasty;

import org.json.JSONException;

public class NoteMarkerActivity extends AppCompatActivity {

    /**
     * Comes from the intent in onCreate; the activity finishes if it is missing, so later methods
     * can rely on it.
     */
    private NoteMarker noteMarker;
    private SocketIOManager socketIOManager;
    private ImageView ivNoteImage;
    /**
     * Captured in onCreateOptionsMenu; checkOut runs only from a tap on this item, so it is set by
     * then.
     */
    private MenuItem toggleCheckOut;
    private TextView tvContent;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.note_marker_menu, menu);
        toggleCheckOut = menu.findItem(R.id.toggleCheckOut);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.toggleCheckOut:
                checkOut();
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
        setContentView(R.layout.activity_note_marker);

        ivNoteImage = findViewById(R.id.ivNoteImage);
        tvContent = findViewById(R.id.tvContent);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Setup the navigation button to be a arrow that navigates back to previous activity
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_left);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        noteMarker = (NoteMarker) getIntent().getSerializableExtra("marker");
        if (noteMarker == null) {
            finish();
            return;
        }

        socketIOManager = SocketIOManager.getInstance();

        TextView tvTitle = findViewById(R.id.tvTitle);

        // Number "3" gives the title "Note 3"; a null or empty number gives "Note".
        if(noteMarker.getNumber() != null && !noteMarker.getNumber().isEmpty()){
            tvTitle.setText("Note " + noteMarker.getNumber());
        }
        else{
            tvTitle.setText("Note");
        }

        // The image path is relative to the server, so the name "a.jpg" loads from Network.ADDRESS
        // + "/storage/notes/a.jpg"; with no image the view is left empty.
        if(noteMarker.getImage() != null && !noteMarker.getImage().isEmpty()) {
            Glide.with(this)
                    .load(Network.ADDRESS + "/storage/notes/" + noteMarker.getImage())
                    .into(ivNoteImage);
        }

        if (noteMarker.getContent() != null && !noteMarker.getContent().isEmpty()) {
            tvContent.setText(noteMarker.getContent());
        }
        else{
            tvContent.setText("No content available");
        }
    }

    private void checkOut(){
        if(noteMarker == null){
            return;
        }

        // Disabled while the request is pending so the user cannot send a second check out;
        // failure re-enables it.
        toggleCheckOut.setEnabled(false);
        // Both callbacks post their work to the main thread with runOnUiThread before touching the
        // menu item or showing toasts.
        Network.checkOutNoteMarker(noteMarker.getId(), Utils.user.getId(), new CompletionHandlerNoteCheckOut() {
            @Override
            public void onFailure() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        toggleCheckOut.setEnabled(true);
                        Toasty.error(getApplicationContext(), "The checkout of this marker has failed. Please try again later", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onSuccess(String markerColor) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Hidden rather than disabled, so the user cannot check out again from
                        // this screen.
                        toggleCheckOut.setVisible(false);
                        Toasty.success(getApplicationContext(), "Successfully check out the marker", Toast.LENGTH_SHORT).show();
                        try {
                            // The socket event carries the marker id, the colour returned by the
                            // server and the note id; a JSONException is only printed, after the
                            // success toast has already been shown.
                            socketIOManager.checkOutNoteMarker(noteMarker.getId(), markerColor, noteMarker.getNoteId());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

    }
}
