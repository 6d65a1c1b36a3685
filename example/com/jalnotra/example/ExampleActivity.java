/*
 * Points the static KyAdBaseView.serverUrl at the address passed in the launching intent, then
 * builds an interstitial with this Activity as its listener. When the ad arrives, onReceivedAd
 * opens its dialog; the other callbacks only print or do nothing. serverUrl is set before the
 * InterstitialAd is built, which keeps the rule that the address is in place before any ad is
 * created.
 */
package com.jalnotra.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.jalnotra.KyAdBaseView;
import com.jalnotra.interfaces.OnAdListener;
import com.jalnotra.interstitial.InterstitialAd;

/**
 * The library's example: an app's Activity that asks for an interstitial and shows it as soon as
 * it arrives. The ad server's address comes in the intent's "adServer" extra.
 */
public class ExampleActivity extends Activity implements OnAdListener {
    InterstitialAd ad;
    /**
     * Holds showDialog's result; ExampleRun reads it to decide whether the ad's WebView exists to
     * be inspected.
     */
    boolean shown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KyAdBaseView.serverUrl = getIntent().getStringExtra("adServer");
        ad = new InterstitialAd(this, "example-app", 997, false);
        // The ad reports to the app only through this public field, so it is assigned straight
        // after construction.
        ad.instlAdListener = this;
    }

    @Override
    public void onReceivedAd(KyAdBaseView adView) {
        System.out.println("received ad " + ad.getAdsBean().getAdId() + ", image " + ad.getAdsBean().getImageUrls());
        // Records whether the dialog actually opened, instead of assuming it did because an ad
        // arrived.
        shown = ad.showDialog(this);
    }

    @Override
    public void onConnectFailed(KyAdBaseView adView, String reason) {
        System.out.println("no ad: " + reason);
    }

    @Override
    public void onAdClicked(KyAdBaseView adView) {
        System.out.println("clicked");
    }

    @Override
    public void onAdClose(KyAdBaseView adView) {
        System.out.println("closed");
    }

    @Override
    public void onAdClosedByUser(KyAdBaseView adView) {
    }

    @Override
    public void onDisplayed(KyAdBaseView adView) {
    }

    @Override
    public void onAdNotifyCustomCallback(ViewGroup adView, int userId, int gravity) {
    }
}
