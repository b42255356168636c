// Stand-in for SEM's server, which can't be had here: its HTTP API (the JDK's HTTP server) and its
// Socket.IO server (netty-socketio, for the app's Socket.IO client 1.0.2) in one small program on
// 127.0.0.1. Its state lives in memory, seeded from stubs/server/data/seed.json, and every answer is
// computed from that state and from what the app sends. The /admin calls stand in for the
// supervisors' side: they change posts, overlays, drawings, tasks and destinations, and the server
// tells the project's devices, as the real one does.
// Run: java -cp <classpath> stub.StubServer [httpPort] [socketPort]   (defaults 18080, 18081)
package stub;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketConfig;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.corundumstudio.socketio.protocol.Packet;
import com.corundumstudio.socketio.protocol.PacketType;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * State is read and changed only under the StubServer class lock: every helper that touches it is
 * reached from a synchronized static method or from the synchronized block in handle, so HTTP
 * threads, Socket.IO handlers and the scheduler take turns.
 */
public class StubServer {
    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * A relative path, resolved against the working directory, so the program must be started from
     * the folder that holds stubs/.
     */
    private static final File SEED = new File("stubs/server/data/seed.json");

    /**
     * The whole seed tree; each top-level array (markers, users, tasks, received and so on) is a
     * table, and items are edited in place.
     */
    private static ObjectNode state;
    /**
     * Uploaded note photos by the generated name that /api/notes/image returns; reset empties it,
     * so names start again at note-1.jpg.
     */
    private static final Map<String, byte[]> noteImages = new HashMap<>();
    /**
     * The socket each user id last sent "appuser" on; a reconnect replaces the entry, and
     * /admin/destination uses it to reach one device.
     */
    private static final Map<Integer, SocketIOClient> clientsByUser = new HashMap<>();
    private static SocketIOServer socketServer;
    /**
     * One thread, so the upgrade checks scheduled by upgraded run one after another.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    public static void main(String[] args) throws Exception {
        // png draws with AWT and ImageIO; headless mode lets that work without a display.
        System.setProperty("java.awt.headless", "true");
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        int socketPort = args.length > 1 ? Integer.parseInt(args[1]) : 18081;
        // Loads the seed before either server starts, so the first request already sees the seeded
        // state; a missing or unreadable seed stops main with the IOException.
        reset();

        HttpServer http;
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        } catch (IOException e) {
            // Only the HTTP bind is caught here; a taken Socket.IO port fails later, in
            // socketServer.start.
            System.out.println("Stub server: port " + httpPort + " is taken, is a stub server already running? " + e.getMessage());
            System.exit(1);
            // Unreached after exit, but it lets the compiler see that http is assigned below.
            return;
        }
        http.createContext("/", StubServer::handle);
        // Each request may run on its own thread; handle's lock keeps them from changing state
        // together.
        http.setExecutor(Executors.newCachedThreadPool());

        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(socketPort);
        SocketConfig socketConfig = new SocketConfig();
        // Lets a restarted server bind the Socket.IO port again while the old connections are
        // still closing.
        socketConfig.setReuseAddress(true);
        config.setSocketConfig(socketConfig);
        socketServer = new SocketIOServer(config);
        socketServer.addEventListener("appuser", JsonNode.class, (client, data, ack) -> appUser(client, data));
        socketServer.addEventListener("location", JsonNode.class, (client, data, ack) -> {
            received("location", data);
            location(data);
        });
        relay("check in", "checked in");
        relay("check out", "checked out");
        relay("check out note marker", "checked out note marker");
        relay("add note marker", "note marker added");
        // These three events are only logged in "received"; nothing is relayed or changed.
        for (String event : new String[]{"complete task", "send notification", "add note"})
            socketServer.addEventListener(event, JsonNode.class, (client, data, ack) -> received(event, data));

        socketServer.start();
        http.start();
        System.out.println("Stub server: HTTP on 127.0.0.1:" + httpPort + ", Socket.IO on 127.0.0.1:" + socketPort);
    }

    // region: state

    private static synchronized void reset() throws IOException {
        // The seed's root must be a JSON object, or the cast throws.
        state = (ObjectNode) mapper.readTree(SEED);
        noteImages.clear();
        // A post's own colour, which it shows again when it is checked out
        for (JsonNode marker : list("markers"))
            ((ObjectNode) marker).set("free_color", marker.get("label_color"));
    }

    /**
     * A name the state does not hold gives null, and the loops that iterate it then throw
     * NullPointerException.
     */
    private static ArrayNode list(String name) {
        return (ArrayNode) state.get(name);
    }

