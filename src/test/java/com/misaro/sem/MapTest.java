/*
 * Checks that the map in the Dashboard follows the server. Each test logs in and takes the
 * GoogleMap from the map fragment. It then changes data through the admin endpoints, raw emits or
 * a second socket client, and waits until the map's markers, overlays and shapes match. Markers
 * are found by the id in their tag and told apart by the colour of the pixel at (1, 1) of their
 * icon. Server changes reach the app on network threads, so every check after a change goes
 * through waitFor, which runs the main looper until the condition holds or 20 seconds pass.
 */
package com.misaro.sem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.misaro.sem.Networking.SocketIOManager;
import com.misaro.sem.Views.Dashboard;
import com.misaro.sem.Views.Map.Briefing.BriefingActivity;
import com.onesignal.OneSignal;

import io.socket.client.Socket;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3 to 8: the map, live from the server stand-in. */
public class MapTest extends AppDriver {

    /**
     * Full-alpha ARGB forms of the label colours the tests send as hex (2E7D32, C62828, F9A825),
     * so they compare directly with the bitmap pixel that iconColor() returns.
     */
    private static final int GREEN = 0xFF2E7D32, RED = 0xFFC62828, YELLOW = 0xFFF9A825;

    /**
     * After login as 22222, the camera must stand at that project's position and zoom, matched to
     * within 1e-9. The user must be announced exactly once over the socket, as id 3. Push
     * registration must both mark the server's third user as push enabled and tag the device as
     * employee 3.
     */
    @Test
    public void openingTheMapGoesToTheProjectAndAnnouncesTheUserOnce() throws Exception {
        Dashboard dashboard = login("22222");
        GoogleMap map = map(dashboard);

        CameraPosition camera = map.getCameraPosition();
        assertEquals(52.3676, camera.target.latitude, 1e-9);
        assertEquals(4.9041, camera.target.longitude, 1e-9);
        assertEquals(13.5f, camera.zoom, 0);
        waitFor("the user to be announced", () -> SocketIOManager.getInstance().isConnected() && query(() -> received("appuser").size() == 1));
        assertEquals(3, received("appuser").get(0).getInt("id"));
        waitFor("the push state", () -> query(() -> server("GET", "/admin/state", null).getJSONArray("users").getJSONObject(2).optBoolean("push_enabled")));
        assertEquals("3", OneSignal.getTag("employee"));
    }

    /**
     * Posts 1 and 2 are drawn green with 32 by 40 px icons, and post 3, which has no number, is
     * left out. Changing, deleting and adding posts on the server must reach the map: post 2 turns
     * red and moves, post 1 goes, and the new post appears as id 4. Tapping post 2 then starts an
     * activity whose Marker extra already carries the new number 7.
     */
    @Test
    public void postsAreDrawnWithTheirIconsAndFollowTheSupervisors() throws Exception {
        Dashboard dashboard = login("12345");
        GoogleMap map = map(dashboard);
        waitFor("the posts", () -> iconColor(marker(map, 1)) == GREEN && iconColor(marker(map, 2)) == GREEN);
        assertNull("a post without a number", marker(map, 3));
        assertEquals(32, marker(map, 1).getIcon().bitmap.getWidth());
        assertEquals(40, marker(map, 1).getIcon().bitmap.getHeight());

        server("POST", "/admin/markers/change", "{\"id\": 2, \"project_id\": 1, \"number\": \"7\", \"label_color\": \"C62828\", \"icon_color\": \"FFFFFF\", \"lat\": 52.093, \"lon\": 5.125}");
        server("POST", "/admin/markers/delete", "{\"id\": 1}");
        server("POST", "/admin/markers/add", "{\"project_id\": 1, \"number\": \"5\", \"label_color\": \"2E7D32\", \"icon_color\": \"FFFFFF\", \"lat\": 52.094, \"lon\": 5.126}");
        waitFor("the changes", () -> iconColor(marker(map, 2)) == RED && marker(map, 1) == null && marker(map, 4) != null);
        assertEquals(52.093, marker(map, 2).getPosition().latitude, 1e-9);
        map.tapMarker(marker(map, 2));
        assertEquals("7", ((com.misaro.sem.Models.Marker) shadowOf(dashboard).getNextStartedActivity().getSerializableExtra("marker")).getNumber());
    }

