/*
 * Shows the learning site in one full-screen WebView, keeping links on its host or subdomains
 * inside the view and handing every other link to an outside app. onCreate sets up the view and,
 * after recreation, reloads the URL saved in onSaveInstanceState. The inner client shows and hides
 * a progress overlay using the shared isRedirected flag, which onPageStarted clears and
 * onPageFinished sets again. Back first walks WebView history, then returns to the start page, and
 * leaves the activity only from there.
 */
package com.dalratia.dinoapp.dalratia;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class MainActivity extends Activity {

    private static final String SITE_URL = "https://langapp.example/learn/";
    private static final String BASE_URL = "langapp.example";
    // Set while a load is being redirected, so the progress overlay is not shown for it
    private boolean isRedirected = true;
    // Set when back loads the start page, to clear its history once loaded
    private boolean isBackToStart;
    private WebView webCont;
    private RelativeLayout layProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);

        webCont = findViewById(R.id.webCont);
        layProgress = findViewById(R.id.layProgress);

        TextView txtNoInt = findViewById(R.id.txtNoInternet);


        // Connectivity is checked once at creation, and the notice is not updated after that.
        if (isNetworkActive())
            txtNoInt.setVisibility(View.GONE);
        else
            txtNoInt.setVisibility(View.VISIBLE);

        webCont.getSettings().setJavaScriptEnabled(true);
        webCont.getSettings().setPluginState(WebSettings.PluginState.ON);
        webCont.setWebChromeClient(new WebChromeClient());
        webCont.setWebViewClient(new MyWebViewClient());

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            webCont.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        // Bundle.getString returns the default when the key is missing or holds null, so a null
        // saved URL falls back to SITE_URL.
        if (savedInstanceState != null)
            webCont.loadUrl(savedInstanceState.getString("currentURL", SITE_URL));
        else
            webCont.loadUrl(SITE_URL);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("currentURL", webCont.getUrl());
    }

    public class MyWebViewClient extends WebViewClient {

        // Links to the own site stay in the WebView, all others open externally
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean returnValue = true;

            String host = Uri.parse(url).getHost();
            if (host != null && (host.equals(BASE_URL) || host.endsWith("." + BASE_URL))) {
                // Returning false lets the WebView load the page itself, and the flag keeps the
                // overlay hidden until onPageStarted clears it.
                isRedirected = true;
                returnValue = false;
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                // If no app can open the link, the click is dropped, and the WebView stays on the
                // current page because true is returned.
                try {
                    view.getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            }
            return returnValue;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            isRedirected = false;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // The overlay appears on the first resource loaded after a page starts, and stays
            // visible until onPageFinished hides it.
            if (!isRedirected) {
                layProgress.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            try {
                isRedirected = true;
                // History is cleared only after the start page has finished loading, so canGoBack
                // is false and the next back press can leave the activity.
                if (isBackToStart)
                    view.clearHistory();
                isBackToStart = false;
                layProgress.setVisibility(View.GONE);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (webCont.canGoBack())
            webCont.goBack();
        else {
            // The comparison is exact, so a start page reached through another form of the URL is
            // reloaded instead of closing the activity.
            if (SITE_URL.equals(webCont.getOriginalUrl())) {
                super.onBackPressed();
            } else {
                isBackToStart = true;
                webCont.loadUrl(SITE_URL);
            }
        }
    }

    private boolean isNetworkActive() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isOnline = false;
        try {
            NetworkInfo info = cm.getActiveNetworkInfo();
            // With no active network, info is null, and the caught NullPointerException leaves the
            // result false.
            isOnline = info.isConnectedOrConnecting();
        } catch (NullPointerException ne) {
        }
        return isOnline;
    }
}