    /**
     * Compares as integers with -1 for a missing or non-numeric key, so a search for -1 matches
     * items that lack the key; a request field that is absent reads as 0 elsewhere and matches no
     * item unless one has id 0.
     */
    private static ObjectNode find(String list, String key, int value) {
        for (JsonNode item : list(list))
            if (item.path(key).asInt(-1) == value)
                return (ObjectNode) item;
        return null;
    }

    private static ArrayNode where(String list, String key, int value) {
        // A new array, but the items in it are the state's own nodes, so a change to a result
        // changes the state.
        ArrayNode items = mapper.createArrayNode();
        for (JsonNode item : list(list))
            if (item.path(key).asInt(-1) == value)
                items.add(item);
        return items;
    }

    /**
     * Highest id plus one: ids 3 and 7 give 8, an empty list gives 1, and deleting the top item
     * lets its id be given again.
     */
    private static int nextId(String list) {
        int id = 0;
        for (JsonNode item : list(list))
            id = Math.max(id, item.path("id").asInt());
        return id + 1;
    }

    private static String now() {
        // A new formatter per call, since SimpleDateFormat is not thread-safe; the time is the
        // server's local time.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static ObjectNode openCheckIn(int employeeId, int markerId) {
        // Open means checked_out_at is present and JSON null; a check-in without the field is
        // never open, so seeded open check-ins must hold an explicit null.
        for (JsonNode checkIn : list("check_ins"))
            if (checkIn.path("employee_id").asInt() == employeeId && checkIn.path("marker_id").asInt() == markerId && checkIn.path("checked_out_at").isNull())
                return (ObjectNode) checkIn;
        return null;
    }

    private static ObjectNode notification(ObjectNode user, int markerId, String text) {
        // project_id comes from the user, not the marker; notes pass marker id 0.
        ObjectNode notification = mapper.createObjectNode()
                .put("id", nextId("notifications")).put("employee_id", user.path("id").asInt())
                .put("project_id", user.path("project_id").asInt()).put("marker_id", markerId)
                .put("notification", text).put("dismissed", 0).put("created_at", now()).put("updated_at", now());
        list("notifications").add(notification);
        return notification;
    }

    // endregion

    // region: Socket.IO

    private static String room(int projectId) {
        return "project-" + projectId;
    }

    /**
     * Logs the event and stores the sent location before the user check, so an unknown id is still
     * logged but gets no room and no answer.
     */
    private static synchronized void appUser(SocketIOClient client, JsonNode data) {
        received("appuser", data);
        location(data);
        ObjectNode user = find("users", "id", data.path("id").asInt());
        if (user == null)
            return;

        clientsByUser.put(user.path("id").asInt(), client);
        // Joining the project room is what lets relay and the /admin calls reach this device.
        client.joinRoom(room(user.path("project_id").asInt()));
        // Events sent while client 1.0.2 upgrades from polling to a websocket may be lost
        upgraded(client, 200, () -> answerAppUser(client, user));
    }

