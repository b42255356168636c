/*
 * Callbacks for marker updates: markers being added, changed or deleted (a deletion passes only
 * the id), plus separate callbacks for an added destination marker and an added note marker.
 */
package com.misaro.sem.Networking.Handlers;

import com.misaro.sem.Models.Marker;
import com.misaro.sem.Models.NoteMarker;

public interface MarkerHandler {
    void markerAdded(Marker marker);
    void markerChanged(Marker marker);
    void markerDeleted(int markerId);
    void destinationMarkerAdded(Marker marker);
    void noteMarkerAdded(NoteMarker noteMarker);
}
