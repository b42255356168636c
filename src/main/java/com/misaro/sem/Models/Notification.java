/*
 * Holds one notification record read from JSON: the ids it refers to, its text, a dismissed flag
 * and raw timestamp strings. fromJson starts from an empty instance and copies each key only when
 * it is present and non-null. Absent ids therefore read back as 0, and absent strings as null.
 * Unlike in Note and Task, created_at and updated_at are not parsed into Date.
 */
package com.misaro.sem.Models;

import org.json.JSONException;
import org.json.JSONObject;

public class Notification {

    /**
     * Primitive ints, so 0 is the only sign that an id was not supplied.
     */
    private int id;
    private int employeeId;
    private int projectId;
    private int markerId;
    private int noteId;

    private String notification;

    private boolean dismissed;

    private String createdAt;
    private String updatedAt;

    public Notification() {
    }

    /**
     * Takes no note id, so noteId stays 0 for objects built here.
     */
    public Notification(int id, int employeeId, int projectId, int markerId, String notification, boolean dismissed, String createdAt, String updatedAt) {
        this.id = id;
        this.employeeId = employeeId;
        this.projectId = projectId;
        this.markerId = markerId;
        this.notification = notification;
        this.dismissed = dismissed;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    public static Notification fromJson(JSONObject jsonObject) throws JSONException {
        Notification notification = new Notification();

        // getInt throws JSONException when a present value cannot be read as an int, and that
        // aborts the whole parse.
        if(jsonObject.has("id") && !jsonObject.isNull("id"))
            notification.setId(jsonObject.getInt("id"));
        if(jsonObject.has("employee_id")&& !jsonObject.isNull("employee_id"))
            notification.setEmployeeId(jsonObject.getInt("employee_id"));
        if(jsonObject.has("project_id") && !jsonObject.isNull("project_id"))
            notification.setProjectId(jsonObject.getInt("project_id"));
        if(jsonObject.has("marker_id") && !jsonObject.isNull("marker_id"))
            notification.setMarkerId(jsonObject.getInt("marker_id"));
        if(jsonObject.has("note_id") && !jsonObject.isNull("note_id"))
            notification.setNoteId(jsonObject.getInt("note_id"));
        // The message text is read from the key "notification".
        if(jsonObject.has("notification") && !jsonObject.isNull("notification"))
            notification.setNotification(jsonObject.getString("notification"));
        // The flag arrives as an integer: only 1 gives true, any other number gives false, and a
        // missing or null key keeps the default false.
        if(jsonObject.has("dismissed") && !jsonObject.isNull("dismissed"))
            notification.setDismissed(jsonObject.getInt("dismissed") == 1);
        // Kept verbatim; a caller that needs a Date can pass these strings to Utils.stringToDate.
        if(jsonObject.has("created_at") && !jsonObject.isNull("created_at"))
            notification.setCreatedAt(jsonObject.getString("created_at"));
        if(jsonObject.has("updated_at") && !jsonObject.isNull("updated_at"))
            notification.setUpdatedAt(jsonObject.getString("updated_at"));

        return notification;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(int employeeId) {
        this.employeeId = employeeId;
    }

    public int getProjectId() {
        return projectId;
    }

    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }

    public int getMarkerId() {
        return markerId;
    }

    public void setMarkerId(int markerId) {
        this.markerId = markerId;
    }

    public int getNoteId() {
        return noteId;
    }

    public void setNoteId(int noteId) {
        this.noteId = noteId;
    }

    public String getNotification() {
        return notification;
    }

    public void setNotification(String notification) {
        this.notification = notification;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public void setDismissed(boolean dismissed) {
        this.dismissed = dismissed;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }
}
