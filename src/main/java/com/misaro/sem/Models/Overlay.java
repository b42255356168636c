/*
 * Describes an image placed on the map between a southwest corner and a northeast corner, each
 * given as separate latitude and longitude values. fromJson maps the keys sw_lat, sw_lng, ne_lat
 * and ne_lng onto those corners. Every key is optional and is copied only when present and
 * non-null.
 */
package com.misaro.sem.Models;

import org.json.JSONException;
import org.json.JSONObject;

public class Overlay {

    private int id;
    private String image;
    private Double southWestLatitude;
    private Double southWestLongitude;
    private Double northEastLatitude;
    private Double northEastLongitude;

    public Overlay() {
    }

    /**
     * Takes every field at once; because the parameters are boxed, null is accepted for any corner
     * coordinate.
     */
    public Overlay(int id, String image, Double southWestLatitude, Double southWestLongitude, Double northEastLatitude, Double northEastLongitude) {
        this.id = id;
        this.image = image;
        this.southWestLatitude = southWestLatitude;
        this.southWestLongitude = southWestLongitude;
        this.northEastLatitude = northEastLatitude;
        this.northEastLongitude = northEastLongitude;
    }

    /**
     * The image comes from "mobile_image". A missing corner leaves a null that callers must check
     * before unboxing.
     */
    public static Overlay fromJson(JSONObject jsonObject) throws JSONException {
        // Begins from the empty constructor, so an absent id reads back as 0.
        Overlay overlay = new Overlay();

        if(jsonObject.has("id") && !jsonObject.isNull("id"))
            overlay.setId(jsonObject.getInt("id"));
        if(jsonObject.has("mobile_image") && !jsonObject.isNull("mobile_image"))
            overlay.setImage(jsonObject.getString("mobile_image"));
        // A present value that is not numeric makes getDouble throw JSONException, which aborts
        // the whole parse.
        if(jsonObject.has("sw_lat") && !jsonObject.isNull("sw_lat"))
            overlay.setSouthWestLatitude(jsonObject.getDouble("sw_lat"));
        // Longitude keys here end in "lng", while Note and User read "lon"; a key name copied
        // between these parsers must keep each spelling.
        if(jsonObject.has("sw_lng") && !jsonObject.isNull("sw_lng"))
            overlay.setSouthWestLongitude(jsonObject.getDouble("sw_lng"));
        if(jsonObject.has("ne_lat") && !jsonObject.isNull("ne_lat"))
            overlay.setNorthEastLatitude(jsonObject.getDouble("ne_lat"));
        if(jsonObject.has("ne_lng") && !jsonObject.isNull("ne_lng"))
            overlay.setNorthEastLongitude(jsonObject.getDouble("ne_lng"));

        return overlay;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public Double getSouthWestLatitude() {
        return southWestLatitude;
    }

    public void setSouthWestLatitude(Double southWestLatitude) {
        this.southWestLatitude = southWestLatitude;
    }

    public Double getSouthWestLongitude() {
        return southWestLongitude;
    }

    public void setSouthWestLongitude(Double southWestLongitude) {
        this.southWestLongitude = southWestLongitude;
    }

    public Double getNorthEastLatitude() {
        return northEastLatitude;
    }

    public void setNorthEastLatitude(Double northEastLatitude) {
        this.northEastLatitude = northEastLatitude;
    }

    public Double getNorthEastLongitude() {
        return northEastLongitude;
    }

    public void setNorthEastLongitude(Double northEastLongitude) {
        this.northEastLongitude = northEastLongitude;
    }
}
