// Stand-in for Google Play services maps (see MapObject).
package com.google.android.gms.maps.model;

/**
 * Keeps only the bounds and image, unlike the library's options, which also carry bearing,
 * transparency and anchor.
 */
public final class GroundOverlayOptions {
    LatLngBounds bounds;
    BitmapDescriptor image;

    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
        this.bounds = bounds;
        return this;
    }

    public GroundOverlayOptions image(BitmapDescriptor image) {
        this.image = image;
        return this;
    }
}
