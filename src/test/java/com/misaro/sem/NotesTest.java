/*
 * Drives the Dashboard's Notes and Messages tabs through the AppDriver helpers. A test logs in,
 * switches the ViewPager to a tab, waits for that tab's adapter to fill, then acts through the
 * views. A saved note is checked in three places: the list, the server's admin state and the
 * socket events the test records. The photo path uses a PNG generated in memory, served through
 * Robolectric's content resolver shadow, and the picker result is delivered by reflection.
 */
package com.misaro.sem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.misaro.sem.Models.Note;
import com.misaro.sem.Models.PushNotification;
import com.misaro.sem.Networking.SocketIOManager;
import com.misaro.sem.Views.Dashboard;
import com.misaro.sem.Views.Map.NoteMarkerActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Jobs 18 and 19: the Notes and Messages tabs. */
public class NotesTest extends AppDriver {

    /**
     * Selects page tab, then waits until the list has an adapter holding exactly count items,
     * because the adapter is filled asynchronously after the page opens. It returns the list so
     * the caller can read items from it.
     */
    private ListView openTab(Dashboard dashboard, int tab, int list, int count) {
        ((ViewPager) dashboard.findViewById(R.id.viewpager)).setCurrentItem(tab);
        ListView listView = dashboard.findViewById(list);
        waitFor("the list", () -> listView.getAdapter() != null && listView.getAdapter().getCount() == count);
        return listView;
    }

    /**
     * Only types the text and taps save; it does not wait, so callers wait on the list or the
     * socket afterwards.
     */
    private static void write(Dashboard dashboard, String content) {
        ((EditText) dashboard.findViewById(R.id.etNote)).setText(content);
        dashboard.findViewById(R.id.btSave).performClick();
    }

    @Test
    public void aNoteWithAPhotoIsSavedSentAndPutOnTheMapAsANoteMarker() throws Exception {
        // This test logs in through loginWithLocation, and later expects the stored note to carry
        // a latitude of 52.0890.
        Dashboard dashboard = loginWithLocation("12345");
        ListView notes = openTab(dashboard, 0, R.id.lvNotes, 2);
        assertEquals("Gate 2 closed early", ((Note) notes.getAdapter().getItem(0)).getContent());

        // A blank 120x90 image, encoded as PNG with desktop ImageIO, supplies the picked photo's
        // bytes.
        BufferedImage photo = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(photo, "png", png);
        Uri picked = Uri.parse("content://media/external/images/1");
        // The supplier hands out a fresh stream on each open of the picked Uri, so the app can
        // read it more than once.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png.toByteArray()));
        // Tapping the photo button must start a GET_CONTENT intent for a result, and its request
        // code is reused to answer it below.
        dashboard.findViewById(R.id.btPhoto).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(dashboard).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // The picker's answer, as the system hands it to the activity (Robolectric's receiveResult
        // misses results that the Fragment result registry asked for)
        ReflectionHelpers.callInstanceMethod(Activity.class, dashboard, "dispatchActivityResult", ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, pick.requestCode), ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, new Intent().setData(picked)), ClassParameter.from(String.class, "ACTIVITY_RESULT"));
        // The button text changing to "Photo added" is the only sign the test waits on that the
        // upload finished.
        TextView btPhoto = dashboard.findViewById(R.id.btPhoto);
        waitFor("the upload", () -> btPhoto.getText().toString().equals("Photo added"));

        write(dashboard, "Broken light at gate 3");
        // The count goes from 2 to 3, and the new note is read from position 0, so the list shows
        // the newest note first.
        waitFor("the saved note", () -> notes.getAdapter().getCount() == 3);
        Note saved = (Note) notes.getAdapter().getItem(0);
        assertEquals("Broken light at gate 3", saved.getContent());
        // Index 3 is the fourth note in the server's state, which the test expects to be the one
        // just saved; its image name and latitude show that the upload and the position went with
        // it.
        JSONObject stored = server("GET", "/admin/state", null).getJSONArray("notes").getJSONObject(3);
        assertEquals("note-1.jpg", stored.getString("image"));
        assertEquals(52.0890, stored.getDouble("lat"), 1e-9);

        // Saving one note with a position must produce exactly one each of "add note", "send
        // notification" and "add note marker".
        waitFor("the socket", () -> query(() -> received("add note").size() == 1 && received("send notification").size() == 1 && received("add note marker").size() == 1));
        // The marker event must name note 4, the fourth stored note.
        assertEquals(4, received("add note marker").get(0).getInt("note_id"));
        GoogleMap map = map(dashboard);
        // Marker 12 is the note marker for the new note, and it appears on the map only after the
        // socket event, hence the wait.
        waitFor("the note marker", () -> marker(map, 12) != null);
        map.tapMarker(marker(map, 12));
        // The tap is expected to start NoteMarkerActivity, and launching that intent must load the
        // note's photo into ivNoteImage.
        NoteMarkerActivity screen = launch(NoteMarkerActivity.class, shadowOf(dashboard).getNextStartedActivity());
        ImageView image = screen.findViewById(R.id.ivNoteImage);
        waitFor("the note's photo", () -> image.getDrawable() != null);
    }

    @Test
    public void theMessagesTabListsTheUsersMessages() {
        // Tab index 3 is Messages, and this user is expected to have two messages.
        ListView messages = openTab(login("12345"), 3, R.id.lvMessages, 2);
        assertEquals("Briefing at 09:00 at the main gate", ((PushNotification) messages.getAdapter().getItem(0)).getMessage());
        // The adapter can be full before any rows exist, so the test waits for two row views
        // before it reads row 1's tvContent.
        waitFor("the rows", () -> messages.getChildCount() == 2);
        assertEquals("Rain expected after 15:00, ponchos are in the storage", ((TextView) messages.getChildAt(1).findViewById(R.id.tvContent)).getText().toString());
    }

    @Test
    public void aNoteGoesWithItsPositionOnlyWhenBothHalvesAreKnown() throws Exception {
        // This user logs in without a location, so the note must go out without "lat" and without
        // an "add note marker" event.
        Dashboard dashboard = login("54321");
        openTab(dashboard, 0, R.id.lvNotes, 1);
        write(dashboard, "Without a position");
        waitFor("the note", () -> query(() -> received("add note").size() == 1 && received("send notification").size() == 1));
        assertFalse(received("add note").get(0).has("lat"));
        assertTrue("no note marker without note markers", received("add note marker").isEmpty());

        // A note built directly with only a latitude must be sent with neither "lat" nor "lon".
        // Once the longitude is set too, the next send must carry both, so half a position is
        // dropped as a whole.
        Note half = new Note(9, "Half a position", new Date(), null);
        half.setLatitude(52.09);
        SocketIOManager.getInstance().send(half);
        half.setLongitude(5.12);
        SocketIOManager.getInstance().send(half);
        // Three "add note" events are expected: one from the tab and two from the direct sends.
        waitFor("the notes", () -> query(() -> received("add note").size() == 3));
        assertFalse(received("add note").get(1).has("lat") || received("add note").get(1).has("lon"));
        assertEquals(5.12, received("add note").get(2).getDouble("lon"), 0);
    }
}
