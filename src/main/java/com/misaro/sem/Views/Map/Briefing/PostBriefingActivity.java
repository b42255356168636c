/*
 * Shows the briefing for a single position marker, which arrives as the serializable "marker"
 * extra, and lets the user navigate to it or check in there manually. A check in runs in stages:
 * manuallyCheckIn validates the data and the distance, checkIn calls Network, and the callbacks
 * update the shared Utils.checkedInAtDestination and Utils.destinationMarker flags. Those two
 * flags decide in onCreateOptionsMenu whether the check-in item is shown. The menu reference is
 * kept so the asynchronous callbacks can later disable or hide that item.
 */
package com.misaro.sem.Views.Map.Briefing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.misaro.sem.Models.Marker;
import com.misaro.sem.Networking.Handlers.CompletionHandlerCheckIn;
import com.misaro.sem.Networking.Network;
import com.misaro.sem.Networking.SocketIOManager;
import com.misaro.sem.R;
import com.misaro.sem.Utils;

import es.dmoral.toasty.Toasty;

import org.json.JSONException;

public class PostBriefingActivity extends AppCompatActivity {

    /**
     * Set once in onCreate from the intent; every later action reads it, and onCreate finishes the
     * activity when it is missing.
     */
    private Marker marker;
    private SocketIOManager socketIOManager;
    /**
     * Held so the check-in item can be toggled after onCreateOptionsMenu has run; it stays null
     * until then.
     */
    private Menu menu;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.marker_menu, menu);
        this.menu = menu;

        MenuItem toggleCheckIn = menu.findItem(R.id.toggleCheckIn);
        // With no marker or no known destination, the item is shown; otherwise it is shown only
        // for the destination itself while not yet checked in. For example, marker id 7 with
        // destination id 7 and checkedInAtDestination false shows it, and destination id 9 hides
        // it.
        if(marker == null || Utils.destinationMarker == null){
            toggleCheckIn.setVisible(true);
        }
        else if(marker.getId() == Utils.destinationMarker.getId() && !Utils.checkedInAtDestination){
            toggleCheckIn.setVisible(true);
        } else{
            toggleCheckIn.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.toggleCheckIn:
                manuallyCheckIn();
                break;
            case R.id.toggleNavigation:
                navigateToMarker();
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
        setContentView(R.layout.activity_post_briefing);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Setup the navigation button to be a arrow that navigates back to previous activity
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_left);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        // The activity cannot work without a marker, so a missing extra ends it before any view is
        // filled.
        marker = (Marker) getIntent().getSerializableExtra("marker");
        if(marker == null){
            finish();
            return;
        }

        socketIOManager = SocketIOManager.getInstance();

        TextView tvTitle = findViewById(R.id.tvTitle);
        // A number such as "12" gives the title "Position #12"; a null or empty number falls back
        // to "Position".
        if(marker.getNumber() != null && !marker.getNumber().isEmpty()){
            tvTitle.setText("Position #" + marker.getNumber());
        }
        else{
            tvTitle.setText("Position");
        }

        TextView tvBriefing = findViewById(R.id.tvBriefing);

        if(marker.getDescription() != null && !marker.getDescription().isEmpty()) {
            tvBriefing.setText(Html.fromHtml(marker.getDescription()));
        }
        else{
            tvBriefing.setText("This position currently does not have a briefing");
        }
    }

    /**
     * The item is disabled first so repeated taps cannot start a second check in while one is
     * pending. Every failure path turns it back on.
     */
    private void manuallyCheckIn() {
        enableCheckInMenuItem(false);

        boolean hasError = false;
        // A marker id or user id of 0 counts as unset, as does a user coordinate of exactly 0.0,
        // so any of these stops the check in.
        if(marker.getId() == 0 || marker.getLatitude() == null || marker.getLongitude() == null){
            hasError = true;
        }
        else if(Utils.user.getId() == 0){
            hasError = true;
        }
        else if(Utils.user.getLatitude() == 0.0 || Utils.user.getLongitude() == 0.0){
            hasError = true;
        }

        if(hasError){
            Toasty.error(getApplicationContext(), "Manual check in has failed, please contact your supervisor", Toast.LENGTH_LONG).show();
            enableCheckInMenuItem(true);
        }
        else{
            // The user's accuracy and the marker's radius go into the accuracy fields, so
            // Utils.collision receives both the positions and their ranges.
            Location userLocation = new Location(LocationManager.NETWORK_PROVIDER);
            userLocation.setLatitude(Utils.user.getLatitude());
            userLocation.setLongitude(Utils.user.getLongitude());
            userLocation.setAccuracy(Utils.user.getAccuracy());

            Location markerLocation = new Location(LocationManager.NETWORK_PROVIDER);
            markerLocation.setLatitude(marker.getLatitude());
            markerLocation.setLongitude(marker.getLongitude());
            markerLocation.setAccuracy(marker.getRadius());

            // Only a true result from Utils.collision leads to the network call; otherwise the
            // user is told to be at the position.
            if(Utils.collision(userLocation,markerLocation)) {
                checkIn(marker.getId(), Utils.user.getId());
            }
            else{
                Toasty.error(getApplicationContext(),"It's only possible to check in when you are at the position itself", Toast.LENGTH_LONG).show();
                enableCheckInMenuItem(true);
            }
        }
    }

    private void checkIn(int markerId, int userId){
        // Menu and toast work in both callbacks is posted through runOnUiThread, so it runs on the
        // main thread whatever thread Network calls back on.
        Network.checkIn(markerId, userId, new CompletionHandlerCheckIn() {
            @Override
            public void onFailure(int code) {
                // Code 100 means the user is already checked in, so it is handled like a success:
                // the shared flags are set and the item is hidden, but no socket event is sent.
                if(code == 100){
                    Utils.checkedInAtDestination = true;
                    Utils.destinationMarker = marker;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            visibleCheckInMenuItem(false);
                            Toasty.info(getApplicationContext(), "Already checked in at position #" + marker.getNumber() + ". Your shift will continue.", Toast.LENGTH_LONG).show();
                        }
                    });
                }
                else{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            enableCheckInMenuItem(true);
                            Toasty.error(getApplicationContext(), "Check in is not possible at the moment. Please contact you supervisor", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }

            @Override
            public void onSuccess(String markerColor) {
                // A null colour skips the socket event, but this device is still marked as checked
                // in below.
                if(markerColor != null){
                    try {
                        // Tells other clients through the socket which colour the marker now has;
                        // a JSONException is only printed, and the local state below is still
                        // updated.
                        socketIOManager.checkIn(marker.getId(), markerColor);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // These flags make onCreateOptionsMenu hide the check-in item the next time the
                // menu is built for this marker.
                Utils.checkedInAtDestination = true;
                Utils.destinationMarker = marker;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        visibleCheckInMenuItem(false);
                        Toasty.success(getApplicationContext(), "Succesfully checked in at position #" + marker.getNumber(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private void navigateToMarker() {

        // Without coordinates there is nothing to navigate to, so only an error toast is shown.
        if(marker != null && marker.getLatitude() != null && marker.getLongitude() != null) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

            alertDialog.setTitle("Navigate");
            alertDialog.setMessage("Do you want to navigate to this position?");
            // Not cancelable, so the dialog closes only through Yes or No.
            alertDialog.setCancelable(false);

            alertDialog.setPositiveButton("Yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Latitude 52.1 and longitude 5.3 give "google.navigation:q=52.1,5.3".
                            Uri mapsUri = Uri.parse("google.navigation:q=" + marker.getLatitude() + "," + marker.getLongitude());
                            Intent mapIntent = new Intent(Intent.ACTION_VIEW, mapsUri);

                            // Make the Intent explicit by setting the Google Maps package
                            mapIntent.setPackage("com.google.android.apps.maps");

                            // Attempt to start an activity that can handle the Intent
                            if (mapIntent.resolveActivity(getPackageManager()) != null) {
                                // If no installed app handles the intent, nothing happens.
                                startActivity(mapIntent);
                            }
                        }
                    });
            alertDialog.setNegativeButton("No",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            AlertDialog dialog = alertDialog.create();
            dialog.show();

            // The colours are set after show() because the dialog creates its buttons when it is
            // shown, and getButton can return null before that.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorNegativeButton));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
        }
        else{
            Toasty.error(this, "Navigating to position is not possible at this time", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Does nothing while the menu or the item does not exist yet, for example if the callback
     * finishes before the options menu is created.
     */
    private void enableCheckInMenuItem(boolean active){
        if(menu == null){
            return;
        }

        MenuItem toggleCheckIn = menu.findItem(R.id.toggleCheckIn);
        if(toggleCheckIn == null){
            return;
        }

        toggleCheckIn.setEnabled(active);
    }

    /**
     * Hides the item after a check in so the same position cannot be checked in twice from this
     * screen; it uses the same guards as enableCheckInMenuItem.
     */
    private void visibleCheckInMenuItem(boolean visible){
        if(menu == null){
            return;
        }

        MenuItem toggleCheckIn = menu.findItem(R.id.toggleCheckIn);
        if(toggleCheckIn == null){
            return;
        }

        toggleCheckIn.setVisible(visible);
    }
}
