/*
 * Turns one note marker object from the server into a bean, in the same way as the post markers.
 * fromJson copies every key that is present and not null, and plain getters and setters give
 * access to the fields. Both ids default to 0, and every String or boxed field, including
 * transparency and the position, stays null when its key is missing. Code that unboxes
 * transparency or the coordinates must check for null first, or it throws NullPointerException.
 */
package com.misaro.sem.Models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A note placed on the map. Serializable, as it travels to the note marker screen in an intent.
 * noteId is the note it belongs to; transparency is the map marker's alpha, 0 to 1.
 */
public class NoteMarker implements Serializable {

    private int id;
    private int noteId;
    private String number;
    private String content;
    /**
     * Set to null explicitly, which is the same as the default; it is only replaced when the JSON
     * has a non-null "image" value.
     */
    private String image = null;
    private String icon;
    private String iconColor;
    private String labelColor;
    private Double latitude;
    private Double longitude;
    /**
     * Boxed, so a missing key leaves null, which differs from a real alpha of 0.0.
     */
    private Double transparency;

    public NoteMarker() {
    }

    public static NoteMarker fromJson(JSONObject jsonObject) throws JSONException {
        // Begins empty, and each guarded read below fills one field. A partial object, even {}
        // with no keys at all, still yields a NoteMarker instead of an exception.
        NoteMarker noteMarker = new NoteMarker();

        if(jsonObject.has("id") && !jsonObject.isNull("id"))
            noteMarker.setId(jsonObject.getInt("id"));
        // Links the marker back to its note. It stays 0 when "note_id" is absent, and that 0
        // cannot be told apart from a real id of 0.
        if(jsonObject.has("note_id") && !jsonObject.isNull("note_id"))
            noteMarker.setNoteId(jsonObject.getInt("note_id"));
        if(jsonObject.has("number") && !jsonObject.isNull("number"))
            noteMarker.setNumber(jsonObject.getString("number"));
        if(jsonObject.has("content") && !jsonObject.isNull("content"))
            noteMarker.setContent(jsonObject.getString("content"));
        if(jsonObject.has("image") && !jsonObject.isNull("image"))
            noteMarker.setImage(jsonObject.getString("image"));
        if(jsonObject.has("icon") && !jsonObject.isNull("icon"))
            noteMarker.setIcon(jsonObject.getString("icon"));
        if(jsonObject.has("icon_color") && !jsonObject.isNull("icon_color"))
            noteMarker.setIconColor(jsonObject.getString("icon_color"));
        if(jsonObject.has("label_color") && !jsonObject.isNull("label_color"))
            noteMarker.setLabelColor(jsonObject.getString("label_color"));
        if(jsonObject.has("lat") && !jsonObject.isNull("lat"))
            noteMarker.setLatitude(jsonObject.getDouble("lat"));
        if(jsonObject.has("lon") && !jsonObject.isNull("lon"))
            noteMarker.setLongitude(jsonObject.getDouble("lon"));
        // Stored as given, without clamping to the 0 to 1 range. A server value of 1.5 is kept as
        // 1.5.
        if(jsonObject.has("transparency") && !jsonObject.isNull("transparency"))
            noteMarker.setTransparency(jsonObject.getDouble("transparency"));

        return noteMarker;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getNoteId() {
        return noteId;
    }

    public void setNoteId(int noteId) {
        this.noteId = noteId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIconColor() {
        return iconColor;
    }

    public void setIconColor(String iconColor) {
        this.iconColor = iconColor;
    }

    public String getLabelColor() {
        return labelColor;
    }

    public void setLabelColor(String labelColor) {
        this.labelColor = labelColor;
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

    public Double getTransparency() {
        return transparency;
    }

    public void setTransparency(Double transparency) {
        this.transparency = transparency;
    }
}
