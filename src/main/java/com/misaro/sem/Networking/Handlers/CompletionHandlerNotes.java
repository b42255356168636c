/*
 * Receives the fetched list of notes on success, or an error message on failure.
 */
package com.misaro.sem.Networking.Handlers;

import com.misaro.sem.Models.Note;

import java.util.List;

public interface CompletionHandlerNotes {
    void onSuccess(List<Note> notes);
    void onFailure(String error);
}
