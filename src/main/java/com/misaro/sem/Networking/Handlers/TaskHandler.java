/*
 * A single callback, fired when a task is added, that receives the new task.
 */
package com.misaro.sem.Networking.Handlers;

import com.misaro.sem.Models.Task;

public interface TaskHandler {
    void taskAdded(Task task);
}
