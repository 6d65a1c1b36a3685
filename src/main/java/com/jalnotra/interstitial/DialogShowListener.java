/*
 * Runs when the interstitial dialog appears. It reports the impression, tells onAdInstlListener
 * the ad is displayed, saves the activity's requested orientation into the owner, and then fixes
 * the orientation to the current rotation. DialogCancelListener restores the saved value, so both
 * must share the same owner and activity.
 */
package com.jalnotra.interstitial;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.view.Surface;

import com.jalnotra.interfaces.InstlAdCallback;

final class DialogShowListener implements DialogInterface.OnShowListener {
    private InterstitialAd owner;
    private final Context context;

    DialogShowListener(InterstitialAd interstitialAd, Context context) {
        this.owner = interstitialAd;
        this.context = context;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        InterstitialAd.reportImpression(owner.currentAdBean,
                owner.retAdBean, owner.applyAdBean);
        if (owner.onAdInstlListener != null) {
            InstlAdCallback listener = owner.onAdInstlListener;
            listener.onDisplayed(owner);
        }
        // Saved before the switch below changes it; the context must be an Activity, or the cast
        // throws.
        owner.originalOrientation = ((Activity) this.context)
                .getRequestedOrientation();
        // lock the orientation to the current rotation while the dialog is shown
        switch (((Activity) this.context).getWindow().getWindowManager()
                .getDefaultDisplay().getRotation()) {
            // Each rotation maps to the fixed orientation that matches it; for example
            // ROTATION_180 sets reverse portrait, so the screen stays as it was while the ad
            // shows.
            case Surface.ROTATION_0:
                ((Activity) this.context)
                        .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Surface.ROTATION_90:
                ((Activity) this.context)
                        .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case Surface.ROTATION_180:
                ((Activity) this.context)
                        .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case Surface.ROTATION_270:
                ((Activity) this.context)
                        .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
        }
    }
}
