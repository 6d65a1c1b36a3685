/*
 * Runs ExampleActivity under Robolectric against StubAdServer, which serves example/ads/ads.json
 * and records impressions. The main looper is driven by hand until an impression is recorded or
 * about ten seconds pass. Then, if the dialog opened, the test prints the HTML loaded into its
 * WebView and the impressions the server saw.
 */
package com.jalnotra.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import adserver.StubAdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Starts the example under Robolectric, its host here, against the stand-in ad server of stubs/
 * with the example's ads file, and prints what the listener receives and what the dialog shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        StubAdServer server = new StubAdServer(new File("example/ads/ads.json"));
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class,
                new Intent().putExtra("adServer", server.url())).setup().get();
        // Runs at most 1000 rounds of 10 ms. Each idle delivers queued main-looper messages such
        // as the request result to handlerMsgs. Reports travel through the background executor, so
        // the loop waits on the server's impression list rather than on the UI.
        for (int i = 0; i < 1000 && server.impressions.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (activity.shown) {
            WebView page = activity.ad.getAdView().findViewById(20001);
            System.out.println("dialog shows: " + shadowOf(page).getLastLoadDataWithBaseURL().data);
            System.out.println("impressions the server recorded: " + server.impressions);
        }
        server.stop();
    }
}
