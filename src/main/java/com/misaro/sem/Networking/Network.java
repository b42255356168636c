/*
 * Each public method builds a GET or a JSON POST against ADDRESS and hands it to call together
 * with an Answer. That Answer parses the reply with the models' fromJson before invoking the
 * caller's handler. call enqueues the request on the shared client, reads the whole body as JSON,
 * and picks onSuccess for a 2xx status and onFailure otherwise. A JSONException, whether from the
 * body or from parsing inside onSuccess, becomes a failure with code 0. Handlers keep different
 * parts of a failure: login, finish, notes, saveNote and pushNotifications get the text, checkIn
 * gets the code, and the rest get nothing.
 */
package com.misaro.sem.Networking;

import android.graphics.Bitmap;

import com.misaro.sem.Models.Note;
import com.misaro.sem.Models.NoteMarker;
import com.misaro.sem.Models.Notification;
import com.misaro.sem.Models.Project;
import com.misaro.sem.Models.PushNotification;
import com.misaro.sem.Models.Task;
import com.misaro.sem.Models.User;
import com.misaro.sem.Networking.Handlers.CompletionHandlerCheckIn;
import com.misaro.sem.Networking.Handlers.CompletionHandlerCheckOut;
import com.misaro.sem.Networking.Handlers.CompletionHandlerFinishTask;
import com.misaro.sem.Networking.Handlers.CompletionHandlerLogin;
import com.misaro.sem.Networking.Handlers.CompletionHandlerNoteCheckOut;
import com.misaro.sem.Networking.Handlers.CompletionHandlerNotes;
import com.misaro.sem.Networking.Handlers.CompletionHandlerPush;
import com.misaro.sem.Networking.Handlers.CompletionHandlerPushNotifications;
import com.misaro.sem.Networking.Handlers.CompletionHandlerSaveNote;
import com.misaro.sem.Networking.Handlers.CompletionHandlerTasks;
import com.misaro.sem.Networking.Handlers.CompletionHandlerUpdate;
import com.misaro.sem.Networking.Handlers.CompletionHandlerUploadNoteImage;
import com.misaro.sem.Networking.Handlers.CompletionHandlerWarning;
import com.misaro.sem.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's HTTP API, with JSON both ways. Every call answers through its handler on a
 * background thread, so callers move to the UI thread themselves. A failed request, an error
 * status or an answer that can't be read goes to onFailure; the server's error text travels in
 * "error" and its error code in "code".
 */
public class Network {
    /**
     * The server's address, from the "sem.app.address" setting; images are fetched from it too.
     */
    public final static String ADDRESS = System.getProperty("sem.app.address", "https://app.example");
    /**
     * Content type for every post body. OkHttp encodes a String body with the charset named here,
     * so the JSON text goes out as UTF-8.
     */
    private final static MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * One client serves every request, so all calls share its connection pool and its dispatcher
     * threads, which are also the threads the callbacks run on.
     */
    private final static OkHttpClient client = new OkHttpClient();

    /**
     * Lets list take a fromJson method reference, such as Task::fromJson, and apply it to each
     * array element.
     */
    private interface Parser<T> {
        T fromJson(JSONObject json) throws JSONException;
    }

    /**
     * The two outcomes that call reports for a request. onSuccess may throw JSONException, and
     * call turns that into onFailure, so a reply missing a key the Answer expects ends as a
     * failure rather than an uncaught exception on the callback thread.
     */
    private interface Answer {
        void onSuccess(JSONObject json) throws JSONException;
        void onFailure(int code, String error);
    }

    public static void login(int code, final CompletionHandlerLogin handler) {
        call(post("/api/login", "code", code), new Answer() {
            @Override
            public void onSuccess(JSONObject json) throws JSONException {
                // Both objects are parsed before the handler runs. If either key is missing,
                // getJSONObject throws, and the caller receives the read error through onFailure
                // instead.
                handler.onSuccess(User.fromJson(json.getJSONObject("user")), Project.fromJson(json.getJSONObject("project")));
            }

            @Override
            public void onFailure(int code, String error) {
                // Only the text reaches the caller; the server's error code is dropped here.
                handler.onFailure(error);
            }
        });
    }

    /**
     * Tells the server whether this device allows push messages.
     */
    public static void submit(boolean enabled, int employeeId, final CompletionHandlerPush handler) {
        // enabled goes into the body as a JSON boolean, not as a string.
        call(post("/api/push", "employee_id", employeeId, "enabled", enabled), new Answer() {
            @Override
            public void onSuccess(JSONObject json) {
                handler.onSuccess();
            }

            @Override
            public void onFailure(int code, String error) {
                handler.onFailure();
            }
        });
    }

