/*
 * Receives the fetched push notifications as a list, or an error message when fetching them fails.
 */
package com.misaro.sem.Networking.Handlers;

import com.misaro.sem.Models.PushNotification;

import java.util.List;

public interface CompletionHandlerPushNotifications {
    void onSuccess(List<PushNotification> notifications);
    void onFailure(String error);
}
