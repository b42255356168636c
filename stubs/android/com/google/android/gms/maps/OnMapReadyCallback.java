// Stand-in for Google Play services maps (see model/MapObject).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
