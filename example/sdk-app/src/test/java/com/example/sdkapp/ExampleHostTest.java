/*
 * Runs the example app end to end in Robolectric and waits on its log output, not on SDK state.
 * With network-state permission and a connected Wi-Fi network set, it starts MainActivity and
 * waits for "Insert [type]:aev". It then sends the activity to the background and waits for an
 * upload answered with code 200.
 */
package com.example.sdkapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.os.Looper;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The device: Robolectric makes the manifest's ExampleApp; the activity comes and goes. */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostTest {
    @Test
    public void run() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        // setup drives create, start and resume, so MainActivity's onResume sends the event that
        // the first await looks for.
        ActivityController<?> activity = Robolectric.buildActivity(MainActivity.class).setup();
        await("Insert [type]:aev");
        activity.pause().stop(); // to the background: the SDK uploads
        await("RequestData final code: 200");
    }

    /** Runs the main looper until the app logs the text, at most a minute. */
    private static void await(String text) throws InterruptedException {
        // Sleeps 50 ms between rounds and gives up after 60 seconds; ShadowLog keeps every log of
        // the test, so a line logged before await began still matches.
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                if (item.msg.contains(text)) { System.out.println("app log: " + item.msg); return; }
            }
        }
        Assert.fail("no log line with '" + text + "' (is the collector running?)");
    }
}
