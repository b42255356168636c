/*
 * Builds one push message from an element of the list that Network.pushNotifications returns.
 * fromJson copies the id and the message, and turns "created_at" into a Date through
 * Utils.stringToDate. MessagesAdapter shows the message and prints the date only when it is
 * non-null.
 */
package com.misaro.sem.Models;

import com.misaro.sem.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A push message sent to the user. The date becomes null when "created_at" is not in
 * "yyyy-MM-dd HH:mm:ss" form.
 */
public class PushNotification {

    private int id;
    private String message;
    private Date date;

    public PushNotification() {
    }

    public static PushNotification fromJson(JSONObject jsonObject) throws JSONException {
        PushNotification pushNotification = new PushNotification();

        if(jsonObject.has("id") && !jsonObject.isNull("id"))
            pushNotification.setId(jsonObject.getInt("id"));
        if(jsonObject.has("message") && !jsonObject.isNull("message"))
            pushNotification.setMessage(jsonObject.getString("message"));
        // A missing or null "created_at" skips this call and also leaves date null, the same
        // outcome as an unparsable one.
        if(jsonObject.has("created_at") && !jsonObject.isNull("created_at"))
            pushNotification.setDate(Utils.stringToDate(jsonObject.getString("created_at")));

        return pushNotification;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
