/*
 * Receives the result of finishing a task: a notification on success, or an error message on
 * failure.
 */
package com.misaro.sem.Networking.Handlers;

import com.misaro.sem.Models.Notification;

public interface CompletionHandlerFinishTask {
    void onSuccess(Notification notification);
    void onFailure(String error);
}
