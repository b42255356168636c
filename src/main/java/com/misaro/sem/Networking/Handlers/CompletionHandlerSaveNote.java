/*
 * Receives the saved note together with its notification and note marker on success, or an error
 * message on failure.
 */
package com.misaro.sem.Networking.Handlers;

import com.misaro.sem.Models.Note;
import com.misaro.sem.Models.NoteMarker;
import com.misaro.sem.Models.Notification;

public interface CompletionHandlerSaveNote {
    void onSuccess(Note note, Notification notification, NoteMarker noteMarker);
    void onFailure(String error);
}
