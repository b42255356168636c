package com.misaro.sem.Networking.Handlers;

/**
 * The note check-out outcome; success carries the marker's new colour and failure carries nothing.
 */
public interface CompletionHandlerNoteCheckOut {
    void onSuccess(String markerColor);
    void onFailure();
}
