// Stand-in for the OneSignal push SDK, which no registry here serves: only the members the app
// calls.
package com.onesignal;

public final class OSDeviceState {
    private final boolean notificationsEnabled;

    OSDeviceState(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }

    public boolean areNotificationsEnabled() {
        return notificationsEnabled;
    }
}
