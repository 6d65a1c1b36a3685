/*
 * Forwards clicks on the HTML ad's web view to the interstitial's listeners. The base click
 * callback runs first with the ad, response and request beans given at construction, then the
 * owner's listeners are told.
 */
package com.jalnotra.interstitial;

import android.content.Context;
import android.view.MotionEvent;

import com.jalnotra.bean.AdsBean;
import com.jalnotra.bean.ApplyAdBean;
import com.jalnotra.bean.RetAdBean;
import com.jalnotra.interfaces.InstlAdCallback;
import com.jalnotra.util.AdWebView;

final class AdClickHandler extends AdWebView.ClickCallback {

    private InterstitialAd owner;

    AdClickHandler(InterstitialAd owner, Context
            context, AdsBean adBean,
                   RetAdBean retAdBean,
                   ApplyAdBean applyAdBean) {
        super(context, adBean, retAdBean,
                applyAdBean);
        this.owner = owner;
    }

    @Override
    public final void onClick(MotionEvent event) {
        super.onClick(event);
        // Each of the two listener fields is checked on its own, so when both are set both get
        // onAdClicked with the owner.
        if (owner.instlAdListener != null) {
            owner.instlAdListener.onAdClicked(owner);
        }
        if (owner.onAdInstlListener != null) {
            InstlAdCallback listener = owner.onAdInstlListener;
            listener.onAdClicked(owner);
        }
    }
}
