package com.misaro.sem.Networking.Handlers;

// Networking handlers
public interface CompletionHandlerCheckIn {
    /**
     * Success passes the marker's new colour, and failure the server's error code.
     */
    void onSuccess(String markerColor);
    void onFailure(int errorCode);
}
