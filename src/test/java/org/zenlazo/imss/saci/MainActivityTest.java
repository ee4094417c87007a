/*
 * Robolectric tests of MainActivity against the Python backend that TestApp starts once for the
 * class. They check that onCreate loads the URL the directory returns, and that the bridge's toast
 * and exit calls behave once the main looper has run. Each test gets a new activity from
 * setupActivity, which runs onCreate and so starts the directory fetch.
 */
package org.zenlazo.imss.saci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @BeforeClass
    public static void startBackend() throws Exception {
        TestApp.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        TestApp.stopBackend();
    }

    @Before
    public void start() {
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    @Test
    public void startShowsWebAppWithBridge() throws Exception {
        WebView webView = activity.findViewById(R.id.webView);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") instanceof WebAppInterface);
        // The directory answers on OkHttp's thread and loadUrl is posted to the main looper, so
        // the loop sleeps and drains the looper up to 200 times (about five seconds) until a URL
        // has loaded.
        for (int i = 0; i < 200 && shadowOf(webView).getLastLoadedUrl() == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String directory = System.getProperty(UrlUtils.DIRECTORY_URL_PROPERTY);
        assertEquals(directory.replace("/urls", "/"), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void showToastShowsText() {
        TestApp.bridge(activity).showToast("Hello");
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitAppAsksAndOnlyYesFinishes() {
        WebAppInterface bridge = TestApp.bridge(activity);
        bridge.exitApp();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Pressing No must dismiss the dialog yet leave the activity running; idle runs anything
        // the click posted before the checks.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        bridge.exitApp();
        // Each exitApp call shows a new dialog, so the latest one is taken again, and only Yes
        // finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
