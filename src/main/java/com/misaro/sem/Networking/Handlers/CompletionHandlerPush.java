/*
 * Signals only whether a push request succeeded or failed, with no data either way.
 */
package com.misaro.sem.Networking.Handlers;

public interface CompletionHandlerPush {
    void onSuccess();
    void onFailure();
}
