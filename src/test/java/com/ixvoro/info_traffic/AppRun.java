package com.ixvoro.info_traffic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProviderClient;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpsServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import replacement.ReplacementServer;

/** Runs the app as a device would under Robolectric, against the replacement server. */
final class AppRun {
    static final Path SAMPLE_DATA = Paths.get("stubs/server/data");
    private static HttpsServer server;
    private static Path served;

    private AppRun() {
    }

    /** Serves this data folder on port 443, as the code's hosts, until another is asked for. */
    static void serve(Path data) throws Exception {
        if (server != null && data.equals(served)) {
            return;
        }
        stopServer();
        server = ReplacementServer.start(data, 443);
        served = data;
    }

    /** Writes a node of the traffic API into a data folder of the test's own. */
    static void node(Path data, String uuid, String title, long created, String value) throws IOException {
        Files.createDirectories(data.resolve("nodes"));
        Files.writeString(data.resolve("nodes").resolve(uuid + ".json"), String.format(
                "{\"uuid\":\"%s\",\"title\":\"%s\",\"created\":\"%d\",\"body\":{\"und\":[{\"value\":\"%s\"}]}}",
                uuid, title, created, value));
    }

    static void stopServer() {
        if (server != null) {
            server.stop(0);
            server = null;
            served = null;
        }
    }

    /** Creates the manifest's startup provider, as a device does before the app's first screen. */
    static void startProcessLifecycle() {
        Application app = RuntimeEnvironment.getApplication();
        ContentProviderClient client = app.getContentResolver()
                .acquireContentProviderClient("com.ixvoro.info_traffic.androidx-startup");
        if (client != null) {
            client.close();
        }
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            Thread.sleep(20);
        }
    }

    /** Lets the requests still in flight finish and their callbacks run. */
    static void drain() throws InterruptedException {
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets a view's animation run to its end: Robolectric draws no frames to drive it. */
    static void settle(View view) {
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            view.computeScroll();
        }
    }

    /** Starts the activity of the next intent that the app started, and returns it. */
    static Activity openNext() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("no activity was started");
        }
        Class<? extends Activity> screen =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Whether the analytics stand-in logged a screen view of this name. */
    static boolean screenViewLogged(String screenName) {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.startsWith("screen_view")
                        && log.msg.contains("screen_name=" + screenName));
    }

    /** Whether the push stand-in logged this tag change, e.g. "sendTag Highway1=A1". */
    static boolean tagLogged(String change) {
        return ShadowLog.getLogsForTag("OneSignal").stream()
                .anyMatch(log -> log.msg.startsWith(change + " "));
    }

    /** The rows of a list, each bound by the list's own adapter. */
    static List<View> rows(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            rows.add(holder.itemView);
        }
        return rows;
    }

    /** The text of this view in each row of a list. */
    static List<String> column(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(list)) {
            texts.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** The texts that the screen shows, in layout order. */
    static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