    /**
     * The first destination is post 1. Assigning post 2 on the server must move the camera to that
     * post's position and show the scheduled toast.
     */
    @Test
    public void aNewDestinationMovesTheCameraThere() throws Exception {
        GoogleMap map = map(login("12345"));
        waitFor("the destination", () -> Utils.destinationMarker != null);
        assertEquals(1, Utils.destinationMarker.getId());

        server("POST", "/admin/destination", "{\"employee_id\": 1, \"marker_id\": 2}");
        waitFor("the new destination", () -> map.getCameraPosition().target.latitude == 52.0920);
        assertEquals(5.1240, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(2, Utils.destinationMarker.getId());
        assertEquals("You are scheduled at position 2", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A check-in that is still open when the user logs in is reported to the app, which sets the
     * flag and then shows Check out in the toolbar.
     */
    @Test
    public void anOpenCheckInAtTheDestinationShowsCheckOut() throws Exception {
        server("POST", "/api/check-in", "{\"employee_id\": 1, \"marker_id\": 1}");
        Dashboard dashboard = login("12345");
        waitFor("the check in status", () -> Utils.checkedInAtDestination);
        Toolbar toolbar = dashboard.findViewById(R.id.toolbar);
        waitFor("the Check out item", () -> toolbar.getMenu().findItem(R.id.toggleCheckOut).isVisible());
    }

    /**
     * After login the map holds one note marker at 0.6 alpha, one overlay, two polygons, one
     * circle and one polyline. A note marker added by another device and the overlay and drawing
     * changes made on the server must all show: the overlay moves, the circle turns yellow, and
     * the only polyline goes. The overlay delete is sent after the other device closes, and it
     * must still remove the overlay.
     */
    @Test
    public void noteMarkersOverlaysAndDrawingsFollowTheServer() throws Exception {
        GoogleMap map = map(login("12345"));
        waitFor("the note marker, overlay and drawings", () -> marker(map, 11) != null && map.groundOverlays.size() == 1
                && map.polygons.size() == 2 && map.circles.size() == 1 && map.polylines.size() == 1);
        assertEquals(0.6f, marker(map, 11).getAlpha(), 1e-6);
        assertEquals(52.0890, map.groundOverlays.get(0).getBounds().southwest.latitude, 1e-9);
        assertEquals(RED, map.polygons.get(0).getStrokeColor());
        assertEquals(40, map.circles.get(0).getRadius(), 0);
        assertEquals(3, map.polylines.get(0).getPoints().size());

        Socket otherDevice = otherDevice();
        otherDevice.emit("add note marker", new JSONObject("{\"id\": 12, \"note_id\": 9, \"number\": \"9\", \"label_color\": \"6A1B9A\", \"icon_color\": \"FFFFFF\", \"lat\": 52.09, \"lon\": 5.12, \"transparency\": 0.8}"));
        server("POST", "/admin/overlays/change", "{\"id\": 1, \"project_id\": 1, \"mobile_image\": \"site-plan.png\", \"sw_lat\": 52.0, \"sw_lng\": 5.1, \"ne_lat\": 52.1, \"ne_lng\": 5.2}");
        // The drawing's data is itself a JSON string, hence the escaped quotes: a circle with a
        // centre and a 40 m radius.
        server("POST", "/admin/drawings/change", "{\"id\": 2, \"project_id\": 1, \"data\": \"{\\\"type\\\": \\\"circle\\\", \\\"geometry\\\": [52.0912, 5.123], \\\"radius\\\": 40}\", \"stroke_color\": \"F9A825\", \"stroke_weight\": 5, \"fill_color\": \"F9A825\"}");
        server("POST", "/admin/drawings/delete", "{\"id\": 4}");
        waitFor("the changes", () -> marker(map, 12) != null && map.groundOverlays.get(0).getBounds().southwest.latitude == 52.0
                && map.circles.get(0).getStrokeColor() == YELLOW && map.polylines.isEmpty());
        otherDevice.close();

        server("POST", "/admin/overlays/delete", "{\"id\": 1}");
        waitFor("the overlay to go", map.groundOverlays::isEmpty);
    }

    /**
     * Another device's check in, check out and note-marker check out each recolour the marker they
     * name, in the colour the event carries.
     */
    @Test
    public void othersCheckingInAndOutRecolourThatMarker() throws Exception {
        GoogleMap map = map(login("12345"));
        waitFor("the posts", () -> iconColor(marker(map, 2)) == GREEN && marker(map, 11) != null);
        Socket otherDevice = otherDevice();

        otherDevice.emit("check in", new JSONObject("{\"marker_id\": 2, \"marker_color\": \"F9A825\"}"));
        waitFor("the checked-in colour", () -> iconColor(marker(map, 2)) == YELLOW);
        otherDevice.emit("check out", new JSONObject("{\"marker_id\": 2, \"marker_color\": \"2E7D32\"}"));
        otherDevice.emit("check out note marker", new JSONObject("{\"marker_id\": 11, \"marker_color\": \"C62828\", \"note_id\": 1}"));
        waitFor("the checked-out colours", () -> iconColor(marker(map, 2)) == GREEN && iconColor(marker(map, 11)) == RED);
        otherDevice.close();
    }

    /**
     * Shows the project's briefing when it has one, or a fixed message when it does not.
     * closeActivities is called in the middle of the test so the first Dashboard is gone before
     * the second login. It runs again after the test over the same list, skipping activities
     * already destroyed.
     */
    @Test
    public void theBriefingShowsTheProjectsBriefingOrSaysThereIsNone() {
        Dashboard dashboard = login("12345");
        assertTrue(briefing(dashboard).startsWith("Welcome to the Summer Fair"));
        closeActivities();

        assertEquals("This project currently does not have a briefing", briefing(login("22222")));
    }

    /**
     * Taps the Briefing item and checks that it started BriefingActivity. It launches that intent
     * itself, since Robolectric only records started activities, and returns the text shown.
     */
    private String briefing(Dashboard dashboard) {
        shadowOf(dashboard).clickMenuItem(R.id.toggleBriefing);
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(BriefingActivity.class.getName(), intent.getComponent().getClassName());
        return ((TextView) launch(BriefingActivity.class, intent).findViewById(R.id.tvBriefing)).getText().toString();
    }

    // The rules the map rests on

    @Test
    public void deletesActOnStringIdsOnly() throws Exception {
        // A marker deleted event carrying the number 1 must be ignored, and one carrying the
        // string "2" must remove post 2. The numeric event is emitted first, so once post 2 is
        // gone it has had its turn, and post 1 still being there shows it was ignored.
        GoogleMap map = map(login("12345"));
        waitFor("the posts", () -> marker(map, 1) != null && marker(map, 2) != null);

        server("POST", "/admin/emit", "{\"project_id\": 1, \"event\": \"marker deleted\", \"data\": 1}");
        server("POST", "/admin/emit", "{\"project_id\": 1, \"event\": \"marker deleted\", \"data\": \"2\"}");
        waitFor("the string id's delete", () -> marker(map, 2) == null);
        assertTrue(marker(map, 1) != null);
    }

    @Test
    public void postsWithoutANumberAreNotDrawn() throws Exception {
        // Post 8, with a null number, is added before post 9, which has one. Once post 9 shows,
        // post 8 has had its turn, so its absence means it was skipped, as post 3 was from the
        // start.
        GoogleMap map = map(login("12345"));
        waitFor("the posts", () -> marker(map, 1) != null && marker(map, 2) != null);
        server("POST", "/admin/markers/add", "{\"id\": 8, \"project_id\": 1, \"number\": null, \"label_color\": \"2E7D32\", \"icon_color\": \"FFFFFF\", \"lat\": 52.09, \"lon\": 5.12}");
        server("POST", "/admin/markers/add", "{\"id\": 9, \"project_id\": 1, \"number\": \"9\", \"label_color\": \"2E7D32\", \"icon_color\": \"FFFFFF\", \"lat\": 52.09, \"lon\": 5.12}");
        waitFor("the numbered post", () -> marker(map, 9) != null);
        assertNull(marker(map, 8));
        assertNull(marker(map, 3));
    }

    @Test
    public void onlyACheckInWithoutACheckOutCountsAsCheckedIn() throws Exception {
        // Emits two statuses that must not count as checked in: no check-in time, and a check-in
        // followed by a check-out. No condition can be waited on here, so a sleep and an idle let
        // the events arrive before the flag is read as false. A status with only a check-in time
        // must then set the flag.
        login("12345");
        waitFor("the destination", () -> Utils.destinationMarker != null);
        String[] notCheckedIn = {"{\"checked_in_at\": null}", "{\"checked_in_at\": \"2026-12-17 08:00:00\", \"checked_out_at\": \"2026-12-17 09:00:00\"}"};
        for (String status : notCheckedIn)
            server("POST", "/admin/emit", "{\"project_id\": 1, \"event\": \"check in status\", \"data\": " + status + "}");
        Thread.sleep(500);
        idle();
        assertFalse(Utils.checkedInAtDestination);

        server("POST", "/admin/emit", "{\"project_id\": 1, \"event\": \"check in status\", \"data\": {\"checked_in_at\": \"2026-12-17 08:00:00\"}}");
        waitFor("checked in", () -> Utils.checkedInAtDestination);
    }
}