    /**
     * Sends Utils.user's position and accuracy.
     */
    public static void update(final CompletionHandlerUpdate handler) {
        // All four values are read from Utils.user when the request is built, not when it is sent.
        // Utils.user must therefore be set beforehand, or this line throws NullPointerException.
        call(post("/api/location", "employee_id", Utils.user.getId(), "lat", Utils.user.getLatitude(), "lon", Utils.user.getLongitude(), "accuracy", Utils.user.getAccuracy()), new Answer() {
            @Override
            public void onSuccess(JSONObject json) {
                handler.onSuccess();
            }

            @Override
            public void onFailure(int code, String error) {
                handler.onFailure();
            }
        });
    }

    /**
     * Warns the supervisors that the user has been away from the post for too long.
     */
    public static void warning(int employeeId, int projectId, final CompletionHandlerWarning handler) {
        call(post("/api/warning", "employee_id", employeeId, "project_id", projectId), new Answer() {
            @Override
            public void onSuccess(JSONObject json) {
                handler.onSuccess();
            }

            @Override
            public void onFailure(int code, String error) {
                handler.onFailure();
            }
        });
    }

    /**
     * Answers the post's new label colour, or the server's error code (100: already checked in).
     */
    public static void checkIn(int markerId, int employeeId, final CompletionHandlerCheckIn handler) {
        call(post("/api/check-in", "marker_id", markerId, "employee_id", employeeId), new Answer() {
            @Override
            public void onSuccess(JSONObject json) throws JSONException {
                handler.onSuccess(json.getString("marker_color"));
            }

            @Override
            public void onFailure(int code, String error) {
                // Passes on the code from the error body. The code is 0 when the body has none,
                // when the server could not be reached, or when the answer was not JSON.
                handler.onFailure(code);
            }
        });
    }

    /**
     * Same request shape as checkIn on its own endpoint; unlike checkIn, a failure reaches the
     * handler without a code or text.
     */
    public static void checkOut(int markerId, int employeeId, final CompletionHandlerCheckOut handler) {
        call(post("/api/check-out", "marker_id", markerId, "employee_id", employeeId), new Answer() {
            @Override
            public void onSuccess(JSONObject json) throws JSONException {
                handler.onSuccess(json.getString("marker_color"));
            }

            @Override
            public void onFailure(int code, String error) {
                handler.onFailure();
            }
        });
    }

    /**
     * Note markers use their own endpoint and the key "note_marker_id". The answer carries the new
     * colour under the same "marker_color" key as posts.
     */
    public static void checkOutNoteMarker(int noteMarkerId, int employeeId, final CompletionHandlerNoteCheckOut handler) {
        call(post("/api/note-markers/check-out", "note_marker_id", noteMarkerId, "employee_id", employeeId), new Answer() {
            @Override
            public void onSuccess(JSONObject json) throws JSONException {
                handler.onSuccess(json.getString("marker_color"));
            }

            @Override
            public void onFailure(int code, String error) {
                handler.onFailure();
            }
        });
    }

    public static void tasks(int markerId, final CompletionHandlerTasks handler) {
        // The id is an int, so concatenating it into the query string needs no escaping.
        call(get("/api/tasks?marker_id=" + markerId), new Answer() {
            @Override
            public void onSuccess(JSONObject json) throws JSONException {
                // Keeps the server's order. An empty "tasks" array gives an empty list, while a
                // missing key fails the whole call.
                handler.onSuccess(list(json.getJSONArray("tasks"), Task::fromJson));
            }

            @Override
            public void onFailure(int code, String error) {
                handler.onFailure();
            }
        });
    }

    /**
     * Answers the notification that the server made for the supervisors.
     */
    public static void finish(int taskId, int markerId, int projectId, int employeeId, final CompletionHandlerFinishTask handler) {
        call(post("/api/tasks/finish", "task_id", taskId, "marker_id", markerId, "project_id", projectId, "employee_id", employeeId), new Answer() {
            @Override
            public void onSuccess(JSONObject json) throws JSONException {
                handler.onSuccess(Notification.fromJson(json.getJSONObject("notification")));
            }

            @Override
            public void onFailure(int code, String error) {
                handler.onFailure(error);
            }
        });
    }

    public static void notes(int employeeId, final CompletionHandlerNotes handler) {
        call(get("/api/notes?employee_id=" + employeeId), new Answer() {
            @Override
            public void onSuccess(JSONObject json) throws JSONException {
                handler.onSuccess(list(json.getJSONArray("notes"), Note::fromJson));
            }

            @Override
            public void onFailure(int code, String error) {
                handler.onFailure(error);
            }
        });
    }

