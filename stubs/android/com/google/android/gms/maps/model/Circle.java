// Stand-in for Google Play services maps (see MapObject): a circle in metres, holding what is set on
// it.
package com.google.android.gms.maps.model;

public final class Circle extends MapObject {
    private final LatLng center;
    private final double radius;
    private int strokeColor;
    private int fillColor;
    private float strokeWidth;

    public Circle(CircleOptions options) {
        center = options.center;
        radius = options.radius;
        strokeColor = options.strokeColor;
        fillColor = options.fillColor;
        strokeWidth = options.strokeWidth;
    }

    public double getRadius() {
        return radius;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void setStrokeWidth(float width) {
        strokeWidth = width;
    }
}
