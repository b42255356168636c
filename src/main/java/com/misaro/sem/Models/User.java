/*
 * Holds a person's id, contact details, position, location accuracy and a note-markers flag.
 * fromJson fills everything except accuracy from JSON, and accuracy is set separately through
 * setAccuracy. Each key is optional, and an absent value leaves 0, 0.0, false or null.
 */
package com.misaro.sem.Models;

import org.json.JSONException;
import org.json.JSONObject;

public class User {

    private int id;
    /**
     * Primitive doubles, unlike Note's boxed coordinates, so a user without "lat" or "lon" reads
     * back as 0.0 and cannot be told apart from that real position.
     */
    private double latitude;
    private double longitude;
    /**
     * Read by neither fromJson nor the constructor; it keeps 0 until setAccuracy is called.
     */
    private float accuracy;

    private String name;
    private String email;
    private String phoneNumber;

    private boolean noteMarkers;

    public User() {}

    public User(int id, double latitude, double longitude, String name, String email, String phoneNumber) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
        this.email = email;
        this.phoneNumber = phoneNumber;
    }

    public static User fromJson(JSONObject jsonObject) throws JSONException {
        User user = new User();

        if(jsonObject.has("id") && !jsonObject.isNull("id"))
            user.setId(jsonObject.getInt("id"));
        if(jsonObject.has("name") && !jsonObject.isNull("name"))
            user.setName(jsonObject.getString("name"));
        if(jsonObject.has("email") && !jsonObject.isNull("email"))
            user.setEmail(jsonObject.getString("email"));
        // The phone number comes from the key "phone".
        if(jsonObject.has("phone") && !jsonObject.isNull("phone"))
            user.setPhoneNumber(jsonObject.getString("phone"));
        if(jsonObject.has("lat") && !jsonObject.isNull("lat"))
            user.setLatitude(jsonObject.getDouble("lat"));
        if(jsonObject.has("lon") && !jsonObject.isNull("lon"))
            user.setLongitude(jsonObject.getDouble("lon"));
        // getBoolean accepts JSON true or false, or the strings "true" and "false"; an integer
        // such as 1, the form Task and Notification use for their flags, makes it throw
        // JSONException.
        if(jsonObject.has("note_markers") && !jsonObject.isNull("note_markers")) {
            user.setNoteMarkers(jsonObject.getBoolean("note_markers"));
        } else {
            // Set explicitly, so an absent key and a null value both mean no note markers.
            user.setNoteMarkers(false);
        }

        return user;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public boolean hasNoteMarkers() {
        return noteMarkers;
    }

    public void setNoteMarkers(boolean noteMarkers) {
        this.noteMarkers = noteMarkers;
    }
}
