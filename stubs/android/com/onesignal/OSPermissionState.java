// Stand-in for the OneSignal push SDK (see OneSignal): notifications are allowed.
package com.onesignal;

public class OSPermissionState {
    public boolean getEnabled() {
        return true;
    }
}
