// Stand-in for Google Play services maps (see MapObject): an open line, holding what is set on it.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline extends MapObject {
    private final List<LatLng> points;
    private int color;
    private float width;

    public Polyline(PolylineOptions options) {
        points = options.points;
        color = options.color;
        width = options.width;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setWidth(float width) {
        this.width = width;
    }
}
