// Stand-in for the OneSignal push SDK, which no registry here serves: only the members the app
// calls. It keeps the device's tags and logs each change; openNotification plays the push
// service's part, handing a tapped notification's additional data to the app's handler.
package com.onesignal;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.Map;
import java.util.TreeMap;

public final class OneSignal {
    private static final String TAG = "OneSignal";
    private static final Map<String, String> tags = new TreeMap<>();
    private static Context appContext;
    private static OSNotificationOpenedHandler notificationOpenedHandler;

    private OneSignal() {
    }

    public static void initWithContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void setAppId(String appId) {
        Log.i(TAG, "setAppId " + appId);
    }

    public static void setNotificationOpenedHandler(OSNotificationOpenedHandler handler) {
        notificationOpenedHandler = handler;
    }

    public static void sendTag(String key, String value) {
        tags.put(key, value);
        Log.i(TAG, "sendTag " + key + "=" + value + " tags=" + tags);
    }

    public static void deleteTag(String key) {
        tags.remove(key);
        Log.i(TAG, "deleteTag " + key + " tags=" + tags);
    }

    public static void addTrigger(String key, Object value) {
        Log.i(TAG, "addTrigger " + key + "=" + value);
    }

    public static OSDeviceState getDeviceState() {
        NotificationManager manager = appContext.getSystemService(NotificationManager.class);
        return new OSDeviceState(manager.areNotificationsEnabled());
    }

    /** The user tapped a delivered notification carrying this additional data. */
    public static void openNotification(JSONObject additionalData) {
        if (notificationOpenedHandler != null) {
            notificationOpenedHandler.notificationOpened(
                    new OSNotificationOpenedResult(new OSNotification(additionalData)));
        }
    }

    public interface OSNotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenedResult result);
    }
}
