// Stand-in for Google Play services maps (see MapObject): a point, with the public fields that
// android-maps-utils' PolyUtil reads and writes.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