    private static synchronized void answerAppUser(SocketIOClient client, ObjectNode user) {
        int projectId = user.path("project_id").asInt();
        client.sendEvent("markers", where("markers", "project_id", projectId));
        client.sendEvent("note markers", where("note_markers", "project_id", projectId));
        client.sendEvent("overlays", where("overlays", "project_id", projectId));
        client.sendEvent("drawings", where("drawings", "project_id", projectId));

        // A user without destination_marker_id reads as 0, which finds no marker unless one has id
        // 0, so nothing is sent.
        ObjectNode destination = find("markers", "id", user.path("destination_marker_id").asInt());
        if (destination != null) {
            client.sendEvent("new destination marker", destination);
            ObjectNode checkIn = openCheckIn(user.path("id").asInt(), destination.path("id").asInt());
            // The check-in state goes only with the destination, and only while a check-in there
            // is still open.
            if (checkIn != null)
                client.sendEvent("check in status", checkIn);
        }
    }

    /**
     * Runs then a moment after the client has moved to its websocket (or after 10 seconds). Until
     * then a no-op goes to the client's long poll every 50 ms: a client that polled again just
     * before the probe's answer waits for that poll to end before it upgrades.
     */
    private static void upgraded(SocketIOClient client, int tries, Runnable then) {
        boolean upgraded = client.getTransport() == Transport.WEBSOCKET;
        if (!upgraded)
            client.send(new Packet(PacketType.NOOP));
        // With tries starting at 200, polling gives up after about 200 × 50 ms = 10 s and runs
        // then anyway; once the transport is WEBSOCKET, then runs 200 ms later instead.
        scheduler.schedule(upgraded || tries == 0 ? then : () -> upgraded(client, tries - 1, then), upgraded ? 200 : 50, TimeUnit.MILLISECONDS);
    }

    private static synchronized void location(JsonNode data) {
        ObjectNode user = find("users", "id", data.path("id").asInt());
        // Only a body with a location object moves the user; lat and lon are copied as the JSON
        // nodes that were sent.
        if (user != null && data.has("location"))
            user.<ObjectNode>set("lat", data.get("location").get("lat")).set("lon", data.get("location").get("lon"));
    }

    private static void relay(String event, String relayed) {
        socketServer.addEventListener(event, JsonNode.class, (client, data, ack) -> {
            received(event, data);
            // Netty-socketio also keeps every client in the unnamed room, so skipping the empty
            // name keeps the event inside the sender's project rooms.
            for (String room : client.getAllRooms())
                if (!room.isEmpty())
                    socketServer.getRoomOperations(room).sendEvent(relayed, client, data);
        });
    }

    private static synchronized void received(String event, JsonNode data) {
        // The log grows until /admin/reset reloads the seed, which must hold a "received" array;
        // /admin/state shows it.
        list("received").add(mapper.createObjectNode().put("event", event).set("data", data));
    }

    // endregion

    // region: HTTP

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = new HashMap<>();
            if (exchange.getRequestURI().getRawQuery() != null)
                for (String pair : exchange.getRequestURI().getRawQuery().split("&"))
                    query.put(pair.split("=")[0], URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
            // The body is read in full before routing, since both the photo upload and the JSON
            // calls need it.
            byte[] body = exchange.getRequestBody().readAllBytes();

            if (path.startsWith("/icon/") || path.startsWith("/storage/")) {
                // "/storage/notes/note-1.jpg" splits into "", "storage", "notes", "note-1.jpg",
                // the array that image reads by position.
                byte[] image = image(path.split("/"));
                send(exchange, image != null ? 200 : 404, "image/png", image != null ? image : new byte[0]);
                return;
            }

            // A photo upload's body is raw image bytes, not JSON, and an empty body becomes an
            // empty object, so every path(...) read below finds a missing node.
            JsonNode request = path.equals("/api/notes/image") || body.length == 0 ? mapper.createObjectNode() : mapper.readTree(body);
            JsonNode answer;
            synchronized (StubServer.class) {
                answer = path.startsWith("/admin/") ? admin(path.split("/"), request) : api(path, query, request, body);
            }
            // Error objects carry their own status; an answer with "error" but no "status" gets
            // 400, everything else 200.
            int status = answer.has("error") ? answer.path("status").asInt(400) : 200;
            send(exchange, status, "application/json", mapper.writeValueAsBytes(answer));
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, from a bad number to an unknown user, turns into a 500 with the same
            // error shape.
            send(exchange, 500, "application/json", mapper.writeValueAsBytes(error(500, 0, "The server has failed: " + e)));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // For HttpExchange, -1 means no body, so an empty 404 image is sent with no content.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static ObjectNode error(int status, int code, String error) {
        return mapper.createObjectNode().put("status", status).put("code", code).put("error", error);
    }

