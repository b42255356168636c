/*
 * Hosts the main four-tab screen (Notes, Map, Tasks and Messages) in a ViewPager linked to a
 * TabLayout, and asks for confirmation before closing. onCreate adds the fragments in tab order,
 * so page positions 0 to 3 match the entries of tabTitles. A page listener then sets the toolbar
 * title from that array, except on the Map page, where it uses the shared Utils.project name. The
 * pager opens on the Map page and keeps every page loaded.
 */
package com.misaro.sem.Views;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.ViewPager;

import com.misaro.sem.R;
import com.misaro.sem.Utils;
import com.misaro.sem.Views.Map.MapFragment;
import com.misaro.sem.Views.Messages.MessagesFragment;
import com.misaro.sem.Views.Notes.NotesFragment;
import com.misaro.sem.Views.Tasks.TasksFragment;
import com.google.android.material.tabs.TabLayout;

public class Dashboard extends AppCompatActivity {

    /**
     * Toolbar titles indexed by page position, in the same order the fragments are added. The
     * array is filled at the end of onCreate, before any user page change can read it.
     */
    private String tabTitles[] = new String[4];

    /**
     * Replaces the default Back behaviour, so the activity finishes only when the user confirms
     * with Yes; No just dismisses the dialog.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Closing SEM");
        alertDialogBuilder.setMessage("Are you sure you want to close SEM? At startup you have to enter your code again");
        // Not cancelable, so touching outside the dialog or pressing Back again does not dismiss
        // it; one of the two buttons must be chosen.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

        // The buttons are fetched after show() because an AlertDialog creates its button views
        // only when it is shown; before that, getButton returns null.
        Button btnPositive = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        btnPositive.setTextColor(getResources().getColor(R.color.colorNegativeButton));

        Button btnNegative = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        btnNegative.setTextColor(getResources().getColor(R.color.colorPrimary));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        Typeface typefaceSemiBold = ResourcesCompat.getFont(this, R.font.nunito_semibold);

        final TextView tvTitle = findViewById(R.id.tvTitle);
        // Starts with the Map title because setCurrentItem(1) at the end of onCreate opens the Map
        // page.
        tvTitle.setText("Map");

        ViewPager viewPager = findViewById(R.id.viewpager);
        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        NotesFragment notesFragment = new NotesFragment();
        MapFragment mapFragment = new MapFragment();
        TasksFragment tasksFragment = new TasksFragment();
        MessagesFragment messagesFragment = new MessagesFragment();

        // The add order fixes the page positions as Notes 0, Map 1, Tasks 2 and Messages 3, which
        // both onPageSelected and tabTitles rely on.
        viewPagerAdapter.addFragment(notesFragment, "Notes");
        viewPagerAdapter.addFragment(mapFragment, "Map");
        viewPagerAdapter.addFragment(tasksFragment, "Tasks");
        viewPagerAdapter.addFragment(messagesFragment, "Messages");

        viewPager.setAdapter(viewPagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The Map page shows the current project's name when one is set and falls back to
                // Map otherwise. Any other page takes its title from tabTitles; for example,
                // selecting position 2 sets Tasks.
                if (position == 1) {
                    if (Utils.project.getName() != null) {
                        tvTitle.setText(Utils.project.getName());
                    } else {
                        tvTitle.setText("Map");
                    }

                } else {
                    tvTitle.setText(tabTitles[position]);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        TabLayout tabLayout = findViewById(R.id.tablayout);
        // Creates one tab per adapter page, labelled with the titles given to addFragment. The
        // font loop below needs these tab views to exist already.
        tabLayout.setupWithViewPager(viewPager);

        // Apply the semibold font to every tab label
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        // Child 0 of the TabLayout is the container that holds one view per tab. Every TextView
        // child of each tab view gets the semibold font.
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(typefaceSemiBold);
                }
            }
        }

        tabTitles[0] = "Notes";
        tabTitles[1] = "Map";
        tabTitles[2] = "Tasks";
        tabTitles[3] = "Messages";

        // A limit of 3 (length minus one) keeps up to three pages on each side of the current one,
        // so all four fragments stay loaded while switching tabs.
        viewPager.setOffscreenPageLimit(tabTitles.length - 1);
        viewPager.setCurrentItem(1);
    }
}
