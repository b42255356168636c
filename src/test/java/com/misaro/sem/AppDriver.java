package com.misaro.sem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import androidx.fragment.app.Fragment;

import com.alimuzaffar.lib.pin.PinEntryEditText;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.misaro.sem.Networking.SocketIOManager;
import com.misaro.sem.Views.Dashboard;
import com.misaro.sem.Views.MainActivity;
import com.misaro.sem.Views.Map.LocationUpdatesService;
import com.misaro.sem.Views.Map.MapFragment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app as its users do: MainActivity first, against the server stand-in, with Robolectric
 * as the host. Each test starts from a fresh server state and a fresh app process state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppDriver {
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startFresh() throws Exception {
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            try {
                server("POST", "/admin/reset", "{}");
                break;
            } catch (Exception e) {
                if (System.currentTimeMillis() > deadline)
                    throw e;
                Thread.sleep(200);
            }
        }
        // A fresh app process: no receivers of earlier tests
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Utils.user = null;
        Utils.project = null;
        Utils.destinationMarker = null;
        Utils.checkedInAtDestination = false;
        SocketIOManager.setInstance(null);
    }

    @After
    public void closeActivities() {
        for (ActivityController<?> controller : controllers)
            if (!controller.get().isDestroyed())
                controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls the server stand-in; an error status throws. */
    public static JSONObject server(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("sem.app.address") + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            in.transferTo(text);
            return new JSONObject(text.toString("UTF-8"));
        }
    }

    protected <T extends android.app.Activity> T launch(Class<T> activity, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent).setup();
        controllers.add(controller);
        idle();
        return controller.get();
    }

    protected MainActivity start() {
        return launch(MainActivity.class, null);
    }

    protected void type(MainActivity main, String code) {
        ((PinEntryEditText) main.findViewById(R.id.etPincode)).setText(code);
    }

    /** Logs in on a new MainActivity and opens the activity that it starts. */
    protected Dashboard login(String code) {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        MainActivity main = start();
        type(main, code);
        waitFor("the Dashboard to be started", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Dashboard.class.getName(), next.getComponent().getClassName());
        Dashboard dashboard = launch(Dashboard.class, next);

        // The map loads its overlays on Glide's application-wide loader, which a closed Dashboard
        // does not stop, so a test does not end before they are in.
        int count = query(() -> {
            JSONArray overlays = server("GET", "/admin/state", null).getJSONArray("overlays");
            int projectOverlays = 0;
            for (int i = 0; i < overlays.length(); i++)
                projectOverlays += overlays.getJSONObject(i).getInt("project_id") == Utils.project.getId() ? 1 : 0;
            return projectOverlays;
        });
        GoogleMap map = map(dashboard);
        waitFor("the overlays", () -> map.groundOverlays.size() == count);
        return dashboard;
    }

    /** Logs in on a device where the user allowed location; the system binds the map to the service. */
    protected Dashboard loginWithLocation(String code) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationUpdatesService service = Robolectric.buildService(LocationUpdatesService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationUpdatesService.class), service.onBind(null));
        return login(code);
    }

    private static long elapsedRealtimeNanos;

    /** A GPS fix from the system. */
    protected static void fix(double latitude, double longitude, float accuracy, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(time);
        // The service asks for a fix every 10 seconds at most
        location.setElapsedRealtimeNanos(elapsedRealtimeNanos += 11_000_000_000L);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
        idle();
    }

    @SuppressWarnings("unchecked")
    protected <T extends android.app.Activity> ActivityController<T> controller(T activity) {
        for (ActivityController<?> controller : controllers)
            if (controller.get() == activity)
                return (ActivityController<T>) controller;
        throw new AssertionError("not launched here");
    }

    /** Taps the item of the activity's toolbar menu. */
    protected static void tap(android.app.Activity activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        idle();
    }

    protected static MenuItem menuItem(android.app.Activity activity, int item) {
        idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(item);
    }

    protected MapFragment mapFragment(Dashboard dashboard) {
        for (Fragment fragment : dashboard.getSupportFragmentManager().getFragments())
            if (fragment instanceof MapFragment)
                return (MapFragment) fragment;
        throw new AssertionError("no MapFragment");
    }

    protected GoogleMap map(Dashboard dashboard) {
        final GoogleMap[] map = new GoogleMap[1];
        SupportMapFragment mapFragment = (SupportMapFragment) mapFragment(dashboard).getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(googleMap -> map[0] = googleMap);
        idle();
        return map[0];
    }

    /** The map marker of the post or note marker with this id, or null. */
    protected static Marker marker(GoogleMap map, int id) {
        for (Marker marker : map.markers)
            if (Integer.valueOf(id).equals(marker.getTag()))
                return marker;
        return null;
    }

    /** The colour of a marker's icon, which the stand-in server paints in the label colour. */
    protected static int iconColor(Marker marker) {
        return marker == null || marker.getIcon() == null ? 0 : marker.getIcon().bitmap.getPixel(1, 1);
    }

    /** Another device of the project, connected to the server stand-in as user 2. */
    protected static Socket otherDevice() throws Exception {
        IO.Options opts = new IO.Options();
        opts.query = "project=1";
        opts.forceNew = true;
        Socket socket = IO.socket(System.getProperty("sem.socket.address"), opts);
        socket.connect();
        waitFor("the other device to connect", socket::connected);
        socket.emit("appuser", new JSONObject("{\"id\": 2, \"location\": {\"lat\": 0, \"lon\": 0, \"accuracy\": 0}, \"project_id\": 1}"));
        return socket;
    }

    /** The events that the app sent to the server stand-in under this name. */
    protected static List<JSONObject> received(String event) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        JSONArray received = server("GET", "/admin/state", null).getJSONArray("received");
        for (int i = 0; i < received.length(); i++)
            if (received.getJSONObject(i).getString("event").equals(event))
                events.add(received.getJSONObject(i).getJSONObject("data"));
        return events;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: the app's network answers come on other threads. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (true) {
            idle();
            if (condition.getAsBoolean())
                return;
            if (System.nanoTime() > deadline)
                fail("Timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected interface Query<T> {
        T get() throws Exception;
    }

    /** A server call inside a waitFor. */
    protected static <T> T query(Query<T> query) {
        try {
            return query.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
