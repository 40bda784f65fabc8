/*
 * Example app code holding each call shape the plugin rewrites. It sets a WebViewClient on a
 * WebView, overrides onWindowFocusChanged, and has an Activity subclass that only inherits it. It
 * also casts URL.openConnection to HttpURLConnection, and builds OkHttp 3 and OkHttp 2 clients
 * through their no-argument constructors.
 */
package com.example.apm;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Calls every API the plugin rewrites.
 */
public class MainActivity extends Activity {

    /**
     * Inherits onWindowFocusChanged: the plugin adds an override.
     */
    public static class Plain extends Activity {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    HttpURLConnection open(String url) throws IOException {
        return (HttpURLConnection) new URL(url).openConnection();
    }

    okhttp3.OkHttpClient okHttp3() {
        return new okhttp3.OkHttpClient.Builder().build();
    }

    com.squareup.okhttp.OkHttpClient okHttp2() {
        return new com.squareup.okhttp.OkHttpClient();
    }
}
