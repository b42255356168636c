/*
 * Signals only whether an update succeeded or failed, with no payload either way.
 */
package com.misaro.sem.Networking.Handlers;

public interface CompletionHandlerUpdate {
    void onSuccess();
    void onFailure();
}
