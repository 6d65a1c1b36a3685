/*
 * Passes each finished tap on an ad's page to a ClickCallback and then lets WebView handle the
 * same event, so the page still reacts to it. The callback is built once from the ad's context and
 * beans and attached with setClickCallback. It reports through KyAdBaseView.reportClick only after
 * three AdUtil checks all pass.
 */
package com.jalnotra.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.jalnotra.KyAdBaseView;
import com.jalnotra.bean.AdsBean;
import com.jalnotra.bean.ApplyAdBean;
import com.jalnotra.bean.RetAdBean;

/**
 * The web view of an HTML ad. A tap on it goes to its ClickCallback.
 */
public class AdWebView extends WebView {
    /** A page showing one image; image_path, bitmap_width and bitmap_height are filled in. */
    public static final String HTML_TEMPLATE = "<html><body style=\"margin:0\">"
            + "<img src=\"image_path\" width=\"bitmap_width\" height=\"bitmap_height\"/>"
            + "</body></html>";

    /**
     * Null until setClickCallback is called; while it is null, taps reach only the WebView.
     */
    private ClickCallback clickCallback;

    public AdWebView(Context context) {
        super(context);
    }

    /** HTML ads run their scripts. */
    public void setAdInfo(Context ctx, AdsBean ad) {
        getSettings().setJavaScriptEnabled(true);
    }

    public void setClickCallback(ClickCallback clickCallback) {
        this.clickCallback = clickCallback;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_UP counts, so one gesture gives at most one report however many move events
        // it has.
        if (event.getAction() == MotionEvent.ACTION_UP && clickCallback != null) {
            clickCallback.onClick(event);
        }
        // The event always goes on to WebView afterwards, so links and scrolling in the page keep
        // working whether or not a click was reported.
        return super.onTouchEvent(event);
    }

    /**
     * Reports a tap on the ad when the network is up, the ad's click limit allows it and the ad
     * is clickable.
     */
    public static class ClickCallback {
        private final Context context;
        private final AdsBean adsBean;
        private final RetAdBean retAdBean;
        private final ApplyAdBean applyAdBean;

        public ClickCallback(Context context, AdsBean adsBean, RetAdBean retAdBean,
                             ApplyAdBean applyAdBean) {
            this.context = context;
            this.adsBean = adsBean;
            this.retAdBean = retAdBean;
            this.applyAdBean = applyAdBean;
        }

        public void onClick(MotionEvent event) {
            // The checks run left to right and stop at the first false, so the click limit is
            // consulted only with a network and clickability only within the limit.
            // getClickLimit() is unboxed, so the ad must carry a limit.
            if (AdUtil.isNetworkAvailable(context)
                    && AdUtil.checkClickLimit(context, adsBean.getClickLimit().intValue(), adsBean.getAdId())
                    && AdUtil.checkClickable(adsBean, true)) {
                KyAdBaseView.reportClick(event, applyAdBean, adsBean, retAdBean);
            }
        }

        public static void saveValue(SharedPreferences sp, String key, long value) {
            sp.edit().putLong(key, value).apply();
        }
    }
}
