/*
 * Tests the screens opened by tapping a post marker or a note marker on the Dashboard map.
 * tapMarker waits for a marker by id, taps it, checks that the started intent targets the expected
 * activity class and launches that screen. Check-in outcomes are steered by writing Utils.user's
 * position directly, and by changing server state through admin endpoints so that requests fail.
 * Results are read from toasts, menu item state, the static Utils.checkedInAtDestination flag, the
 * server's admin state and recorded socket events.
 */
package com.misaro.sem;

import static com.misaro.sem.LocationTest.POST_LAT;
import static com.misaro.sem.LocationTest.POST_LON;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.misaro.sem.Models.Marker;
import com.misaro.sem.Views.Dashboard;
import com.misaro.sem.Views.Map.Briefing.PostBriefingActivity;
import com.misaro.sem.Views.Map.NoteMarkerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 13 and 14: the screens that a tap on a post or a note marker opens. */
public class PostScreensTest extends AppDriver {

    /**
     * Waits because markers reach the map asynchronously after login. The class-name assert fails
     * early if the tap opened a different screen than the one the test means to drive.
     */
    private <T extends Activity> T tapMarker(Dashboard dashboard, int id, Class<T> screen) {
        GoogleMap map = map(dashboard);
        waitFor("the marker", () -> marker(map, id) != null);
        map.tapMarker(marker(map, id));
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return launch(screen, intent);
    }

    private static String text(Activity activity, int view) {
        return ((TextView) activity.findViewById(view)).getText().toString();
    }

