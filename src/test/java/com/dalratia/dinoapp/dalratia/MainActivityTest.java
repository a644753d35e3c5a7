/*
 * Robolectric tests drive MainActivity and the WebViewClient it installs on its webCont WebView.
 * They check the start page and settings, the offline notice, link routing, the progress overlay,
 * state restore and back navigation. JUnit makes a new instance per test, so launch builds a fresh
 * activity each time. Shadows report what the WebView last loaded and which intents were started.
 */
package com.dalratia.dinoapp.dalratia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String SITE_URL = "https://langapp.example/learn/";
    private static final String LESSON_URL = "https://langapp.example/learn/lesson/3";

    /**
     * Kept as a field so recreationRestoresShownUrl can recreate this same activity with its saved
     * state.
     */
    private final ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class);
    private MainActivity activity;
    private WebView web;
    private WebViewClient client;

    @Before
    public void launch() {
        activity = controller.setup().get();
        web = activity.findViewById(R.id.webCont);
        // Taken from the shadow so tests can call the page callbacks directly, without real
        // network loading.
        client = shadowOf(web).getWebViewClient();
    }

    @Test
    public void launchLoadsStartPage() {
        assertEquals(SITE_URL, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertFalse(web.getSettings().getMediaPlaybackRequiresUserGesture());
        assertTrue(shadowOf(activity.getWindow())
                .getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }

    @Test
    public void offlineNoticeShowsOnlyWithoutNetwork() {
        assertEquals(View.GONE, activity.findViewById(R.id.txtNoInternet).getVisibility());
        // Only activities built after this see the missing network, so a second activity is
        // created to check the notice.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        Activity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, offline.findViewById(R.id.txtNoInternet).getVisibility());
    }

    @Test
    public void ownSiteLinksStayAndOthersOpenExternally() {
        assertFalse(client.shouldOverrideUrlLoading(web, LESSON_URL));
        // The www host counts as the app's own site, while evillangapp.example below must open
        // externally even though it ends with the same text.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://www.langapp.example/"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        for (String url : new String[] {"https://evillangapp.example/", "mailto:a@b.example"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, url));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(Uri.parse(url), intent.getData());
        }
        // Makes startActivity throw when nothing resolves the intent; the mailto link must still
        // be reported as handled, not loaded in the WebView.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:a@b.example"));
    }

    @Test
    public void progressOverlayShowsOnlyWhileOwnPageLoads() {
        View progress = activity.findViewById(R.id.layProgress);
        client.onPageStarted(web, SITE_URL, null);
        // Resources for a URL other than the page last started leave the overlay hidden.
        client.shouldOverrideUrlLoading(web, LESSON_URL);
        client.onLoadResource(web, LESSON_URL);
        assertEquals(View.GONE, progress.getVisibility());
        client.onPageStarted(web, LESSON_URL, null);
        client.onLoadResource(web, LESSON_URL + "/app.js");
        assertEquals(View.VISIBLE, progress.getVisibility());
        client.onPageFinished(web, LESSON_URL);
        assertEquals(View.GONE, progress.getVisibility());
        // After the page finishes, late resource loads must not bring the overlay back.
        client.onLoadResource(web, LESSON_URL + "/late.js");
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void recreationRestoresShownUrl() {
        web.loadUrl(LESSON_URL);
        WebView restored = controller.recreate().get().findViewById(R.id.webCont);
        assertEquals(LESSON_URL, shadowOf(restored).getLastLoadedUrl());
        // An empty saved-state bundle holds no URL, so this activity must fall back to SITE_URL.
        Activity unsaved = Robolectric.buildActivity(MainActivity.class).setup(new Bundle()).get();
        WebView started = unsaved.findViewById(R.id.webCont);
        assertEquals(SITE_URL, shadowOf(started).getLastLoadedUrl());
    }

    @Test
    public void backGoesBackThenToStartPageThenLeaves() {
        shadowOf(web).pushEntryToHistory(LESSON_URL);
        shadowOf(web).pushEntryToHistory(SITE_URL);
        // With LESSON_URL then SITE_URL in history, the first back returns to LESSON_URL. The
        // second has no history left, so the start page loads instead of the activity finishing.
        activity.onBackPressed();
        assertEquals(LESSON_URL, web.getUrl());
        activity.onBackPressed();
        assertEquals(SITE_URL, web.getUrl());
        assertFalse(activity.isFinishing());
        // The activity finishes only after a finished load of the start page is reported.
        shadowOf(web).pushEntryToHistory(SITE_URL);
        client.onPageFinished(web, SITE_URL);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
