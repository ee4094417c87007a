package org.zenlazo.imss.saci;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

/**
 * Launcher activity: shows the web app in a WebView whose page calls Java through the "Android"
 * bridge.
 */
public class MainActivity extends Activity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // exitApp casts the context to Activity, so the bridge gets this activity.
        webView.addJavascriptInterface(new WebAppInterface(this), "Android");

        UrlUtils.fetchUrlByKey("webAppUrl", new UrlUtils.UrlCallback() {
            @Override
            public void onSuccess(String url) {
                // The callback runs on OkHttp's thread, and a WebView may only be used from the
                // main thread, so the load is posted there.
                runOnUiThread(() -> webView.loadUrl(url));
            }

            @Override
            public void onFailure(Exception e) {
                // On failure nothing is loaded and the WebView stays empty, with no retry.
                Log.e("WebApp", "Error fetching web app URL", e);
            }
        });
    }
}
