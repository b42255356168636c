/*
 * Holds a note's text, creation time, optional image and optional position. Instances come either
 * from the constructors or from fromJson, which reads a JSON object whose keys are each optional.
 * An absent or null key leaves the default: 0 for id and null for every other field.
 */
package com.misaro.sem.Models;

import com.misaro.sem.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Note {

    private int id;
    private String content;
    private Date date;
    private String image = null;
    /**
     * Boxed, so a note without a position keeps null here instead of 0.0, which is itself a valid
     * coordinate.
     */
    private Double latitude = null;
    private Double longitude = null;

    public Note() {
    }

    /**
     * Leaves latitude and longitude null.
     */
    public Note(int id, String content, Date date, String image) {
        this.id = id;
        this.content = content;
        this.date = date;
        this.image = image;
    }

    public static Note fromJson(JSONObject jsonObject) throws JSONException {
        Note note = new Note();

        if(jsonObject.has("id") && !jsonObject.isNull("id"))
            note.setId(jsonObject.getInt("id"));
        if(jsonObject.has("content") && !jsonObject.isNull("content"))
            note.setContent(jsonObject.getString("content"));
        // Parsed with Utils.stringToDate, which expects year-month-day then hours:minutes:seconds
        // and returns null on a mismatch, so date can be null even when created_at is present.
        if(jsonObject.has("created_at") && !jsonObject.isNull("created_at"))
            note.setDate(Utils.stringToDate(jsonObject.getString("created_at")));
        if(jsonObject.has("image") && !jsonObject.isNull("image"))
            note.setImage(jsonObject.getString("image"));
        // The coordinate keys are spelled "lat" and "lon".
        if(jsonObject.has("lat") && !jsonObject.isNull("lat"))
            note.setLatitude(jsonObject.getDouble("lat"));
        if(jsonObject.has("lon") && !jsonObject.isNull("lon"))
            note.setLongitude(jsonObject.getDouble("lon"));

        return note;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }
}
