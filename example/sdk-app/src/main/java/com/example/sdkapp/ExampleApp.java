/*
 * Starting the SDK in Application.onCreate, after super, runs it before any activity of the app is
 * created.
 */
package com.example.sdkapp;

import android.app.Application;
import com.cloud.apm.APMSDK;

/** The app's Application: starts the SDK, which reads assets/apm-sdk-config.json. */
public class ExampleApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        APMSDK.start(this);
    }
}
