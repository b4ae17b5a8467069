/*
 * Checks the two web screens: Lyon loads the timeline page with JavaScript and zoom and hides its
 * progress bar when the page finishes, while Mozaique is held in landscape, loads the mosaic page
 * and then runs a javascript: URL that calls play(). A third test reads Mozaique's private thread
 * field and expects that thread to end once the activity is destroyed.
 */
package com.ixvoro.info_traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;

/** Jobs 15 and 16: the timeline and the mosaic web pages. */
@RunWith(RobolectricTestRunner.class)
public class WebScreenTest {

    @Test
    public void timelineLoadsWithZoomAndScriptAndHidesProgressWhenFinished() {
        Lyon lyon = Robolectric.buildActivity(Lyon.class).setup().get();
        WebView page = lyon.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(page);
        assertEquals("https://www.highway-cams.example/facebook_timeline.html", shadow.getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
        assertTrue(page.getSettings().getBuiltInZoomControls());
        View progress = lyon.findViewById(R.id.progress_bar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Robolectric's WebView fetches nothing, so the test calls the client's onPageFinished
        // itself to mark the end of loading.
        shadow.getWebViewClient().onPageFinished(page, shadow.getLastLoadedUrl());
        assertEquals(View.GONE, progress.getVisibility());
        assertTrue(AppRun.screenViewLogged("FB new Feed"));
    }

    @Test
    public void mosaicIsLandscapeAndStartsItsVideosWhenThePageFinishes() {
        Mozaique mosaic = Robolectric.buildActivity(Mozaique.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, mosaic.getRequestedOrientation());
        WebView page = mosaic.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(page);
        assertEquals("https://www.webcam-autoroute.eu/LU.php", shadow.getLastLoadedUrl());
        shadow.getWebViewClient().onPageFinished(page, "https://www.webcam-autoroute.eu/LU.php");
        // The finish handler's loadUrl replaces the recorded URL, so the last loaded URL is now
        // the script.
        assertTrue(shadow.getLastLoadedUrl().startsWith("javascript:"));
        assertTrue(shadow.getLastLoadedUrl().contains("play()"));
    }

    @Test
    public void mosaicStopsReloadingWhenDestroyed() throws Exception {
        ActivityController<Mozaique> controller = Robolectric.buildActivity(Mozaique.class).setup();
        // The field is found by name, so renaming it in Mozaique makes this test fail with
        // NoSuchFieldException.
        Field field = Mozaique.class.getDeclaredField("thread");
        field.setAccessible(true);
        Thread reload = (Thread) field.get(controller.get());
        assertTrue(reload.isAlive());
        controller.pause().stop().destroy();
        // join returns after at most 2000 ms even if the thread still runs, so the isAlive check
        // decides.
        reload.join(2000);
        assertFalse(reload.isAlive());
    }
}
