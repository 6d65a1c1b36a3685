/*
 * Handles cancel of the interstitial dialog. It restores the orientation saved when the dialog was
 * shown, tells both listeners the ad closed, then destroys the builder's web view.
 */
package com.jalnotra.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.jalnotra.interfaces.InstlAdCallback;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
    private InterstitialAd owner;
    private final Context context;

    DialogCancelListener(InterstitialAd interstitialAd, Context context) {
        this.owner = interstitialAd;
        this.context = context;
    }

    /**
     * The context must be an Activity, or the cast throws before any listener is told.
     */
    @Override
    public final void onCancel(DialogInterface dialog) {
        ((Activity) this.context)
                .setRequestedOrientation(owner.originalOrientation);

        if (owner.instlAdListener != null) {
            owner.instlAdListener.onAdClose(owner);
        }

        if (owner.onAdInstlListener != null) {
            InstlAdCallback listener = owner.onAdInstlListener;
            // The field is cleared before the call, so this listener hears of the close at most
            // once, even if the owner's onAdClose runs later.
            owner.onAdInstlListener = null;
            listener.onAdClose(owner);
        }

        // Any exception from tearing down the web view is swallowed, so the callbacks above still
        // count as done.
        try {

            owner.adBuilder.getWebView().removeAllViews();
            owner.adBuilder.getWebView().destroy();
        } catch (Exception e) {
        }
    }
}
