/*
 * Connects the app to a Socket.IO server through one shared instance. It sends the user's
 * location, notes, note markers, task completions, notifications and check-in or check-out events
 * as JSON, and turns server events back into model objects passed to handlers that other code
 * registers. Calls must come in order: set Utils.project before the first getInstance, because the
 * constructor reads its id. Then register handlers and call establishConnection, which attaches
 * every listener before connecting. Listeners read the handler fields only when an event arrives,
 * so a kind with no registered handler is parsed and then dropped. closeConnection detaches the
 * same listener objects.
 */
package com.misaro.sem.Networking;

import com.misaro.sem.Models.Drawing;
import com.misaro.sem.Models.Marker;
import com.misaro.sem.Models.Note;
import com.misaro.sem.Models.NoteMarker;
import com.misaro.sem.Models.Notification;
import com.misaro.sem.Models.Overlay;
import com.misaro.sem.Models.Task;
import com.misaro.sem.Networking.Handlers.CheckInHandler;
import com.misaro.sem.Networking.Handlers.DrawingHandler;
import com.misaro.sem.Networking.Handlers.MarkerHandler;
import com.misaro.sem.Networking.Handlers.OverlayHandler;
import com.misaro.sem.Networking.Handlers.TaskHandler;
import com.misaro.sem.Utils;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketIOManager {
    /**
     * Read once, when the class loads, from the system property "sem.socket.address", with a
     * built-in default when the property is unset; setting the property after the class has loaded
     * has no effect here.
     */
    private final static String ADDRESS = System.getProperty("sem.socket.address", "https://socket.example");
    /**
     * Created lazily by getInstance or replaced by setInstance; both are synchronized on the
     * class, so they never interleave.
     */
    private static SocketIOManager instance;
    /**
     * Created once in the constructor and reused by every connect, emit and disconnect on this
     * instance.
     */
    private Socket socket;

    /**
     * Every handler field stays null until registered, and every listener checks for null before
     * calling, so events that arrive first are not queued. Each kind holds a single handler:
     * registering again replaces the earlier one.
     */
    private MarkerHandler markerHandler;
    private OverlayHandler overlayHandler;
    private DrawingHandler drawingHandler;
    private TaskHandler taskHandler;
    private CheckInHandler checkInHandler;

    /**
     * The project id is fixed into the handshake here, so an instance stays bound to the project
     * that was current when it was built. forceNew gives this socket its own connection manager,
     * and reconnection set to false means the client library won't retry on its own after the link
     * drops.
     */
    private SocketIOManager() {
        try {
            IO.Options opts = new IO.Options();
            // For example, project id 7 gives the query "project=7".
            opts.query = "project=" + Utils.project.getId();
            opts.forceNew = true;
            opts.reconnection = false;

            socket = IO.socket(ADDRESS, opts);
        }
        catch(URISyntaxException e) {
            // A bad address is only printed, and socket is left unset.
            System.out.println("URISyntaxException at SocketIOManager: " + e.getMessage());
        }
    }

    /**
     * Because the instance keeps the project id it was built with, switching projects needs
     * setInstance(null) first, so that the next call here builds a socket for the new project.
     */
    public static synchronized SocketIOManager getInstance() {
        if (instance == null) {
            instance = new SocketIOManager();
        }

        return instance;
    }

    /**
     * Any instance may be passed, including null; null makes the next getInstance construct a
     * fresh one from the current Utils.project.
     */
    public static synchronized void setInstance(SocketIOManager instance) {
        SocketIOManager.instance = instance;
    }

    /**
     * Overwrites any marker handler set before; later marker events go only to the new one.
     */
    public void registerMarkerHandler(MarkerHandler markerHandler) {
        this.markerHandler = markerHandler;
    }

    public void registerOverlayHandler(OverlayHandler overlayHandler) {
        this.overlayHandler = overlayHandler;
    }

    public void registerDrawingHandler(DrawingHandler drawingHandler) {
        this.drawingHandler = drawingHandler;
    }

    public void registerTaskHandler(TaskHandler taskHandler) { this.taskHandler = taskHandler; }

    public void registerCheckInHandler(CheckInHandler checkInHandler) {
        this.checkInHandler = checkInHandler;
    }

    /**
     * Connecting is asynchronous, so this returns false between establishConnection and the
     * connect event.
     */
    public boolean isConnected() {
        return socket.connected();
    }

    /**
     * Listeners are attached before socket.connect() so that the connect event and any events the
     * server sends right after the handshake are not missed. Pair each call with closeConnection:
     * calling it twice adds every listener twice to the emitter, and each event would then be
     * handled twice.
     */
    public void establishConnection() {
        socket.on(Socket.EVENT_CONNECT, onConnect);
        socket.on("task added", onTaskAdded);
        socket.on("markers", onMarkers);
        socket.on("marker added", onMarkerAdded);
        socket.on("marker changed", onMarkerChanged);
        socket.on("marker deleted", onMarkerDeleted);
        socket.on("new destination marker", onNewDestinationMarker);
        socket.on("check in status", onCurrentCheckInStatus);
        socket.on("note markers", onNoteMarkers);
        socket.on("note marker added", onNoteMarkerAdded);
        socket.on("overlays", onOverlays);
        socket.on("overlay added", onOverlayAdded);
        socket.on("overlay changed", onOverlayChanged);
        socket.on("overlay deleted", onOverlayDeleted);
        socket.on("drawings", onDrawings);
        socket.on("drawing added", onDrawingAdded);
        socket.on("drawing changed", onDrawingChanged);
        socket.on("drawing deleted", onDrawingDeleted);
        socket.on("checked in", onEmployeeCheckedIn);
        socket.on("checked out", onEmployeeCheckedOut);
        socket.on("checked out note marker", onNoteMarkerCheckedOut);
        socket.connect();
    }

    /**
     * off matches listeners by reference, which is why every listener is kept in a field instead
     * of being written inline. Each event name here must match the one used in
     * establishConnection, or that listener stays attached.
     */
    public void closeConnection() {
        socket.emit(Socket.EVENT_DISCONNECT);

        socket.off(Socket.EVENT_CONNECT, onConnect);
        socket.off("task added", onTaskAdded);
        socket.off("markers", onMarkers);
        socket.off("marker added", onMarkerAdded);
        socket.off("marker changed", onMarkerChanged);
        socket.off("marker deleted", onMarkerDeleted);
        socket.off("new destination marker", onNewDestinationMarker);
        socket.off("check in status", onCurrentCheckInStatus);
        socket.off("note markers", onNoteMarkers);
        socket.off("note marker added", onNoteMarkerAdded);
        socket.off("overlays", onOverlays);
        socket.off("overlay added", onOverlayAdded);
        socket.off("overlay changed", onOverlayChanged);
        socket.off("overlay deleted", onOverlayDeleted);
        socket.off("drawings", onDrawings);
        socket.off("drawing added", onDrawingAdded);
        socket.off("drawing changed", onDrawingChanged);
        socket.off("drawing deleted", onDrawingDeleted);
        socket.off("checked in", onEmployeeCheckedIn);
        socket.off("checked out", onEmployeeCheckedOut);
        socket.off("checked out note marker", onNoteMarkerCheckedOut);
        socket.disconnect();
    }

    /**
     * Builds the same payload shape as the "appuser" message in onConnect, but without the
     * note_markers flag. All values come from Utils.user and Utils.project at the moment of the
     * call.
     */
    public void update() {
        JSONObject obj = new JSONObject();

        try {
            obj.put("id", Utils.user.getId());

            JSONObject location = new JSONObject();
            location.put("lat", Utils.user.getLatitude());
            location.put("lon", Utils.user.getLongitude());
            location.put("accuracy", Utils.user.getAccuracy());

            obj.put("location", location);
            obj.put("name", Utils.user.getName());
            obj.put("project_id", Utils.project.getId());
        }
        catch(JSONException e) {
            System.out.println("JSONException at update at SocketIOManager.java: " + e.getMessage());
        }

        // Sent even when a put above threw, in which case obj carries only the fields filled
        // before the failure.
        socket.emit("location", obj);

        System.out.println("Socket.IO: changed location to: " + Utils.user.getLatitude() + ", " + Utils.user.getLongitude());
    }

    /**
     * Every put comes before the emit, so a JSONException thrown here reaches the caller and
     * nothing is sent.
     */
    public void send(NoteMarker marker) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("id", marker.getId());
        obj.put("note_id", marker.getNoteId());
        obj.put("content", marker.getContent());
        obj.put("lat", marker.getLatitude());
        obj.put("lon", marker.getLongitude());
        obj.put("icon", marker.getIcon());
        obj.put("icon_color", marker.getIconColor());
        obj.put("label_color", marker.getLabelColor());
        obj.put("number", marker.getNumber());
        obj.put("transparency", marker.getTransparency());

        // With no image, the "image" key is left out of the payload.
        if(marker.getImage() != null)
            obj.put("image", marker.getImage());

        socket.emit("add note marker", obj);

        System.out.println("Socket.IO: send note marker");
    }

    /**
     * Employee and project fields come from Utils, not from the note. Latitude and longitude go
     * together: a note with only one of them set sends neither.
     */
    public void send(Note note) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("id", note.getId());
        obj.put("content", note.getContent());
        obj.put("employee_id", Utils.user.getId());
        obj.put("employee_name", Utils.user.getName());
        obj.put("project_id", Utils.project.getId());
        obj.put("image", note.getImage());

        if(note.getLatitude() != null && note.getLongitude() != null) {
            obj.put("lat", note.getLatitude());
            obj.put("lon", note.getLongitude());
        }
        // The date is formatted by Utils.dateToString with an explicit pattern, unlike send(Task),
        // which uses that method's default form.
        obj.put("created_at", Utils.dateToString(note.getDate(), "yyyy-MM-dd HH:mm:ss"));

        socket.emit("add note", obj);

        System.out.println("Socket.IO: send note");
    }

    /**
     * Sends only when the id and marker id are non-zero and the description and creation date are
     * set; otherwise it returns silently, with no emit, log or exception. The description is
     * required but not included in the payload.
     */
    public void send(Task task) throws JSONException {
        if(task.getId() != 0 && task.getMarkerId() != 0 && task.getDescription() != null && task.getCreatedAt() != null) {
            JSONObject obj = new JSONObject();
            obj.put("id", task.getId());
            obj.put("marker_id", task.getMarkerId());
            // "finished" is the time of this call, not a field of the task.
            obj.put("finished", Utils.dateToString(new Date()));
            // The boolean priority goes out as 1 or 0.
            obj.put("high_proirity", task.isHighPriority() ? 1 : 0);
            obj.put("created_at", Utils.dateToString(task.getCreatedAt()));

            socket.emit("complete task", obj);

            System.out.println("Socket.IO: complete task");
        }
    }

    /**
     * Fields are copied from the notification as they are, with no fallback to Utils.
     */
    public void send(Notification notification) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("id", notification.getId());
        obj.put("marker_id", notification.getMarkerId());
        obj.put("employee_id", notification.getEmployeeId());
        obj.put("project_id", notification.getProjectId());

        // A note id of 0 means no note, so the key is left out.
        if (notification.getNoteId() != 0)
            obj.put("note_id", notification.getNoteId());

        obj.put("notification", notification.getNotification());
        obj.put("dismissed", notification.isDismissed());
        obj.put("created_at", notification.getCreatedAt());
        obj.put("update_at", notification.getUpdatedAt());

        socket.emit("send notification", obj);

        System.out.println("Socket.IO: send note");
    }

    /**
     * The local handler is told right after the emit, without waiting for the server. If the
     * server also sends a "checked in" event back, onEmployeeCheckedIn calls the handler a second
     * time.
     */
    public void checkIn(int markerId, String markerColor) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("marker_id", markerId);
        obj.put("marker_color", markerColor);

        socket.emit("check in", obj);

        if(checkInHandler != null)
            checkInHandler.onEmployeeCheckedIn(markerId, markerColor);

        System.out.println("Socket.IO: send check in");
    }

    /**
     * Works like checkIn: emits "check out" and then tells the local handler straight away.
     */
    public void checkOut(int markerId, String markerColor) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("marker_id", markerId);
        obj.put("marker_color", markerColor);

        socket.emit("check out", obj);

        if(checkInHandler != null)
            checkInHandler.onEmployeeCheckedOut(markerId, markerColor);

        System.out.println("Socket.IO: send check out");
    }

    /**
     * noteId goes only to the server; the local handler receives just the marker id and colour.
     */
    public void checkOutNoteMarker(int markerId, String markerColor, int noteId) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("marker_id", markerId);
        obj.put("marker_color", markerColor);
        obj.put("note_id", noteId);

        socket.emit("check out note marker", obj);

        if(checkInHandler != null)
            checkInHandler.onNoteMarkerCheckedOut(markerId, markerColor);

        System.out.println("Socket.IO: send check out note marker");
    }

    /**
     * Does no network work; it hands a marker to the handler by the same path that note markers
     * received from the server take.
     */
    public void addNoteMarkerToMap(NoteMarker marker) {
        if(markerHandler != null)
            markerHandler.noteMarkerAdded(marker);
    }

    /**
     * Runs each time the socket connects. It introduces this user with an "appuser" message that
     * also carries the note_markers flag. Like every listener here, it runs on the client
     * library's event thread, so handler calls made from listeners don't run on the thread that
     * called establishConnection.
     */
    private Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            System.out.println("Socket.IO: socket connected");

            JSONObject obj = new JSONObject();

            try {
                obj.put("id", Utils.user.getId());

                JSONObject location = new JSONObject();
                location.put("lat", Utils.user.getLatitude());
                location.put("lon", Utils.user.getLongitude());
                location.put("accuracy", Utils.user.getAccuracy());
                obj.put("location", location);

                obj.put("name", Utils.user.getName());
                obj.put("project_id", Utils.project.getId());

                obj.put("note_markers", Utils.user.hasNoteMarkers());
            }
            catch(JSONException e) {
                System.out.println("JSONException at onConnect at SocketIOManager.java: " + e.getMessage());
            }

            // Emitted even if building obj failed part-way, as in update.
            socket.emit("appuser", obj);
        }
    };

    /**
     * The payload is turned into a string and parsed again, so it works whether the library
     * delivers a JSONObject or a JSON string. The other object listeners use the same step.
     */
    private Emitter.Listener onTaskAdded = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(args == null || args[0] == null)
                return;

            try {
                JSONObject obj = new JSONObject(args[0].toString());

                Task task = Task.fromJson(obj);

                if(taskHandler != null)
                    taskHandler.taskAdded(task);
            }
            catch(JSONException e) {
                System.out.println("JSONException at onMarkers at SocketIOManager.java: " + e.getMessage());
            }
        }
    };

    /**
     * Expects a JSON array and sends each marker to markerAdded one at a time, so the handler sees
     * a batch as a series of single additions. If element i fails to parse, the loop stops;
     * elements before i have already been delivered, and the rest are dropped.
     */
    private Emitter.Listener onMarkers = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONArray array = new JSONArray(args[0].toString());

                for(int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);

                    Marker marker = Marker.fromJson(obj);

                    // Markers without a number are skipped here and in the other marker listeners,
                    // except the destination marker.
                    if(marker.getNumber() != null && markerHandler != null)
                        markerHandler.markerAdded(marker);
                }
            }
            catch(JSONException e) {
                System.out.println("JSONException at onMarkers at SocketIOManager.java: " + e.getMessage());
            }
        }
    };

    /**
     * Handles a single marker with the same number filter as onMarkers.
     */
    private Emitter.Listener onMarkerAdded = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject obj = new JSONObject(args[0].toString());

                Marker marker = Marker.fromJson(obj);

                if(marker.getNumber() != null && markerHandler != null)
                    markerHandler.markerAdded(marker);
            }
            catch(JSONException e) {
                System.out.println("JSONException at onMarkers at SocketIOManager.java: " + e.getMessage());
            }
        }
    };

    /**
     * A marker is dropped before it reaches the handler if fromJson returns null or the marker has
     * no number.
     */
    private Emitter.Listener onMarkerChanged = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(args == null || args[0] == null)
                return;

            try {
                JSONObject obj = new JSONObject(args[0].toString());

                Marker marker = Marker.fromJson(obj);

                if(marker == null)
                    return;

                if(marker.getNumber() == null)
                    return;

                if(markerHandler != null)
                    markerHandler.markerChanged(marker);
            }
            catch(JSONException e) {
                System.out.println("JSONException at onMarkers at SocketIOManager.java: " + e.getMessage());
            }
        }
    };

    /**
     * The payload is the id as a string: for example, "42" becomes 42. Payloads of any other type,
     * such as a number, are ignored.
     */
    private Emitter.Listener onMarkerDeleted = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(args == null || args[0] == null)
                return;

            if(args[0] instanceof String) {
                int id = Integer.valueOf((String) args[0]);

                if(markerHandler != null)
                    markerHandler.markerDeleted(id);
            }
        }
    };

    /**
     * Stores the marker in Utils.destinationMarker before telling the handler, so code that reads
     * Utils sees it even when no handler is registered. No number filter is applied here.
     */
    private Emitter.Listener onNewDestinationMarker  = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(args == null || args[0] == null)
                return;

            try {
                JSONObject obj = new JSONObject(args[0].toString());
                Marker marker =  Marker.fromJson(obj);

                Utils.destinationMarker = marker;
                System.out.println("SOCKET: - DESTINATION"+ marker);

                if(markerHandler != null)
                    markerHandler.destinationMarkerAdded(marker);
            }
            catch(JSONException e) {
                System.out.println("JSONException at onDestinationMarker at SocketIOManager.java: " + e.getMessage());
            }
        }
    };

    /**
     * Counts as checked in only when checked_in_at holds a value and checked_out_at is missing or
     * null; isNull is true for a missing key. For example,
     * {"checked_in_at":"x","checked_out_at":null} sets the flag, but adding any checked_out_at
     * value returns early.
     */
    private Emitter.Listener onCurrentCheckInStatus  = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(args == null || args[0] == null)
                return;

            try {
                JSONObject obj = new JSONObject(args[0].toString());

                if(obj.isNull("checked_in_at") || !obj.isNull("checked_out_at"))
                    return;

                // This listener only ever sets the flag to true; it never clears it.
                Utils.checkedInAtDestination = true;
                if(checkInHandler != null)
                    checkInHandler.onCheckInStatus(true);

                System.out.println("SOCKET: - ALREADY CHECKED IN");
            }
            catch(JSONException e) {
                System.out.println("JSONException at onCurrentCheckInStatus at SocketIOManager.java: " + e.getMessage());
            }
        }
    };

    /**
     * Unlike onMarkers, every note marker in the array is forwarded, with no number filter. A
     * parse failure stops the loop after the earlier elements have been delivered.
     */
    private Emitter.Listener onNoteMarkers = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONArray array = new JSONArray(args[0].toString());

                for(int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    NoteMarker marker = NoteMarker.fromJson(obj);

                    if(markerHandler != null)
                        markerHandler.noteMarkerAdded(marker);
                }
            }
            catch(JSONException e) {
                System.out.println("JSONException at onMarkers at SocketIOManager.java: " + e.getMessage());
            }
        }
    };

    /**
     * Single note marker; nothing is filtered after parsing.
     */
    private Emitter.Listener onNoteMarkerAdded  = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(args == null || args[0] == null)
                return;

            try {
                JSONObject obj = new JSONObject(args[0].toString());
                NoteMarker marker =  NoteMarker.fromJson(obj);

                if(markerHandler != null)
                    markerHandler.noteMarkerAdded(marker);
            }
            catch(JSONException e) {
                System.out.println("JSONException at onNoteMarkerAdded at SocketIOManager.java: " + e.getMessage());
            }
        }
    };

    /**
     * Each overlay in the array goes through overlayAdded; a failure partway prints the stack
     * trace and skips the remaining items.
     */
    private Emitter.Listener onOverlays = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(args == null || args[0] == null)
                return;

            try {
                JSONArray array = new JSONArray(args[0].toString());

                for(int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    Overlay overlay = Overlay.fromJson(obj);

                    if(overlayHandler != null)
                        overlayHandler.overlayAdded(overlay);
                }
            }
            catch(JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * A single overlay goes through the same overlayAdded path as the batch listener.
     */
    private Emitter.Listener onOverlayAdded = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(args == null || args[0] == null)
                return;

            try {
                JSONObject obj = new JSONObject(args[0].toString());
                Overlay overlay = Overlay.fromJson(obj);

                if(overlayHandler != null)
                    overlayHandler.overlayAdded(overlay);
            }
            catch(JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * A changed overlay goes to overlayChanged.
     */
    private Emitter.Listener onOverlayChanged = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(args == null || args[0] == null)
                return;

            try {
                JSONObject obj = new JSONObject(args[0].toString());
                Overlay overlay = Overlay.fromJson(obj);

                if(overlayHandler != null)
                    overlayHandler.overlayChanged(overlay);
            }
            catch(JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Same string-id rule as onMarkerDeleted: "3" becomes 3, and payloads that are not strings are
     * ignored.
     */
    private Emitter.Listener onOverlayDeleted = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(args == null || args[0] == null)
                return;

            if(args[0] instanceof String) {
                int id = Integer.valueOf((String) args[0]);

                if(overlayHandler != null)
                    overlayHandler.overlayDeleted(id);
            }
        }
    };

    /**
     * Each drawing in the array goes through drawingAdded; a parse failure stops the loop, and
     * earlier drawings stay delivered.
     */
    private Emitter.Listener onDrawings = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(args == null || args[0] == null)
                return;

            try {
                JSONArray array = new JSONArray(args[0].toString());

                for(int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    Drawing drawing = Drawing.fromJson(obj);

                    if(drawingHandler != null)
                        drawingHandler.drawingAdded(drawing);
                }
            }
            catch(JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * A single drawing goes through the same drawingAdded path as the batch.
     */
    private Emitter.Listener onDrawingAdded = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(args == null || args[0] == null)
                return;

            try {
                JSONObject obj = new JSONObject(args[0].toString());
                Drawing drawing = Drawing.fromJson(obj);

                if(drawingHandler != null)
                    drawingHandler.drawingAdded(drawing);
            }
            catch(JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * A changed drawing goes to drawingChanged; a parse failure prints the stack trace, and
     * nothing is forwarded.
     */
    private Emitter.Listener onDrawingChanged = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(args == null || args[0] == null)
                return;

            try {
                JSONObject obj = new JSONObject(args[0].toString());
                Drawing drawing = Drawing.fromJson(obj);

                if(drawingHandler != null)
                    drawingHandler.drawingChanged(drawing);
            }
            catch(JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The id comes only from a string payload, as for markers and overlays.
     */
    private Emitter.Listener onDrawingDeleted = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(args == null || args[0] == null)
                return;

            if(args[0] instanceof String) {
                int id = Integer.valueOf((String) args[0]);

                if(drawingHandler != null)
                    drawingHandler.drawingDeleted(id);
            }
        }
    };

    /**
     * A missing or null marker_id or marker_color keeps its default of 0 or null, and the handler
     * is called only when both are present. So {"marker_id":5,"marker_color":null} is not
     * forwarded, and marker id 0 can never reach the handler. A marker_id that can't be read as an
     * int throws a JSONException, which is printed.
     */
    private Emitter.Listener onEmployeeCheckedIn = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(args == null || args[0] == null)
                return;

            try {
                JSONObject obj = new JSONObject(args[0].toString());

                int markerId = 0;
                if (obj.has("marker_id") && !obj.isNull("marker_id"))
                    markerId = obj.getInt("marker_id");

                String markerColor = null;
                if (obj.has("marker_color") && !obj.isNull("marker_color"))
                    markerColor = obj.getString("marker_color");

                if(markerId != 0 && markerColor != null && checkInHandler != null) {
                    checkInHandler.onEmployeeCheckedIn(markerId, markerColor);
                }
            }
            catch(JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Same field rules as onEmployeeCheckedIn, leading to onEmployeeCheckedOut; a payload with id
     * 0 or no colour is dropped.
     */
    private Emitter.Listener onEmployeeCheckedOut = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(args == null || args[0] == null)
                return;

            try {
                JSONObject obj = new JSONObject(args[0].toString());

                int markerId = 0;
                if (obj.has("marker_id") && !obj.isNull("marker_id"))
                    markerId = obj.getInt("marker_id");

                String markerColor = null;
                if (obj.has("marker_color") && !obj.isNull("marker_color"))
                    markerColor = obj.getString("marker_color");

                if(markerId != 0 && markerColor != null && checkInHandler != null) {
                    checkInHandler.onEmployeeCheckedOut(markerId, markerColor);
                }
            }
            catch(JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Only marker_id and marker_color are read; a note_id in the payload is ignored, matching what
     * checkOutNoteMarker passes to the handler locally.
     */
    private Emitter.Listener onNoteMarkerCheckedOut = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(args == null || args[0] == null)
                return;

            try {
                JSONObject obj = new JSONObject(args[0].toString());

                int markerId = 0;
                if (obj.has("marker_id") && !obj.isNull("marker_id"))
                    markerId = obj.getInt("marker_id");

                String markerColor = null;
                if (obj.has("marker_color") && !obj.isNull("marker_color"))
                    markerColor = obj.getString("marker_color");

                if(markerId != 0 && markerColor != null && checkInHandler != null) {
                    checkInHandler.onNoteMarkerCheckedOut(markerId, markerColor);
                }
            }
            catch(JSONException e) {
                e.printStackTrace();
            }
        }
    };
}
