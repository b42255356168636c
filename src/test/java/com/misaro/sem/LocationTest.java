/*
 * Drives location through the whole app: most tests log in as user 12345 with location allowed,
 * wait for the destination post, then feed GPS fixes through fix(), which runs the main looper so
 * the app reacts before the next assertion. Results are read from three places: the static Utils
 * state, the dialogs and toasts Robolectric records, and the lists that GET /admin/state returns
 * (users, check_ins, warnings, and the events the app's socket sent). AppDriver resets the server
 * and Utils before each test, so an index such as check_ins[0] refers to this test's rows only.
 */
package com.misaro.sem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.misaro.sem.Views.Dashboard;
import com.misaro.sem.Views.Map.MapFragment;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 9 to 12: location fixes, check-in at the destination, the away warning and check-out. */
public class LocationTest extends AppDriver {

    // Post 1, the destination of user 12345: radius 25 m, away time 5 minutes
    static final double POST_LAT = 52.0907, POST_LON = 5.1214, FAR_LAT = 52.0950, FAR_LON = 5.1300;

    /**
     * Logs in with the location permission granted and the service bound, then waits until the
     * destination post has come from the server, so fixes sent afterwards can be compared with it.
     */
    private Dashboard checkInDialogReady() {
        Dashboard dashboard = loginWithLocation("12345");
        waitFor("the destination", () -> Utils.destinationMarker != null);
        return dashboard;
    }

