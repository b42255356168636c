/*
 * onCreateView wires the photo and save buttons and loads the user's notes into a NotesAdapter. A
 * picked photo comes back through onActivityResult, which samples and rotates it, uploads it, and
 * keeps the server's name in image. saveNote then sends the text, that name and the current
 * position when one is known. Network answers arrive off the UI thread, so every UI change goes
 * through activity.runOnUiThread and is skipped once the fragment is detached.
 */
package com.misaro.sem.Views.Notes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.misaro.sem.Models.Note;
import com.misaro.sem.Models.NoteMarker;
import com.misaro.sem.Models.Notification;
import com.misaro.sem.Networking.Handlers.CompletionHandlerNotes;
import com.misaro.sem.Networking.Handlers.CompletionHandlerSaveNote;
import com.misaro.sem.Networking.Handlers.CompletionHandlerUploadNoteImage;
import com.misaro.sem.Networking.Network;
import com.misaro.sem.Networking.SocketIOManager;
import com.misaro.sem.R;
import com.misaro.sem.Utils;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

/**
 * Lists the user's notes and writes new ones, with an optional photo and the current position. A
 * saved note and its notification go over the socket, and so does a note marker that the server
 * made for it, which is also put on the map.
 */
public class NotesFragment extends Fragment {

    /**
     * Ties the picker's result in onActivityResult to the photo button; results carrying any other
     * request code are ignored there.
     */
    private static final int REQUEST_PHOTO = 2;

    private Activity activity;
    private ListView listView;
    private EditText etNote;
    private Button btPhoto;
    /**
     * The name the server gave the uploaded photo; null while the new note has none.
     */
    private String image;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_notes, container, false);

        listView = fragmentView.findViewById(R.id.lvNotes);
        etNote = fragmentView.findViewById(R.id.etNote);
        btPhoto = fragmentView.findViewById(R.id.btPhoto);

        btPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                // Calling the fragment's own startActivityForResult routes the result back to this
                // fragment's onActivityResult.
                startActivityForResult(intent, REQUEST_PHOTO);
            }
        });

        fragmentView.findViewById(R.id.btSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveNote();
            }
        });

        // The list gets its adapter only when this request succeeds. Until then, saveNote finds no
        // adapter and does not add to the list.
        Network.notes(Utils.user.getId(), new CompletionHandlerNotes() {
            @Override
            public void onSuccess(final List<Note> notes) {
                if (activity == null)
                    return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listView.setAdapter(new NotesAdapter(activity, R.layout.note_row, notes));
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                showError(error);
            }
        });

        return fragmentView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker, another request code, or a result without a content Uri all return
        // here, leaving the photo state unchanged.
        if (requestCode != REQUEST_PHOTO || resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
            return;

        Bitmap photo;
        try {
            // Decodes the picked Uri through Utils into a Bitmap. An IOException is reported as a
            // toast, and nothing is uploaded.
            photo = Utils.handleSamplingAndRotationBitmap(activity, data.getData());
        } catch (IOException e) {
            showError("The photo can't be read");
            return;
        }

        // Disabled until the upload answers, either way, so the button cannot start a second
        // upload while one is running.
        btPhoto.setEnabled(false);
        Network.uploadNoteImage(photo, new CompletionHandlerUploadNoteImage() {
            @Override
            public void onSuccess(final String imageUrl) {
                if (activity == null)
                    return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the server's name is kept; saveNote sends it with the next note.
                        image = imageUrl;
                        btPhoto.setText("Photo added");
                        btPhoto.setEnabled(true);
                    }
                });
            }

            @Override
            public void onFailure() {
                if (activity == null)
                    return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btPhoto.setEnabled(true);
                        Toasty.error(activity, "The photo could not be uploaded", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Sends the note with whatever image name the last upload produced. On success, the note, its
     * notification and any note marker are sent through SocketIOManager on the callback thread,
     * before the activity check, so they go out even after detaching. The list and form are reset
     * only while the fragment is attached.
     */
    private void saveNote() {
        // A position of 0.0 means none is known yet, as on the post screen.
        boolean located = Utils.user.getLatitude() != 0.0 && Utils.user.getLongitude() != 0.0;

        // An unknown position is passed as null, so the request leaves out lat and lon. An empty
        // text field is still sent, as an empty content string.
        Network.saveNote(etNote.getText().toString(), image, located ? Utils.user.getLatitude() : null, located ? Utils.user.getLongitude() : null, new CompletionHandlerSaveNote() {
            @Override
            public void onSuccess(final Note note, Notification notification, NoteMarker noteMarker) {
                SocketIOManager socketIOManager = SocketIOManager.getInstance();
                try {
                    // The sends share one try block. A JSONException from one send skips the sends
                    // after it and the map update, but the list and form below are still updated.
                    socketIOManager.send(note);
                    socketIOManager.send(notification);
                    if (noteMarker != null) {
                        socketIOManager.send(noteMarker);
                        socketIOManager.addNoteMarkerToMap(noteMarker);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (activity == null)
                    return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter is null when the notes list never loaded, and in that case
                        // the new note is not added. Otherwise it goes to the top, at index 0.
                        NotesAdapter adapter = (NotesAdapter) listView.getAdapter();
                        if (adapter != null)
                            adapter.insert(note, 0);
                        etNote.setText("");
                        // Cleared only after a successful save, so after a failed save the
                        // uploaded photo stays attached for the next attempt.
                        image = null;
                        btPhoto.setText("Add photo");
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                showError(error);
            }
        });
    }

    /**
     * Can be called from the network threads. It drops the message once the fragment is detached,
     * and otherwise shows the toast on the UI thread.
     */
    private void showError(final String error) {
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toasty.error(activity, error, Toast.LENGTH_LONG).show();
            }
        });
    }
}
