/*
 * Holds the project that arrives with a successful login in Network.login, read from the answer's
 * "project" object. fromJson fills the id, name, start position and briefing from the keys that
 * are present and not null. Latitude and longitude are primitive doubles, so a missing "lat" or
 * "lon" leaves 0.0 rather than null.
 */
package com.misaro.sem.Models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The project the user works on: where the map opens and the briefing, which is HTML and may be
 * absent.
 */
public class Project {

    private int id;
    private String name;
    /**
     * Primitive, unlike the markers' boxed positions, so 0.0 stands both for a real 0 degrees and
     * for a missing key.
     */
    private double latitude;
    private double longitude;
    private String briefing;

    public Project() {
    }

    public static Project fromJson(JSONObject jsonObject) throws JSONException {
        Project project = new Project();

        if(jsonObject.has("id") && !jsonObject.isNull("id"))
            project.setId(jsonObject.getInt("id"));
        if(jsonObject.has("name") && !jsonObject.isNull("name"))
            project.setName(jsonObject.getString("name"));
        if(jsonObject.has("lat") && !jsonObject.isNull("lat"))
            project.setLatitude(jsonObject.getDouble("lat"));
        if(jsonObject.has("lon") && !jsonObject.isNull("lon"))
            project.setLongitude(jsonObject.getDouble("lon"));
        // Left null when "briefing" is absent or null, so callers must check it before rendering
        // the HTML.
        if(jsonObject.has("briefing") && !jsonObject.isNull("briefing"))
            project.setBriefing(jsonObject.getString("briefing"));

        return project;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getBriefing() {
        return briefing;
    }

    public void setBriefing(String briefing) {
        this.briefing = briefing;
    }
}
