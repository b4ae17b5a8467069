// Stand-in for the OneSignal push SDK, which no registry here serves: only the members the app
// calls.
package com.onesignal;

import org.json.JSONObject;

public final class OSNotification {
    private final JSONObject additionalData;

    OSNotification(JSONObject additionalData) {
        this.additionalData = additionalData;
    }

    public JSONObject getAdditionalData() {
        return additionalData;
    }
}
