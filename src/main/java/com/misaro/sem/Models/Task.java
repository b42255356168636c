/*
 * Holds a task attached to a marker id: its description, optional image, priority and finished
 * flags, and creation time. fromJson copies optional keys onto an empty instance. The two flags
 * start false, and the parse only ever switches them to true.
 */
package com.misaro.sem.Models;

import com.misaro.sem.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Task {

    private int id;
    private int markerId;
    private String description;
    /**
     * Stays null unless the JSON supplies an image.
     */
    private String image = null;
    private boolean highPriority;
    private boolean finished;
    private Date createdAt;

    public Task() {
    }

    public Task(int id, int markerId, String description, String image, boolean highPriority, boolean finished, Date createdAt) {
        this.id = id;
        this.markerId = markerId;
        this.description = description;
        this.image = image;
        this.highPriority = highPriority;
        this.finished = finished;
        this.createdAt = createdAt;
    }

    public static Task fromJson(JSONObject jsonObject) throws JSONException {
        Task task = new Task();

        if(jsonObject.has("id") && !jsonObject.isNull("id"))
            task.setId(jsonObject.getInt("id"));
        if(jsonObject.has("marker_id") && !jsonObject.isNull("marker_id"))
            task.setMarkerId(jsonObject.getInt("marker_id"));
        if(jsonObject.has("description") && !jsonObject.isNull("description"))
            task.setDescription(jsonObject.getString("description"));
        if(jsonObject.has("image") && !jsonObject.isNull("image"))
            task.setImage(jsonObject.getString("image"));
        // Only an integer value of 1 sets high priority; 0, any other number, or a missing key
        // leaves it false.
        if(jsonObject.has("high_priority") && !jsonObject.isNull("high_priority")) {
            if(jsonObject.getInt("high_priority") == 1)
                task.setHighPriority(true);
        }
        // Any present, non-null value whose string is non-empty marks the task finished, so the
        // flag tracks presence rather than content: a value of "0" still gives true, while ""
        // gives false.
        if(jsonObject.has("finished") && !jsonObject.isNull("finished") && !jsonObject.getString("finished").equals(""))
            task.setFinished(true);
        // Parsed with Utils.stringToDate, so a format mismatch yields a null createdAt instead of
        // an exception.
        if(jsonObject.has("created_at") && !jsonObject.isNull("created_at"))
            task.setCreatedAt(Utils.stringToDate(jsonObject.getString("created_at")));

        return task;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getMarkerId() {
        return markerId;
    }

    public void setMarkerId(int markerId) {
        this.markerId = markerId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public boolean isHighPriority() {
        return highPriority;
    }

    public void setHighPriority(boolean highPriority) {
        this.highPriority = highPriority;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

}
