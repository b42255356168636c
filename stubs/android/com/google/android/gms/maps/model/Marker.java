// Stand-in for Google Play services maps (see MapObject): a marker, holding what is set on it.
package com.google.android.gms.maps.model;

public final class Marker extends MapObject {
    private LatLng position;
    private BitmapDescriptor icon;
    private float alpha = 1f;

    public Marker(MarkerOptions options) {
        position = options.position;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }
}
