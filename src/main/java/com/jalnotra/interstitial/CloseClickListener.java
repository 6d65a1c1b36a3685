/*
 * Cancels the owning interstitial's dialog only while it is showing, so a null or already closed
 * dialog makes a tap do nothing.
 */
package com.jalnotra.interstitial;

import android.view.View;

/**
 * The close button: cancels the dialog that shows the ad.
 */
final class CloseClickListener implements View.OnClickListener {
    private final InterstitialAd owner;

    CloseClickListener(InterstitialAd owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        if (owner.dialog != null && owner.dialog.isShowing()) {
            owner.dialog.cancel();
        }
    }
}