    private static JsonNode api(String path, Map<String, String> query, JsonNode request, byte[] body) {
        ObjectNode answer = mapper.createObjectNode();
        // The acting user comes from the body's employee_id; GET calls have an empty body, so user
        // is null there, and the cases that use user without a check need a known id.
        ObjectNode user = find("users", "id", request.path("employee_id").asInt());

        switch (path) {
            case "/api/login": {
                // The code is compared as a number; a code that is not numeric reads as 0.
                ObjectNode known = find("users", "code", request.path("code").asInt());
                if (known == null)
                    return error(401, 0, "This code is unknown. Please try again");
                return answer.<ObjectNode>set("user", known).set("project", find("projects", "id", known.path("project_id").asInt()));
            }
            case "/api/push":
                user.set("push_enabled", request.get("enabled"));
                return answer;
            case "/api/location":
                user.<ObjectNode>set("lat", request.get("lat")).<ObjectNode>set("lon", request.get("lon")).set("accuracy", request.get("accuracy"));
                return answer;
            case "/api/warning":
                list("warnings").add(mapper.createObjectNode().put("employee_id", user.path("id").asInt())
                        .put("project_id", request.path("project_id").asInt()).put("created_at", now()));
                return answer;
            case "/api/check-in": {
                ObjectNode marker = find("markers", "id", request.path("marker_id").asInt());
                // Both error cases send 404 as the status and as the code.
                if (marker == null || user == null)
                    return error(404, 404, "This post or employee is unknown");
                if (openCheckIn(user.path("id").asInt(), marker.path("id").asInt()) != null)
                    return error(409, 100, "Already checked in at this post");
                list("check_ins").add(mapper.createObjectNode().put("employee_id", user.path("id").asInt())
                        .put("marker_id", marker.path("id").asInt()).put("checked_in_at", now()).putNull("checked_out_at"));
                // Post colours come from state.label_colors; free_color, set by reset or by
                // /admin, keeps the colour to restore on check-out.
                marker.set("label_color", state.path("label_colors").get("checked_in"));
                return answer.set("marker_color", marker.get("label_color"));
            }
            case "/api/check-out": {
                ObjectNode marker = find("markers", "id", request.path("marker_id").asInt());
                // Looks up the check-in with the request's ids, so the employee does not need to
                // be in users.
                ObjectNode checkIn = openCheckIn(request.path("employee_id").asInt(), request.path("marker_id").asInt());
                if (marker == null || checkIn == null)
                    return error(409, 101, "Not checked in at this post");
                checkIn.put("checked_out_at", now());
                marker.set("label_color", marker.get("free_color"));
                return answer.set("marker_color", marker.get("label_color"));
            }
            case "/api/note-markers/check-out": {
                ObjectNode noteMarker = find("note_markers", "id", request.path("note_marker_id").asInt());
                // Any checked_out_at, even a null one, counts as checked out, so seeded open note
                // markers must lack the field.
                if (noteMarker == null || noteMarker.has("checked_out_at"))
                    return error(409, 101, "This note marker is unknown or checked out already");
                noteMarker.put("checked_out_at", now()).put("checked_out_by", request.path("employee_id").asInt());
                noteMarker.set("label_color", state.path("label_colors").get("note_checked_out"));
                return answer.set("marker_color", noteMarker.get("label_color"));
            }
            case "/api/tasks": {
                // Unfinished tasks first, each group in the order the tasks were given
                ArrayNode tasks = mapper.createArrayNode();
                // marker_id must be in the query; without it parseInt(null) throws and the call
                // ends as a 500.
                for (JsonNode task : where("tasks", "marker_id", Integer.parseInt(query.get("marker_id"))))
                    if (task.path("finished").isNull())
                        tasks.add(task);
                for (JsonNode task : where("tasks", "marker_id", Integer.parseInt(query.get("marker_id"))))
                    if (!task.path("finished").isNull())
                        tasks.add(task);
                return answer.set("tasks", tasks);
            }
            case "/api/tasks/finish": {
                ObjectNode task = find("tasks", "id", request.path("task_id").asInt());
                if (task == null)
                    return error(404, 0, "This task does not exist anymore");
                if (!task.path("finished").isNull())
                    return error(409, 0, "This task has already been finished");
                // The finisher is the requesting user, and the notification's marker is the task's
                // marker.
                task.put("finished", now()).put("finished_by", user.path("id").asInt());
                return answer.set("notification", notification(user, task.path("marker_id").asInt(),
                        user.path("name").asText() + " finished the task '" + task.path("description").asText() + "'"));
            }
            case "/api/notes": {
                if (query.containsKey("employee_id")) {
                    ArrayNode notes = mapper.createArrayNode();
                    for (JsonNode note : where("notes", "employee_id", Integer.parseInt(query.get("employee_id"))))
                        notes.insert(0, note);
                    return answer.set("notes", notes);
                }
                ObjectNode note = mapper.createObjectNode().put("id", nextId("notes")).put("employee_id", user.path("id").asInt())
                        .put("project_id", user.path("project_id").asInt()).put("content", request.path("content").asText())
                        .put("created_at", now());
                // Optional fields absent from the request are stored as JSON null, so every note
                // has image, lat and lon keys.
                note.set("image", request.path("image").isMissingNode() ? NullNode.instance : request.get("image"));
                note.set("lat", request.path("lat").isMissingNode() ? NullNode.instance : request.get("lat"));
                note.set("lon", request.path("lon").isMissingNode() ? NullNode.instance : request.get("lon"));
                list("notes").add(note);

                // Marker id 0 marks a note notification; note_id ties it to the note.
                ObjectNode notification = notification(user, 0, user.path("name").asText() + " wrote a note");
                notification.put("note_id", note.path("id").asInt());
                answer.set("note", note);
                answer.set("notification", notification);
                // note_marker is null in the answer unless the block below makes one.
                answer.putNull("note_marker");

                // A note marker needs the user's note_markers flag and a note with a position; an
                // explicit null lat counts as none.
                if (user.path("note_markers").asBoolean() && !note.path("lat").isNull()) {
                    // The style template is deep-copied so later notes do not share or change it;
                    // the marker's number is the note id as text.
                    ObjectNode noteMarker = ((ObjectNode) state.get("note_marker_style").deepCopy())
                            .put("id", nextId("note_markers")).put("project_id", user.path("project_id").asInt())
                            .put("note_id", note.path("id").asInt()).put("number", String.valueOf(note.path("id").asInt()))
                            .put("content", note.path("content").asText());
                    noteMarker.set("image", note.get("image"));
                    noteMarker.set("lat", note.get("lat"));
                    noteMarker.set("lon", note.get("lon"));
                    list("note_markers").add(noteMarker);
                    answer.set("note_marker", noteMarker);
                }
                return answer;
            }
            case "/api/notes/image": {
                // Counts uploads, so names run note-1.jpg, note-2.jpg and so on until reset, and
                // the bytes are kept as sent.
                String name = "note-" + (noteImages.size() + 1) + ".jpg";
                noteImages.put(name, body);
                return answer.put("image", name);
            }
            case "/api/push-notifications":
                return answer.set("push_notifications", where("push_notifications", "employee_id", Integer.parseInt(query.get("employee_id"))));
            default:
                return error(404, 404, "Unknown call " + path);
        }
    }