    /**
     * Stores the image as a JPEG and answers the name the server gave it.
     */
    public static void uploadNoteImage(Bitmap image, final CompletionHandlerUploadNoteImage handler) {
        // The Bitmap is compressed here, on the calling thread, before the request is queued; only
        // the upload itself runs in the background.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Quality 80 on Bitmap's 0 to 100 JPEG scale. The bytes are then sent as the raw request
        // body, not as a multipart form.
        image.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        Request request = new Request.Builder().url(ADDRESS + "/api/notes/image")
                .post(RequestBody.create(MediaType.parse("image/jpeg"), jpeg.toByteArray())).build();

        call(request, new Answer() {
            @Override
            public void onSuccess(JSONObject json) throws JSONException {
                handler.onSuccess(json.getString("image"));
            }

            @Override
            public void onFailure(int code, String error) {
                handler.onFailure();
            }
        });
    }

    /**
     * The position and image are optional. The note marker in the answer is null unless the
     * server made one for this note.
     */
    public static void saveNote(String content, String image, Double latitude, Double longitude, final CompletionHandlerSaveNote handler) {
        // Both ids come from Utils.user and Utils.project at call time. A note without a photo or
        // a position sends only the remaining keys, because post skips the null values.
        call(post("/api/notes", "employee_id", Utils.user.getId(), "project_id", Utils.project.getId(), "content", content, "image", image, "lat", latitude, "lon", longitude), new Answer() {
            @Override
            public void onSuccess(JSONObject json) throws JSONException {
                // The note marker is optional in the answer, so it is guarded with has and isNull.
                // "note" and "notification" are required, and a missing one fails the call.
                NoteMarker noteMarker = null;
                if (json.has("note_marker") && !json.isNull("note_marker"))
                    noteMarker = NoteMarker.fromJson(json.getJSONObject("note_marker"));
                handler.onSuccess(Note.fromJson(json.getJSONObject("note")), Notification.fromJson(json.getJSONObject("notification")), noteMarker);
            }

            @Override
            public void onFailure(int code, String error) {
                handler.onFailure(error);
            }
        });
    }

    public static void pushNotifications(int employeeId, final CompletionHandlerPushNotifications handler) {
        call(get("/api/push-notifications?employee_id=" + employeeId), new Answer() {
            @Override
            public void onSuccess(JSONObject json) throws JSONException {
                handler.onSuccess(list(json.getJSONArray("push_notifications"), PushNotification::fromJson));
            }

            @Override
            public void onFailure(int code, String error) {
                handler.onFailure(error);
            }
        });
    }

    /**
     * An array of three objects yields a list of three in the same order. If the second object
     * can't be parsed, the JSONException escapes, and call reports a read failure instead of a
     * partial list.
     */
    private static <T> List<T> list(JSONArray array, Parser<T> parser) throws JSONException {
        List<T> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            items.add(parser.fromJson(array.getJSONObject(i)));
        return items;
    }

    /**
     * path must start with "/" and already carry its query string, as the callers build it.
     */
    private static Request get(String path) {
        return new Request.Builder().url(ADDRESS + path).build();
    }

    /**
     * A null value leaves its key out.
     */
    private static Request post(String path, Object... keysAndValues) {
        JSONObject body = new JSONObject();

        try {
            // Keys sit at even indexes with their values right after them, so the arguments must
            // come in pairs. For example, post("/api/check-in", "marker_id", 5, "employee_id", 9)
            // gives {"marker_id":5,"employee_id":9}.
            for (int i = 0; i < keysAndValues.length; i += 2)
                body.put((String) keysAndValues[i], keysAndValues[i + 1]);
        } catch (JSONException e) {
            // A failing put, such as a non-finite double that org.json rejects, is only printed.
            // The loop stops there, the keys put before it stay, and the request is still built
            // and sent.
            System.out.println("JSONException at post at Network.java: " + e.getMessage());
        }

        // Every post body is this JSON text with the UTF-8 JSON media type; uploadNoteImage builds
        // its own JPEG request instead.
        return new Request.Builder().url(ADDRESS + path).post(RequestBody.create(JSON, body.toString())).build();
    }

    /**
     * Shared by every public method. It only enqueues the request, so it returns at once, and one
     * of answer's methods runs later on an OkHttp thread.
     */
    private static void call(Request request, final Answer answer) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Code 0 here is the same value an error body without "code" yields.
                answer.onFailure(0, "The server can't be reached at the moment");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body into memory and closes it. The text is parsed for
                // error statuses as well as for successful ones.
                String text = response.body().string();

                try {
                    JSONObject json = new JSONObject(text);

                    // isSuccessful covers statuses 200 to 299. For other statuses, optInt and
                    // optString read "code" and "error", and give 0 and an empty string when those
                    // keys are absent.
                    if (response.isSuccessful())
                        answer.onSuccess(json);
                    else
                        answer.onFailure(json.optInt("code"), json.optString("error"));
                } catch (JSONException e) {
                    // Reached when the body is not JSON, such as an HTML error page, and also when
                    // an Answer's onSuccess throws because a key it needs is missing.
                    answer.onFailure(0, "The server's answer can't be read");
                }
            }
        });
    }
}
