/*
 * Shows one HTML ad as a banner. The constructor sizes it to 320x50 and queues a RequestTask at
 * once; handlerMsgs, on the UI thread, then either fills the view with an AdWebView or reports the
 * failure. Clicks arrive in handleClick, which counts and reports the click, tells the listener,
 * then opens the URL. When the banner is built on the UI thread, a listener set right after
 * construction still gets the result, since that result arrives later through the main looper.
 */
package com.jalnotra.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.jalnotra.KyAdBaseView;
import com.jalnotra.bean.ApplyAdBean;
import com.jalnotra.util.AdWebView;

/**
 * A banner that shows an HTML ad from the ad server; links clicked in it go through
 * UrlWebViewClient.
 */
public class BannerAd extends KyAdBaseView {
    private final ViewHandler handler = new ViewHandler();
    private final ApplyAdBean applyAdBean = new ApplyAdBean();

    public BannerAd(Context ctx, String appKey) {
        super(ctx);
        // 1 is not 4, so calcAdSize picks 320x50.
        adSize = 1;
        calcAdSize();
        applyAdBean.setAppId(appKey);
        applyAdBean.setAdSize(adWidth + "x" + adHeight);
        // Type 0, so the answer is not saved as the interstitial's cache; app key k posts
        // aid=k&as=320x50 to serverUrl + "ad?type=1".
        reqScheduler.execute(new KyAdBaseView.RequestTask("aid=" + applyAdBean.getAppId()
                + "&as=" + applyAdBean.getAdSize(), getConfigUrl(adSize), 0));
    }

    /** The banner takes HTML ads only, which need no image. */
    @Override
    public boolean createBitmap(Object adsBean) {
        // Returning false means that in RequestTask only type-4 answers succeed; every other type
        // fails with IMAGE_DOWNLOAD_FAILED.
        return false;
    }

    @Override
    public void handleClick(MotionEvent event, String url) {
        // Counted and reported first, so the click counts even if no app can open the URL.
        reportClick(event, applyAdBean, adsBean, retAdBean);
        if (instlAdListener != null) {
            instlAdListener.onAdClicked(this);
        }
        clickEvent(getContext(), adsBean, url);
    }

    @Override
    public void handlerMsgs(Message msg) {
        if (msg.what == 0) {
            AdWebView webView = new AdWebView(getContext());
            webView.loadData(adsBean.getHtmlContent(), "text/html; charset=UTF-8", null);
            webView.setAdInfo(getContext(), adsBean);
            webView.setWebViewClient(new UrlWebViewClient(handler, this));
            // Drops any earlier ad's WebView, so the banner shows one ad at a time.
            removeAllViews();
            addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            if (instlAdListener != null) {
                instlAdListener.onReceivedAd(this);
            }
        } else if (instlAdListener != null) {
            // String.valueOf turns a null reason, such as from an exception without a message,
            // into "null".
            instlAdListener.onConnectFailed(this, String.valueOf(msg.obj));
        }
    }

    /** The banner's handler on the UI thread. */
    static final class ViewHandler extends Handler {
        /**
         * Bound to the main looper whatever thread builds the banner, and handed to each
         * UrlWebViewClient.
         */
        ViewHandler() {
            super(Looper.getMainLooper());
        }
    }
}
