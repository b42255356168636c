package com.misaro.sem.Networking.Handlers;

/**
 * Callbacks for check-in and check-out events, keyed by marker or note marker id.
 */
public interface CheckInHandler {
    void onEmployeeCheckedIn(int markerId, String markerColor);
    void onCheckInStatus(boolean checked);
    void onEmployeeCheckedOut(int markerId, String markerColor);
    void onNoteMarkerCheckedOut(int noteMarkerId, String markerColor);
}