    /**
     * /admin/reset, /admin/state, /admin/emit (any event to a project's room), /admin/destination
     * and /admin/{markers|overlays|drawings|tasks}/{add|change|delete}; the last tell the project's
     * room, with the id of a deleted thing as a string.
     */
    private static JsonNode admin(String[] path, JsonNode request) throws IOException {
        // "/admin/markers/add" splits into "", "admin", "markers", "add", so path[2] is the action
        // or list and path[3] the verb.
        switch (path[2]) {
            case "reset":
                reset();
                return mapper.createObjectNode();
            case "state":
                return state;
            case "emit":
                // The data node is sent as given to every device in that project's room.
                socketServer.getRoomOperations(room(request.path("project_id").asInt())).sendEvent(request.path("event").asText(), request.get("data"));
                return mapper.createObjectNode();
            case "destination": {
                ObjectNode user = find("users", "id", request.path("employee_id").asInt());
                // Assigns the marker id without checking that the marker exists; a connected
                // device then gets the marker, or null if it is unknown.
                user.put("destination_marker_id", request.path("marker_id").asInt());
                SocketIOClient client = clientsByUser.get(user.path("id").asInt());
                if (client != null)
                    client.sendEvent("new destination marker", find("markers", "id", request.path("marker_id").asInt()));
                return user;
            }
        }

        String list = path[2];
        // Drops the final letter to name one item, so "markers" gives events such as "marker
        // added" and "marker deleted".
        String thing = list.substring(0, list.length() - 1);
        ObjectNode item = (ObjectNode) request;
        // A request without id gets the next free one; a given id makes this an edit or delete of
        // that item.
        int id = item.path("id").asInt(nextId(list));
        item.put("id", id);
        ObjectNode old = find(list, "id", id);
        JsonNode known = old != null ? old : item;
        // The room comes from the stored item when there is one, else from the request; tasks hold
        // no project_id, so theirs is found through their marker.
        int projectId = (list.equals("tasks") ? find("markers", "id", known.path("marker_id").asInt()) : known).path("project_id").asInt();
        // Removes by identity, so only the stored object goes; add and change then append, which
        // moves a changed item to the end of its list.
        for (int i = 0; i < list(list).size(); i++)
            if (list(list).get(i) == old)
                list(list).remove(i);

        switch (path[3]) {
            case "add":
            case "change":
                if (list.equals("markers"))
                    item.set("free_color", item.get("label_color"));
                list(list).add(item);
                socketServer.getRoomOperations(room(projectId)).sendEvent(thing + (path[3].equals("add") ? " added" : " changed"), item);
                return item;
            // Any verb other than add or change deletes; the id goes out as a string.
            default:
                socketServer.getRoomOperations(room(projectId)).sendEvent(thing + " deleted", String.valueOf(id));
                return old;
        }
    }

