/*
 * Signals only whether sending a warning succeeded or failed, with no payload either way.
 */
package com.misaro.sem.Networking.Handlers;

public interface CompletionHandlerWarning {
    void onSuccess();
    void onFailure();
}
