/*
 * Receives a login outcome: the signed-in user and their project, or an error message.
 */
package com.misaro.sem.Networking.Handlers;

import com.misaro.sem.Models.Project;
import com.misaro.sem.Models.User;

public interface CompletionHandlerLogin {
    void onSuccess(User user, Project project);
    void onFailure(String error);
}
