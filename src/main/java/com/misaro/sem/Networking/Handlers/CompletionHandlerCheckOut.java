package com.misaro.sem.Networking.Handlers;

/**
 * The check-out outcome; success carries the marker's new colour and failure carries nothing.
 */
public interface CompletionHandlerCheckOut {
    void onSuccess(String markerColor);
    void onFailure();
}