    /**
     * Returns the latest dialog only if it is showing and holds a check-in button, so a closed
     * dialog or a dialog of another kind reads as null; the tests use null to mean no check-in is
     * on offer.
     */
    private static Dialog checkInDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btCheckIn) != null ? dialog : null;
    }

    /**
     * Fetches the admin state afresh on every call, so a waitFor loop around it sees rows the app
     * added since the last try.
     */
    private static JSONArray serverList(String name) throws Exception {
        return server("GET", "/admin/state", null).getJSONArray(name);
    }

    /**
     * A fix goes into Utils.user and out as a socket location event. While the Dashboard is
     * paused, a fix still reaches the server's users row, yet received("location") stays at one,
     * so it travels by another route. After the Dashboard is destroyed, a broadcast is sent by
     * hand with the service's action and extra names; Utils.user keeping 52.0960 shows that the
     * destroyed map no longer listens.
     */
    @Test
    public void fixesGoOverTheSocketOnTheMapAndToTheServerWhilePaused() throws Exception {
        Dashboard dashboard = checkInDialogReady();
        assertEquals(View.GONE, dashboard.findViewById(R.id.llLocationRestricted).getVisibility());
        assertTrue(map(dashboard).isMyLocationEnabled());

        fix(FAR_LAT, FAR_LON, 10, System.currentTimeMillis());
        assertEquals(FAR_LAT, Utils.user.getLatitude(), 0);
        waitFor("the socket's location", () -> query(() -> !received("location").isEmpty()));
        assertEquals(FAR_LAT, received("location").get(0).getJSONObject("location").getDouble("lat"), 0);

        controller(dashboard).pause();
        fix(52.0960, FAR_LON, 10, System.currentTimeMillis());
        waitFor("the update", () -> query(() -> serverList("users").getJSONObject(0).getDouble("lat") == 52.0960));
        assertEquals(1, received("location").size());

        // A closed map takes no more fixes that the service broadcasts
        controller(dashboard).stop().destroy();
        // Only the latitude is set, because only the latitude is checked afterwards.
        Location location = new Location("gps");
        location.setLatitude(POST_LAT);
        LocalBroadcastManager.getInstance(dashboard).sendBroadcast(new Intent("com.misaro.sem.views.map.locationupdatesforegroundservice.background_broadcast")
                .putExtra("com.misaro.sem.views.map.locationupdatesforegroundservice.location", location));
        idle();
        assertEquals(52.0960, Utils.user.getLatitude(), 0);
    }

    /**
     * Plain login grants no permission, so the Dashboard asks for fine location. Answering with
     * DENIED through onRequestPermissionsResult, under the same request code, is how a refusal
     * arrives, and the restricted view must then show.
     */
    @Test
    public void refusingLocationShowsTheRestrictedView() {
        Dashboard dashboard = login("12345");
        ShadowActivity.PermissionsRequest request = shadowOf(dashboard).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

        dashboard.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.llLocationRestricted).getVisibility());
    }

    /**
     * A far fix offers nothing. A fix 0.0002° of latitude north of the post, about 22 m and so
     * within the 25 m radius, raises the dialog naming post #1. The check-in counts as done only
     * once the flag is set and the dialog has closed; then the server row, the socket event and
     * the Check out item are checked.
     */
    @Test
    public void aFixAtTheDestinationOffersCheckInAndChecksIn() throws Exception {
        Dashboard dashboard = checkInDialogReady();
        fix(FAR_LAT, FAR_LON, 10, System.currentTimeMillis());
        assertNull(checkInDialog());

        fix(POST_LAT + 0.0002, POST_LON, 5, System.currentTimeMillis());
        Dialog dialog = checkInDialog();
        assertEquals("You are currently at post #1", ((TextView) dialog.findViewById(R.id.tvDescription)).getText().toString());
        dialog.findViewById(R.id.btCheckIn).performClick();

        waitFor("the check-in", () -> Utils.checkedInAtDestination && !dialog.isShowing());
        assertEquals(1, serverList("check_ins").getJSONObject(0).getInt("marker_id"));
        waitFor("the socket's check in", () -> query(() -> received("check in").size() == 1));
        assertTrue(menuItem(dashboard, R.id.toggleCheckOut).isVisible());
    }

    /**
     * Cancel closes the dialog without checking in. A check-in made beforehand through the API
     * makes the server refuse a second one; the app still treats the user as checked in and leaves
     * one row on the server.
     */
    @Test
    public void theCheckInDialogCancelsAndReportsTheServersRefusals() throws Exception {
        Dashboard dashboard = checkInDialogReady();
        fix(POST_LAT, POST_LON, 5, System.currentTimeMillis());
        checkInDialog().findViewById(R.id.btCancel).performClick();
        assertNull(checkInDialog());

        // Checked in already, on another device
        server("POST", "/api/check-in", "{\"employee_id\": 1, \"marker_id\": 1}");
        fix(POST_LAT, POST_LON, 5, System.currentTimeMillis());
        checkInDialog().findViewById(R.id.btCheckIn).performClick();
        waitFor("the answer", () -> checkInDialog() == null);
        assertEquals("Already checked in at position #1. Your shift will continue.", ShadowToast.getTextOfLatestToast());
        assertTrue(Utils.checkedInAtDestination);
        assertEquals(1, serverList("check_ins").length());

        // The post is gone on the server
        Utils.checkedInAtDestination = false;
        // With the flag cleared just above, a fix at the post shows the dialog again. The post is
        // deleted only after the dialog is open, so the refusal comes on the tap and the flag must
        // stay false.
        fix(POST_LAT, POST_LON, 5, System.currentTimeMillis());
        Dialog dialog = checkInDialog();
        server("POST", "/admin/markers/delete", "{\"id\": 1}");
        dialog.findViewById(R.id.btCheckIn).performClick();
        waitFor("the answer", () -> !dialog.isShowing());
        assertEquals("Check in is not possible at the moment. Please contact your supervisor", ShadowToast.getTextOfLatestToast());
        assertFalse(Utils.checkedInAtDestination);
    }

    /**
     * How long the user was away comes from the times passed to fix(). A fix at the post timed 4
     * minutes before the next far fix stays under the 5-minute away time, so there is no warning.
     * One timed 6 minutes before goes over it, so exactly one warning for employee 1 is sent, and
     * the far fix a second later adds none.
     */
    @Test
    public void beingAwayLongerThanTheAwayTimeSendsOneWarning() throws Exception {
        server("POST", "/api/check-in", "{\"employee_id\": 1, \"marker_id\": 1}");
        checkInDialogReady();
        waitFor("the check in status", () -> Utils.checkedInAtDestination);
        long now = System.currentTimeMillis();

        // Not seen in range since the check-in: no warning
        fix(FAR_LAT, FAR_LON, 10, now);
        fix(POST_LAT, POST_LON, 5, now - 4 * 60 * 1000);
        fix(FAR_LAT, FAR_LON, 10, now);
        // Sleeps so that a warning sent by mistake would have reached the server before the count
        // is read; waitFor cannot prove that something is absent.
        Thread.sleep(300);
        assertEquals(0, serverList("warnings").length());

        fix(POST_LAT, POST_LON, 5, now - 6 * 60 * 1000);
        fix(FAR_LAT, FAR_LON, 10, now);
        fix(FAR_LAT, FAR_LON, 10, now + 1000);
        waitFor("the warning", () -> query(() -> serverList("warnings").length() == 1));
        // Waits again after the first warning, so a duplicate would show up in the count.
        Thread.sleep(300);
        assertEquals(1, serverList("warnings").length());
        assertEquals(1, serverList("warnings").getJSONObject(0).getInt("employee_id"));
    }

    /**
     * Tapping Check out asks first. Confirming sets checked_out_at on the server, hides the item,
     * clears both the destination and the flag, and emits one socket check out.
     */
    @Test
    public void checkOutAsksThenChecksOutAndHidesTheItem() throws Exception {
        server("POST", "/api/check-in", "{\"employee_id\": 1, \"marker_id\": 1}");
        Dashboard dashboard = checkInDialogReady();
        waitFor("the Check out item", () -> Utils.checkedInAtDestination && menuItem(dashboard, R.id.toggleCheckOut).isVisible());

        tap(dashboard, R.id.toggleCheckOut);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to check out?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor("the check-out", () -> !menuItem(dashboard, R.id.toggleCheckOut).isVisible());
        assertFalse(Utils.checkedInAtDestination);
        assertNull(Utils.destinationMarker);
        assertFalse(serverList("check_ins").getJSONObject(0).isNull("checked_out_at"));
        waitFor("the socket's check out", () -> query(() -> received("check out").size() == 1));
    }

    /**
     * Tests Utils.collision on its own, with no app running. Two points 0.0002° apart (about 22 m)
     * with accuracies of half the distance each add up to exactly the distance, which is not a
     * collision. 0.01 m more on one side is a collision, and 0.01 m less is not, so two fixes
     * collide only when their accuracies together exceed the distance.
     */
    @Test
    public void collisionNeedsTheAccuraciesToReachPastTheDistance() {
        Location here = new Location("test");
        here.setLatitude(POST_LAT);
        here.setLongitude(POST_LON);
        Location there = new Location("test");
        there.setLatitude(POST_LAT + 0.0002);
        there.setLongitude(POST_LON);
        float distance = here.distanceTo(there);

        here.setAccuracy(distance / 2);
        there.setAccuracy(distance / 2);
        assertFalse("at the edge", Utils.collision(here, there));
        there.setAccuracy(distance / 2 + 0.01f);
        assertTrue("inside", Utils.collision(here, there));
        there.setAccuracy(distance / 2 - 0.01f);
        assertFalse("outside", Utils.collision(here, there));
    }
}