    // endregion

    // region: images

    /**
     * Plain placeholders: a marker icon in its label colour, and an image for each overlay and task
     * image that the state names; uploaded note photos as they came.
     */
    private static synchronized byte[] image(String[] path) throws IOException {
        // "/icon/x/1E88E5" gives path[3] = "1E88E5": the icon colour must be hex digits with no
        // '#', or parseInt throws and the call ends as a 500.
        if (path[1].equals("icon"))
            return png(64, 80, path[3]);

        // Only the last segment is matched against the names in the state, so deeper folders under
        // /storage/... still resolve.
        String name = path[path.length - 1];
        switch (path[2]) {
            case "notes":
                return noteImages.get(name);
            case "overlays":
                for (JsonNode overlay : list("overlays"))
                    if (overlay.path("mobile_image").asText().equals(name))
                        return png(200, 200, "BDBDBD");
                // A name no overlay or task uses returns null, which handle answers with an empty
                // 404.
                return null;
            case "task-images":
                for (JsonNode task : list("tasks"))
                    if (task.path("image").asText().equals(name))
                        return png(120, 90, "8D6E63");
                return null;
            default:
                return null;
        }
    }

    private static byte[] png(int width, int height, String color) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics graphics = image.getGraphics();
        // The hex text becomes a 24-bit RGB value; "1E88E5" parses to 0x1E88E5, and every pixel
        // gets that colour.
        graphics.setColor(new Color(Integer.parseInt(color, 16)));
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encodes in memory, so each request draws a new image rather than reading a file.
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    // endregion
}
