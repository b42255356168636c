// Stand-in for Google Play services maps (see MapObject): an image laid on the map within bounds.
package com.google.android.gms.maps.model;

public final class GroundOverlay extends MapObject {
    private LatLngBounds bounds;
    private final BitmapDescriptor image;

    public GroundOverlay(GroundOverlayOptions options) {
        bounds = options.bounds;
        image = options.image;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public void setPositionFromBounds(LatLngBounds bounds) {
        this.bounds = bounds;
    }
}
