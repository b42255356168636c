package com.misaro.sem.Networking.Handlers;

/**
 * The check-out outcome; success carries a time string and failure carries nothing.
 */
public interface CompletionHandlerCheckOut {
    void onSuccess(String time);
    void onFailure();
}
