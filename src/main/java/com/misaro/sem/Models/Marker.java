/*
 * Maps one post from the server's JSON to a plain bean. fromJson creates an empty Marker and
 * copies each key that is present and not null through its setter, and the getters hand the values
 * on. Fields whose keys are missing keep their defaults: 0 for id, radius and away time, and null
 * for the strings and the position. Readers must therefore tell a null number or position apart
 * from a real one.
 */
package com.misaro.sem.Models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A post on the map. Serializable, as it travels to the post screen in an intent. Number and
 * position are boxed and stay null when their keys are absent; markers without a number are not
 * drawn.
 */
public class Marker implements Serializable {

    /**
     * Stays 0 when "id" is missing, since fromJson does not reject objects without it.
     */
    private int id;
    private String number;
    private String labelColor;
    private String iconColor;
    private Double latitude;
    private Double longitude;
    /**
     * A float rather than the JSON double, because fromJson narrows the value with a cast. A value
     * such as 12.345678901 keeps only about seven significant digits and becomes 12.345679.
     */
    private float radius;
    private int awayTime;
    private String description;

    public Marker() {
    }

    /**
     * The radius is in metres and the away time in minutes.
     */
    public static Marker fromJson(JSONObject jsonObject) throws JSONException {
        // Starts from the no-argument constructor, so every field begins at its default and only
        // the keys found below overwrite it.
        Marker marker = new Marker();

        // Each key is tested with has and isNull together. has alone is true for an explicit JSON
        // null, so the isNull test keeps such values from reaching the typed getters and leaves
        // the field at its default.
        if(jsonObject.has("id") && !jsonObject.isNull("id"))
            marker.setId(jsonObject.getInt("id"));
        if(jsonObject.has("number") && !jsonObject.isNull("number"))
            marker.setNumber(jsonObject.getString("number"));
        if(jsonObject.has("label_color") && !jsonObject.isNull("label_color"))
            marker.setLabelColor(jsonObject.getString("label_color"));
        if(jsonObject.has("icon_color") && !jsonObject.isNull("icon_color"))
            marker.setIconColor(jsonObject.getString("icon_color"));
        // Latitude and longitude are read independently, so an object with only "lat" yields a
        // marker whose longitude is still null.
        if(jsonObject.has("lat") && !jsonObject.isNull("lat"))
            marker.setLatitude(jsonObject.getDouble("lat"));
        if(jsonObject.has("lon") && !jsonObject.isNull("lon"))
            marker.setLongitude(jsonObject.getDouble("lon"));
        if(jsonObject.has("radius") && !jsonObject.isNull("radius"))
            marker.setRadius((float) jsonObject.getDouble("radius"));
        // getInt takes the integer part of a JSON number, so 12.7 is stored as 12.
        if(jsonObject.has("away_time") && !jsonObject.isNull("away_time"))
            marker.setAwayTime(jsonObject.getInt("away_time"));
        if(jsonObject.has("description") && !jsonObject.isNull("description"))
            marker.setDescription(jsonObject.getString("description"));

        return marker;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLabelColor() {
        return labelColor;
    }

    public void setLabelColor(String labelColor) {
        this.labelColor = labelColor;
    }

    public String getIconColor() {
        return iconColor;
    }

    public void setIconColor(String iconColor) {
        this.iconColor = iconColor;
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

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public int getAwayTime() {
        return awayTime;
    }

    public void setAwayTime(int awayTime) {
        this.awayTime = awayTime;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
