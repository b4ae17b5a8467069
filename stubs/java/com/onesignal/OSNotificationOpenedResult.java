// Stand-in for the OneSignal push SDK, which no registry here serves: only the members the app
// calls.
package com.onesignal;

public final class OSNotificationOpenedResult {
    private final OSNotification notification;

    OSNotificationOpenedResult(OSNotification notification) {
        this.notification = notification;
    }

    public OSNotification getNotification() {
        return notification;
    }
}
