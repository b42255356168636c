/*
 * Receives the uploaded note image's URL on success; failure carries no details.
 */
package com.misaro.sem.Networking.Handlers;

public interface CompletionHandlerUploadNoteImage {
    void onSuccess(String imageUrl);
    void onFailure();
}