    /**
     * The toast is shown only after the server answers, so this polls the latest toast text
     * instead of reading it once.
     */
    private static void waitForToast(String text) {
        waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aPostScreenShowsThePostAndChecksInByHandAtThePost() throws Exception {
        Dashboard dashboard = login("12345");
        // The test waits until Utils.destinationMarker is set before it opens the post.
        waitFor("the destination", () -> Utils.destinationMarker != null);
        PostBriefingActivity post = tapMarker(dashboard, 1, PostBriefingActivity.class);
        assertEquals("Position #1", text(post, R.id.tvTitle));
        assertEquals("Main gate: check every ticket.", text(post, R.id.tvBriefing).trim());
        assertTrue(menuItem(post, R.id.toggleCheckIn).isVisible());

        // With the user away from the post, the refusal toast is expected at once, with no wait,
        // and the toggle stays enabled for another try.
        tap(post, R.id.toggleCheckIn);
        assertEquals("It's only possible to check in when you are at the position itself", ShadowToast.getTextOfLatestToast());
        assertTrue(menuItem(post, R.id.toggleCheckIn).isEnabled());

        // Puts the user on the post's own coordinates with an accuracy of 5. The next tap must
        // then succeed: the toggle is hidden, the flag is set, the server holds one check-in and
        // the socket sends one "check in".
        Utils.user.setLatitude(POST_LAT);
        Utils.user.setLongitude(POST_LON);
        Utils.user.setAccuracy(5);
        tap(post, R.id.toggleCheckIn);
        waitForToast("Succesfully checked in at position #1");
        assertFalse(menuItem(post, R.id.toggleCheckIn).isVisible());
        assertTrue(Utils.checkedInAtDestination);
        assertEquals(1, server("GET", "/admin/state", null).getJSONArray("check_ins").length());
        waitFor("the socket's check in", () -> query(() -> received("check in").size() == 1));
    }

    @Test
    public void aManualCheckInReportsAnUnknownPositionCode100AndServerFailures() throws Exception {
        // Post 2 has no briefing, so the fixed fallback text is shown.
        Dashboard dashboard = login("54321");
        waitFor("the destination", () -> Utils.destinationMarker != null);
        PostBriefingActivity post = tapMarker(dashboard, 2, PostBriefingActivity.class);
        assertEquals("This position currently does not have a briefing", text(post, R.id.tvBriefing));

        // The first tap gives a different message from the one post 1 gives when away; the test's
        // name links it to the server's code 100.
        tap(post, R.id.toggleCheckIn);
        assertEquals("Manual check in has failed, please contact your supervisor", ShadowToast.getTextOfLatestToast());
        assertTrue(menuItem(post, R.id.toggleCheckIn).isEnabled());

        // A check-in for employee 2 at marker 2 is made on the server first. The tap then gets the
        // "already checked in" reply, and the app must still count the user as checked in and hide
        // the toggle.
        Utils.user.setLatitude(52.0920);
        Utils.user.setLongitude(5.1240);
        server("POST", "/api/check-in", "{\"employee_id\": 2, \"marker_id\": 2}");
        tap(post, R.id.toggleCheckIn);
        waitForToast("Already checked in at position #2. Your shift will continue.");
        assertTrue(Utils.checkedInAtDestination);
        assertFalse(menuItem(post, R.id.toggleCheckIn).isVisible());

        // Once marker 2 is deleted on the server, the check-in request must fail with the generic
        // message, and the toggle must be enabled again.
        server("POST", "/admin/markers/delete", "{\"id\": 2}");
        tap(post, R.id.toggleCheckIn);
        waitForToast("Check in is not possible at the moment. Please contact you supervisor");
        assertTrue(menuItem(post, R.id.toggleCheckIn).isEnabled());
    }

    @Test
    public void navigateAsksThenStartsNavigationToThePost() throws Exception {
        // Registers a handler for the navigation intent, with its package and the post's
        // coordinates in the URI, so the app finds an app to resolve it. The test then compares
        // the started intent's data with this URI.
        Intent navigation = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=52.0907,5.1214")).setPackage("com.google.android.apps.maps");
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "com.google.android.apps.maps";
        maps.activityInfo.name = "Navigation";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(navigation, maps);

        // Navigation must first ask through a dialog titled "Navigate", and only its positive
        // button starts the intent.
        PostBriefingActivity post = tapMarker(login("12345"), 1, PostBriefingActivity.class);
        tap(post, R.id.toggleNavigation);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Navigate", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's follow-up work is posted to the main looper, so idle runs it before the
        // started intent is read.
        idle();
        assertEquals(navigation.getData(), shadowOf(post).getNextStartedActivity().getData());

        // A marker built from JSON with only an id and a number has no coordinates, so navigating
        // from it must give the refusal toast.
        Intent nowhere = new Intent(post, PostBriefingActivity.class).putExtra("marker", Marker.fromJson(new JSONObject("{\"id\": 9, \"number\": \"9\"}")));
        PostBriefingActivity roaming = launch(PostBriefingActivity.class, nowhere);
        tap(roaming, R.id.toggleNavigation);
        assertEquals("Navigating to position is not possible at this time", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNoteMarkerScreenShowsTheNoteAndChecksItOutOnce() throws Exception {
        Dashboard dashboard = login("12345");
        // Marker 11 is expected to be a note marker, so tapping it opens NoteMarkerActivity titled
        // "Note 1".
        NoteMarkerActivity note = tapMarker(dashboard, 11, NoteMarkerActivity.class);
        assertEquals("Note 1", text(note, R.id.tvTitle));
        assertEquals("Loose cable at the stage", text(note, R.id.tvContent));

        // A check-out must hide its toggle, stamp checked_out_at on the server's first note marker
        // and send one "check out note marker" event carrying note_id 1.
        tap(note, R.id.toggleCheckOut);
        waitForToast("Successfully check out the marker");
        assertFalse(menuItem(note, R.id.toggleCheckOut).isVisible());
        assertTrue(server("GET", "/admin/state", null).getJSONArray("note_markers").getJSONObject(0).has("checked_out_at"));
        waitFor("the socket's check out", () -> query(() -> received("check out note marker").size() == 1));
        assertEquals(1, received("check out note marker").get(0).getInt("note_id"));

        // Relaunching with the same intent gives a fresh screen for the marker that is already
        // checked out. Its check-out must fail with the retry toast and leave the toggle enabled.
        NoteMarkerActivity again = launch(NoteMarkerActivity.class, note.getIntent());
        tap(again, R.id.toggleCheckOut);
        waitForToast("The checkout of this marker has failed. Please try again later");
        assertTrue(menuItem(again, R.id.toggleCheckOut).isEnabled());
    }
}
