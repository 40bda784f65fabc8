/*
 * The event call follows super.onResume, so it runs on every return to the foreground, the first
 * included.
 */
package com.example.sdkapp;

import android.app.Activity;
import com.cloud.apm.APMSDK;

/** Sends a custom event each time it comes to the foreground. */
public class MainActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
        APMSDK.event("k", "v");
    }
}
