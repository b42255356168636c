/*
 * Parses a shape record whose style fields sit on the outer JSON object, while type, geometry and
 * radius come from a second JSON document stored as a string under "data". fromJson fills a fresh
 * instance through the setters and returns it. The Utils draw methods then read geometry, colours,
 * stroke weight and radius from it to build map options. A missing optional key leaves its field
 * at the default: 0 for id and stroke weight, null for the rest.
 */
package com.misaro.sem.Models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Drawing {

    private int id;
    private DrawingType type;
    /**
     * Held as a JSONArray so the draw helpers can index it: a [lat, lng] pair for circles, two
     * such pairs for rectangles, and a one-element array holding a string for polylines.
     */
    private JSONArray geometry;

    /**
     * Boxed, so it stays null when the data document has no usable radius.
     */
    private Double radius;

    /**
     * Stored without a leading '#'; the draw helpers prepend it before parsing the colour.
     */
    private String strokeColor;
    private int strokeWeight;
    private Double strokeOpacity;

    private String fillColor;
    private Double fillOpacity;

    public static Drawing fromJson(JSONObject jsonObject) throws JSONException {
        Drawing drawing = new Drawing();

        if(jsonObject.has("id") && !jsonObject.isNull("id"))
            drawing.setId(jsonObject.getInt("id"));

        // getString throws JSONException when "data" is absent, so unlike the style keys it is
        // required; its string is parsed as a separate JSON object.
        String jsonString = jsonObject.getString("data");
        JSONObject jsonData = new JSONObject(jsonString);

        // Matching ignores case, and a type outside the four cases matches nothing, leaving type
        // and geometry null.
        switch(jsonData.getString("type").toLowerCase())
        {
            case "circle":
                drawing.setType(DrawingType.circle);
                drawing.setGeometry(jsonData.getJSONArray("geometry"));
                break;

            case "polyline":
                drawing.setType(DrawingType.polyline);
                // The polyline geometry is one string, wrapped in a one-element array so every
                // type exposes geometry as an array and drawPolyline can read the string at index
                // 0.
                drawing.setGeometry(new JSONArray().put(jsonData.getString("geometry")));
                break;

            case "rectangle":
                drawing.setType(DrawingType.rectangle);
                drawing.setGeometry(jsonData.getJSONArray("geometry"));
                break;

            case "polygon":
                drawing.setType(DrawingType.polygon);
                drawing.setGeometry(jsonData.getJSONArray("geometry"));
                break;
        }

        // Radius is read from the nested data document, not the outer object, and is kept for any
        // type, not only circles.
        if(jsonData.has("radius") && !jsonData.isNull("radius"))
            drawing.setRadius(jsonData.getDouble("radius"));

        // Style keys are optional and come from the outer object; colours are stored as given, and
        // the draw helpers expect hex digits with no '#'.
        if(jsonObject.has("stroke_color") && !jsonObject.isNull("stroke_color"))
            drawing.setStrokeColor(jsonObject.getString("stroke_color"));

        if(jsonObject.has("stroke_weight") && !jsonObject.isNull("stroke_weight"))
            drawing.setStrokeWeight(jsonObject.getInt("stroke_weight"));

        if(jsonObject.has("stroke_opacity") && !jsonObject.isNull("stroke_opacity"))
            drawing.setStrokeOpacity(jsonObject.getDouble("stroke_opacity"));

        if(jsonObject.has("fill_color") && !jsonObject.isNull("fill_color"))
            drawing.setFillColor(jsonObject.getString("fill_color"));

        if(jsonObject.has("fill_opacity") && !jsonObject.isNull("fill_opacity"))
            drawing.setFillOpacity(jsonObject.getDouble("fill_opacity"));

        return drawing;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public DrawingType getType() {
        return type;
    }

    public void setType(DrawingType type) {
        this.type = type;
    }

    public JSONArray getGeometry() {
        return geometry;
    }

    public void setGeometry(JSONArray geometry) {
        this.geometry = geometry;
    }

    public Double getRadius() {
        return radius;
    }

    public void setRadius(Double radius) {
        this.radius = radius;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(String strokeColor) {
        this.strokeColor = strokeColor;
    }

    public int getStrokeWeight() {
        return strokeWeight;
    }

    public void setStrokeWeight(int strokeWeight) {
        this.strokeWeight = strokeWeight;
    }

    public Double getStrokeOpacity() {
        return strokeOpacity;
    }

    public void setStrokeOpacity(Double strokeOpacity) {
        this.strokeOpacity = strokeOpacity;
    }

    public String getFillColor() {
        return fillColor;
    }

    public void setFillColor(String fillColor) {
        this.fillColor = fillColor;
    }

    public Double getFillOpacity() {
        return fillOpacity;
    }

    public void setFillOpacity(Double fillOpacity) {
        this.fillOpacity = fillOpacity;
    }
}
