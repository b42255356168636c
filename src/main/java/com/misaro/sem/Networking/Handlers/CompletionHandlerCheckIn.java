package com.misaro.sem.Networking.Handlers;

// Networking handlers
public interface CompletionHandlerCheckIn {
    /**
     * Success passes a message, but failure passes an int rather than text.
     */
    void onSuccess(String message);
    void onFailure(int messageRes);
}
