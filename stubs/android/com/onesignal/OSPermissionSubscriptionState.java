// Stand-in for the OneSignal push SDK (see OneSignal).
package com.onesignal;

public class OSPermissionSubscriptionState {
    public OSPermissionState getPermissionStatus() {
        return new OSPermissionState();
    }
}
