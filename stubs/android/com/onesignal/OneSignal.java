// Stand-in for the OneSignal push SDK, which does not resolve here and would call the push service
// on the internet. It answers as a device where the user allowed notifications, and keeps the tags
// that are sent.
package com.onesignal;

import java.util.HashMap;
import java.util.Map;

public class OneSignal {
    private static final Map<String, String> tags = new HashMap<>();

    public static OSPermissionSubscriptionState getPermissionSubscriptionState() {
        return new OSPermissionSubscriptionState();
    }

    public static void sendTag(String key, String value) {
        tags.put(key, value);
    }

    public static String getTag(String key) {
        return tags.get(key);
    }
}
