/*
 * Receives the fetched task list on success; failure carries no details.
 */
package com.misaro.sem.Networking.Handlers;

import com.misaro.sem.Models.Task;

import java.util.List;

public interface CompletionHandlerTasks {
    void onSuccess(List<Task> tasks);
    void onFailure();
}
