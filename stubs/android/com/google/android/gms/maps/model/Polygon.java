// Stand-in for Google Play services maps (see MapObject): a closed shape, holding what is set on it.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polygon extends MapObject {
    private final List<LatLng> points;
    private int strokeColor;
    private int fillColor;
    private float strokeWidth;

    public Polygon(PolygonOptions options) {
        points = options.points;
        strokeColor = options.strokeColor;
        fillColor = options.fillColor;
        strokeWidth = options.strokeWidth;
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
