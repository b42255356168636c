package com.misaro.sem.Networking.Handlers;

/**
 * The note check-out outcome; success carries a time string and failure carries nothing.
 */
public interface CompletionHandlerNoteCheckOut {
    void onSuccess(String time);
    void onFailure();
}
