/*
 * A narrower second listener than OnAdListener, with no user-close or custom-callback event.
 * onConnectFailed's exception argument is a reason string, not a Throwable.
 */
package com.jalnotra.interfaces;

import com.jalnotra.KyAdBaseView;

/**
 * The interstitial's second listener, held in onAdInstlListener. It is told the same events as
 * instlAdListener once that one has been told, and it is dropped when the ad closes.
 */
public interface InstlAdCallback {
    void onReceivedAd(KyAdBaseView adView);

    void onConnectFailed(KyAdBaseView adView, String exception);

    void onDisplayed(KyAdBaseView adView);

    void onAdClicked(KyAdBaseView adView);

    void onAdClose(KyAdBaseView adView);
}
