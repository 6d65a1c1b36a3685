/*
 * Callbacks an ad makes to the app. BannerAd calls onReceivedAd or onConnectFailed once per
 * request from handlerMsgs on the UI thread, and calls onAdClicked before it opens the click URL.
 */
package com.jalnotra.interfaces;

import android.view.ViewGroup;

import com.jalnotra.KyAdBaseView;

/**
 * What an ad tells the app. The app hands it in through the ad's public field instlAdListener.
 */
public interface OnAdListener {
    void onAdClicked(KyAdBaseView adView);

    void onAdClosedByUser(KyAdBaseView adView);

    void onAdClose(KyAdBaseView adView);

    void onConnectFailed(KyAdBaseView adView, String exception);

    void onReceivedAd(KyAdBaseView adView);

    void onDisplayed(KyAdBaseView adView);

    void onAdNotifyCustomCallback(ViewGroup adView, int userId, int gravity);
}
