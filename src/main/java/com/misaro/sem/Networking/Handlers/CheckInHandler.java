package com.misaro.sem.Networking.Handlers;

/**
 * Callbacks for check-in and check-out events, keyed by employee or note marker id.
 */
public interface CheckInHandler {
    void onEmployeeCheckedIn(int employeeId, String status);
    void onCheckInStatus(boolean checked);
    void onEmployeeCheckedOut(int employeeId, String status);
    void onNoteMarkerCheckedOut(int noteMarkerId, String status);
}
