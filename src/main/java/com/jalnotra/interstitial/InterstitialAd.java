/*
 * Loads, builds and shows an interstitial ad in a dialog, and routes its clicks and load results
 * to two listeners. The constructor fills an ApplyAdBean with app and device data and queues a
 * request, or replays cached data. handlerMsgs acts on message 0 by showing the ad and on message
 * 1 by reporting failure. showAd builds the layout with InstlLayoutBuilder and attaches touch, web
 * view client and click handlers, reading the image file that createBitmap stored in bitmapPath.
 * showDialog puts the built layout in a dialog whose show and cancel listeners report the
 * impression, lock and restore orientation, and tear down the web view.
 */
package com.jalnotra.interstitial;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalnotra.KyAdBaseView;
import com.jalnotra.bean.AdsBean;
import com.jalnotra.bean.ApplyAdBean;
import com.jalnotra.interfaces.InstlAdCallback;
import com.jalnotra.interfaces.OnAdListener;
import com.jalnotra.util.AdUtil;
import com.jalnotra.util.AdWebView;
import com.jalnotra.util.InstlLayoutBuilder;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;

public class InterstitialAd extends KyAdBaseView implements OnAdListener {

    /**
     * Root layout from the last showAd. getAdView returns it and showDialog sets it as the dialog
     * content, so showAd must have built it first.
     */
    private RelativeLayout adLayout;
    /**
     * Local path of the ad image, set by createBitmap from the cache or a download; showAd reads
     * the image size and folder from it.
     */
    private String bitmapPath;
    /**
     * Request data built once in the constructor and reused for click and impression reports.
     */
    ApplyAdBean applyAdBean;
    InstlLayoutBuilder adBuilder;
    private boolean fullScreen;
    /**
     * A dialog that is showing makes showAd do nothing and makes showDialog cancel it instead of
     * opening another.
     */
    Dialog dialog;
    /**
     * Written by DialogShowListener and restored by DialogCancelListener; -1 until the dialog is
     * first shown.
     */
    int originalOrientation;
    private String key;
    /**
     * Ad shown now; checkClick, triggerClick and reportImpression read it.
     */
    AdsBean currentAdBean;

    public InterstitialAd(Context ctx, String appKey, int adType,
                          boolean isFullScreen) {
        this(ctx, appKey, adType, 1, isFullScreen);

    }

    private InterstitialAd(Context ctx, String appKey, int adType, int type,
                           boolean isFullScreen) {
        super(ctx);
        this.applyAdBean = null;
        this.bitmapPath = null;
        this.key = null;
        this.adLayout = null;
        this.dialog = null;
        this.originalOrientation = -1;
        this.fullScreen = true;
        this.currentAdBean = null;
        this.adBuilder = null;
        // adSize is set before calcAdSize runs, and adWidth and adHeight are read only after it.
        adSize = 4;
        this.key = appKey;
        fullScreen = isFullScreen;
        calcAdSize();

        String jsonCache = null;
        SharedPreferences sp = ctx.getSharedPreferences("sp_instl_info", Context.MODE_PRIVATE);
        // The stamp is in seconds and is 0 when never stored, which is always stale. Example: with
        // a stamp of 100, a call at 103 gives 3 < 5 and reads the cache; a call at 105 rewrites
        // the stamp to 105. Reuse does not extend the window.
        long lastTime = sp.getLong("sp_cacheTime", 0);
        // reuse the cached request for 5 seconds
        if (System.currentTimeMillis() / 1000 - lastTime < 5L) {
            // May still be null or empty if nothing was cached; the empty check below then sends a
            // fresh request.
            jsonCache = sp.getString("sp_cacheData", null);
        } else {
            AdWebView.ClickCallback.saveValue(sp, "sp_cacheTime",
                    (System.currentTimeMillis() / 1000));
        }

        String requestUrl = getConfigUrl(adType);
        int[] screenSize = AdUtil.getScreenSize(ctx, false);
        long requestTime = System.currentTimeMillis() / 1000;

        String[] location = AdUtil.getLocation(ctx);
        applyAdBean = new ApplyAdBean();
        applyAdBean.setAppId(key);
        applyAdBean.setOsType(1);
        applyAdBean.setSdkType(1);
        applyAdBean.setRequestMode(0);
        applyAdBean.setTestMode(0);
        applyAdBean.setSdkVersion(AdUtil.SDK_VERSION);
        applyAdBean.setAppName(AdUtil.getAppName(ctx));
        applyAdBean.setPackageName(ctx.getPackageName());
        applyAdBean.setAppVersion(AdUtil.getAppVersion(ctx));
        applyAdBean.setDeviceId(AdUtil.getDeviceId(ctx));
        applyAdBean.setRequestTime(String.valueOf(requestTime));

        // Types 997, 998 and 996 map to instl types 0, 1 and 2; any other type leaves it unset.
        if (adType == 997) {
            applyAdBean.setInstlType(0);
        } else if (adType == 998) {
            applyAdBean.setInstlType(1);
        } else if (adType == 996) {
            applyAdBean.setInstlType(2);
        }
        applyAdBean.setOsVersion(AdUtil.getOsVersion());
        applyAdBean.setDeviceModel(AdUtil.getDeviceModel());
        applyAdBean.setSource(27);
        applyAdBean.setNetworkType(AdUtil.getNetType(ctx));
        applyAdBean.setOperator(AdUtil.getOperator(ctx));
        // location[0] is latitude and location[1] is longitude. With no location, both are sent as
        // empty strings.
        if (location != null) {
            applyAdBean.setLatitude(URLEncoder.encode(location[0]));
            applyAdBean.setLongitude(URLEncoder.encode(location[1]));
        } else {
            applyAdBean.setLatitude("");
            applyAdBean.setLongitude("");
        }
        applyAdBean.setDeviceType(0);
        applyAdBean.setAdWidth(adWidth);
        applyAdBean.setAdHeight(adHeight);
        applyAdBean.setAdSize(adWidth + "x" + adHeight);
        // The token is made from the bean as filled so far, so it cannot see values set after this
        // line, such as screen size and user agent.
        applyAdBean.setMd5Token(KyAdBaseView
                .makeBIDMd5Token(applyAdBean));

        applyAdBean.setScreenSize(screenSize[0] + "x" + screenSize[1]);
        applyAdBean.setAdvertisingId(AdUtil.getAdvertisingId(ctx));
        applyAdBean.setUserAgent(userAgent);
        // A null SIM serial is sent as an empty string.
        applyAdBean.setSimSerial(AdUtil
                .getSimSerial(ctx) == null ? "" : AdUtil
                .getSimSerial(ctx));
        applyAdBean.setDensity(AdUtil.getDensity(ctx));
        SharedPreferences sp_dev = ctx
                .getSharedPreferences("sp_dev_info", Context.MODE_PRIVATE);
        applyAdBean.setHtml5Support(sp_dev.getInt("html5", 0));
        applyAdBean.setBuildSerial(AdUtil.getBuildSerial());
        // With no cached data, the fields are joined into a query string for the config URL. Apart
        // from latitude and longitude, values go in as they are. Otherwise the cached data goes to
        // the two-argument RequestTask.
        if (TextUtils.isEmpty(jsonCache)) {
            reqScheduler
                    .execute(new KyAdBaseView.RequestTask("bi=" + applyAdBean.getPackageName()
                            + "&an=" + applyAdBean.getAppName()
                            + "&aid=" + applyAdBean.getAppId()
                            + "&sv=" + applyAdBean.getSdkVersion()
                            + "&cv=" + applyAdBean.getAppVersion()
                            + "&sy=" + applyAdBean.getOsType()
                            + "&st=" + applyAdBean.getSdkType()
                            + "&as=" + applyAdBean.getAdSize()
                            + "&ac=" + applyAdBean.getAdCount()
                            + "&tm=" + applyAdBean.getTestMode()
                            + "&se=" + applyAdBean.getOperator()
                            + "&ti=" + applyAdBean.getRequestTime()
                            + "&ud=" + applyAdBean.getDeviceId()
                            + "&to=" + applyAdBean.getMd5Token()
                            + "&ro=" + applyAdBean.getOrientation()
                            + "&re=" + applyAdBean.getScreenSize()
                            + "&dt=" + applyAdBean.getDeviceType()
                            + "&db=" + applyAdBean.getDeviceModel()
                            + "&lat=" + applyAdBean.getLatitude()
                            + "&lon=" + applyAdBean.getLongitude()
                            + "&nt=" + applyAdBean.getNetworkType()
                            + "&src=" + applyAdBean.getSource()
                            + "&du=" + applyAdBean.getBuildSerial()
                            + "&gd=" + applyAdBean.getGeoData()
                            + "&ua=" + applyAdBean.getUserAgent()
                            + "&andid=" + applyAdBean.getAdvertisingId()
                            + "&html5=" + applyAdBean.getHtml5Support()
                            + "&deny=" + applyAdBean.getDenyFlag()
                            + "&ov=" + applyAdBean.getOsVersion(),
                            requestUrl, 1));
        } else {
            reqScheduler.execute(new KyAdBaseView.RequestTask(
                    jsonCache, 1));
        }
        // If initCacheView(1) returns true, an AdsBean made from adsBean is shown at once, before
        // the request returns.
        if (this.initCacheView(1)) {
            currentAdBean = AdsBean
                    .from(adsBean);
            showAd(currentAdBean);
        }
    }

    /**
     * Null until showAd builds a layout, and again after clearAdView.
     */
    public final View getAdView() {
        return this.adLayout;
    }

    public final AdsBean getAdsBean() {
        return adsBean;
    }

    /**
     * Any exception is swallowed, including the one thrown when no ad is current.
     */
    public final void triggerClick() {
        try {
            // checkClick only reports when its checks pass, but clickEvent below runs either way.
            checkClick(null);
            clickEvent(getContext(),
                    currentAdBean,
                    currentAdBean.getClickUrl());
        } catch (Exception e) {
        }
    }

    /**
     * Only drops the layout reference; the parent view is not touched.
     */
    public final void clearAdView(View parent) {
        this.adLayout = null;
    }

    public final void showAd(AdsBean adBean) {
        try {
            // While the dialog shows, nothing happens, so the visible ad is not replaced.
            if (this.dialog == null || !this.dialog.isShowing()) {

                currentAdBean = adBean;
                this.adBuilder = new InstlLayoutBuilder(this.getContext(), this.applyAdBean,
                        adBean);
                // 600 by 500 stays the size for an HTML ad with no content; an HTML ad with
                // content uses its own size, and image ads use the image file's size.
                Integer width = 600;
                Integer height = 500;

                if (adBean.getAdType() == 4) {

                    if (adBean.getHtmlContent() != null
                            && adBean.getHtmlContent().length() > 0) {
                        height = adBean.getHtmlHeight();
                        width = adBean.getHtmlWidth();
                    }
                } else {
                    // A bounds-only decode reads the image's width and height without loading
                    // pixels.
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(bitmapPath, opts);
                    height = opts.outHeight;
                    width = opts.outWidth;
                }
                // The builder turns the content size into layout values, which buildLayout then
                // uses with the image path and full-screen flag.
                HashMap<String, Integer> map = this.adBuilder.calcLayoutParams(width,
                        height);
                this.adBuilder.buildLayout(map, bitmapPath, fullScreen, true, adBean.getAdType());

                this.adLayout = this.adBuilder.getRootLayout();
                AdWebView webView = this.adBuilder
                        .getAdWebView();
                LinearLayout html5Layout = this.adBuilder.getHtmlLayout();
                ImageView closeBtn = this.adBuilder.getCloseButton();
                // Either view may be absent from the built layout, so each is checked for null.
                if (html5Layout != null) {
                    html5Layout.setOnTouchListener(new AdTouchListener(adBean));
                }
                if (closeBtn != null) {
                    closeBtn.setOnClickListener(new CloseClickListener(
                            this));
                }
                switch (adBean.getAdType()) {
                    // Type 2 attaches no content or handlers here.
                    case 2:
                        break;
                    case 4: {
                        if (adBean.getHtmlContent() != null
                                && adBean.getHtmlContent().length() > 0) {
                            // The HTML goes into the ad web view. It gets the ad info, a client
                            // that turns URL loads into clicks, and a callback that notifies
                            // listeners on click.
                            webView.loadData(adBean.getHtmlContent(),
                                    "text/html; charset=UTF-8", null);
                            webView.setAdInfo(this.getContext(), adBean);
                            webView.setWebViewClient(new ConfirmWebViewClient(this, adBean));
                            webView.setClickCallback(new AdClickHandler(
                                    this,
                                    this.getContext(), adBean,
                                    retAdBean,
                                    this.applyAdBean));
                        }
                    }
                    break;
                    case 0:
                    case 3:
                    case 5:
                    default: {
                        if (bitmapPath != null) {
                            WebView imageWebView = this.adBuilder.getWebView();
                            String fileName = bitmapPath.substring(
                                    bitmapPath.lastIndexOf("/") + 1);
                            String html4image = AdWebView.HTML_TEMPLATE
                                    .replace("image_path", fileName)
                                    .replace("bitmap_width", adWidth + "")
                                    .replace("bitmap_height", adHeight + "");
                            imageWebView.loadDataWithBaseURL(
                                    "file://"
                                            + bitmapPath.substring(0,
                                            bitmapPath.lastIndexOf("/") + 1),
                                    html4image, "text/html", "UTF-8", "");

                            imageWebView.setOnTouchListener(new AdTouchListener(
                                    adBean));
                        }
                    }
                    break;
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns true when a new dialog is shown. If one is already showing, it is cancelled and
     * false is returned, so a second call closes the ad. A null ctx falls back to the view's
     * context, which must be an Activity for the show and cancel listeners.
     */
    public final boolean showDialog(Context ctx) {
        if (ctx == null) {
            ctx = this.getContext();
        }
        try {
            if (this.dialog == null || !this.dialog.isShowing()) {

                this.dialog = new AlertDialog.Builder(ctx)
                        .create();
                // Neither back nor an outside touch cancels it; it closes through cancel() calls
                // such as those in AdTouchListener.
                this.dialog.setCancelable(false);
                this.dialog.setCanceledOnTouchOutside(false);
                this.dialog
                        .setOnCancelListener(new DialogCancelListener(this, ctx));

                this.dialog.setOnShowListener(new DialogShowListener(
                        this, ctx));
                this.dialog.show();
                // The content is set after show(), once the dialog has been created.
                this.dialog.setContentView(this.adLayout);
            } else {
                this.dialog.cancel();
                return false;
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            this.dialog.cancel();
            return false;
        }
    }

    @Override
    public boolean createBitmap(Object _adsBean) {
        try {
            AdsBean adBean = (AdsBean) _adsBean;
            switch (adBean.getAdType()) {
                case 0:
                case 1:
                case 3:
                case 4:
                case 5:
                default: {
                    if (adBean.getImageUrls() == null
                            || adBean.getImageUrls()
                            .trim().equals("")) {
                        // With no image URLs the switch ends, so the result depends on whatever
                        // bitmapPath already holds.
                        break;
                    }
                    // Only the first comma-separated entry is used; "a.png,b.png" uses a.png.
                    String[] imageUrls = adBean.getImageUrls().split(",");

                    SharedPreferences sp_bitmap = getContext().getSharedPreferences(
                            "sp_bitmap_local", Context.MODE_PRIVATE);
                    this.bitmapPath = sp_bitmap.getString(imageUrls[0], null);

                    if (this.bitmapPath != null && this.bitmapPath.length() > 0) {

                        File file = new File(this.bitmapPath);
                        if (file.exists()) {
                            return true;
                        }
                    }

                    this.bitmapPath = AdUtil.downloadFile(
                            this.getContext(),
                            adBean.getUrlPrefix() + imageUrls[0], 1);

                    if (this.bitmapPath != null) {
                        SharedPreferences.Editor bitmapEditor = sp_bitmap.edit();
                        bitmapEditor.putString(imageUrls[0], this.bitmapPath);
                        bitmapEditor.apply();
                        return true;
                    }
                }
                break;
                // Icon ads return true on every path without an exception, even with no icon URL
                // or a failed download.
                case 2:
                    if (adBean.getIconUrls() == null
                            || adBean.getIconUrls().trim().equals("")) {
                        return true;
                    }
                    String[] iconUrls = adBean.getIconUrls().split(",");
                    SharedPreferences sp_bitmap = getContext().getSharedPreferences(
                            "sp_bitmap_local", Context.MODE_PRIVATE);

                    this.bitmapPath = sp_bitmap.getString(iconUrls[0], null);
                    if (this.bitmapPath != null && this.bitmapPath.length() > 0) {
                        File file = new File(this.bitmapPath);
                        if (file.exists()) {
                            return true;
                        }
                    }

                    this.bitmapPath = AdUtil.downloadFile(
                            this.getContext(),
                            adBean.getUrlPrefix()
                                    + iconUrls[0], 1);
                    if (this.bitmapPath != null) {
                        SharedPreferences.Editor bitmapEditor = sp_bitmap.edit();
                        bitmapEditor
                                .putString(
                                        iconUrls[0],
                                        this.bitmapPath);
                        bitmapEditor.apply();
                        return true;
                    }
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached on a missing image URL, a failed download or an exception; true only if a path
        // is set.
        return this.bitmapPath != null;
    }

    @Override
    public void handleClick(MotionEvent event, String url) {
        checkClick(event);
        clickEvent(this.getContext(),
                currentAdBean,
                url);
    }

    /**
     * Reports the click and notifies both listeners only if the network is up, the click-limit
     * check passes and the ad is clickable; otherwise it does nothing.
     */
    private void checkClick(MotionEvent event) {
        if (AdUtil.isNetworkAvailable(this.getContext())
                && AdUtil.checkClickLimit(this.getContext(),
                currentAdBean.getClickLimit().intValue(),
                currentAdBean.getAdId())) {

            if (AdUtil.checkClickable(
                    currentAdBean, true)) {
                reportClick(event,
                        applyAdBean,
                        currentAdBean,
                        retAdBean);
                if (this.instlAdListener != null) {
                    this.instlAdListener.onAdClicked(this);
                }
                if (this.onAdInstlListener != null) {
                    InstlAdCallback listener = this.onAdInstlListener;
                    listener.onAdClicked(this);
                }
            }

        }
    }

    /**
     * Reports an impression for the current ad with the same beans DialogShowListener uses.
     */
    public final void reportImpression() {
        reportImpression(currentAdBean,
                retAdBean, applyAdBean);
    }

    @Override
    public void onAdClicked(KyAdBaseView adView) {
    }

    @Override
    public void onAdClosedByUser(KyAdBaseView adView) {
    }

    /**
     * Tells onAdInstlListener that the ad closed, and drops the reference.
     */
    @Override
    public void onAdClose(KyAdBaseView adView) {
        if (this.onAdInstlListener != null) {
            InstlAdCallback listener = this.onAdInstlListener;
            this.onAdInstlListener = null;
            listener.onAdClose(this);
        }
    }

    @Override
    public void onConnectFailed(KyAdBaseView adView, String exception) {
    }

    @Override
    public void onReceivedAd(KyAdBaseView adView) {
    }

    @Override
    public void onDisplayed(KyAdBaseView adView) {
    }

    @Override
    public void onAdNotifyCustomCallback(ViewGroup adView, int userId, int gravity) {
    }

    @Override
    public void handlerMsgs(Message msg) {
        // Message 0 means an ad arrived. currentAdBean is made from adsBean if unset, and its type
        // picks the branch; type 1 and unlisted types do nothing.
        switch (msg.what) {
            case 0: {
                if (currentAdBean == null) {
                    currentAdBean = AdsBean
                            .from(adsBean);
                }
                switch (currentAdBean.getAdType()) {
                    case 0:
                    case 2:
                    case 3:
                    case 4:
                    case 5:

                        // showAd also replaces currentAdBean with adsBean unless the dialog is
                        // showing.
                        this.showAd(adsBean);
                        if (this.instlAdListener != null) {
                            this.instlAdListener.onReceivedAd(this);
                        }
                        if (this.onAdInstlListener != null) {
                            InstlAdCallback listener = this.onAdInstlListener;
                            listener.onReceivedAd(this);
                        }

                        break;
                    case 1:

                        break;
                }
            }
            break;
            // Message 1 is a failure: msg.obj as text goes to both listeners, with null or empty
            // text sent as "UNKNOW_ERROR".
            case 1: {
                String errMsg = "";
                try {
                    if (msg.obj == null) {
                        msg.obj = "";
                    }
                    errMsg = String.valueOf(msg.obj);
                    if (errMsg.equals("")) {
                        errMsg = "UNKNOW_ERROR";
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The finally block notifies listeners even if turning msg.obj into text
                    // throws.
                    if (this.instlAdListener != null) {
                        this.instlAdListener.onConnectFailed(this, errMsg);
                    }
                    if (this.onAdInstlListener != null) {
                        InstlAdCallback listener = this.onAdInstlListener;
                        listener.onConnectFailed(this, errMsg);
                    }
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back returns false, so this view does not consume the key.
            case KeyEvent.KEYCODE_BACK:

                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Touch handler for the image web view and the HTML layout; it acts only on finger-up, by view
     * id.
     */
    public final class AdTouchListener implements OnTouchListener {
        private InterstitialAd owner;
        private AdsBean adsBean = null;

        public AdTouchListener(AdsBean adsBean) {
            this.owner = InterstitialAd.this;
            this.adsBean = adsBean;
        }

        @Override
        public final boolean onTouch(View v, MotionEvent event) {
            try {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                        // Id 20002 only cancels the dialog. Ids 20001, 20005 and 20006 run the
                        // click path. Both cases return false, and other ids return true.
                        switch (v.getId()) {
                            case 20002: {
                                if (this.owner.dialog != null
                                        && this.owner.dialog.isShowing()) {
                                    this.owner.dialog.cancel();
                                }
                            }
                            return false;
                            case 20001:
                            case 20005:
                            case 20006:
                                if (AdUtil.isNetworkAvailable(this.owner.getContext())
                                        && AdUtil.checkClickLimit(this.owner.getContext(),
                                        this.adsBean.getClickLimit().intValue(), this.adsBean.getAdId())) {


                                    if (AdUtil.checkClickable(this
                                            .adsBean, true)) {
                                        // With click confirm 1, the owner opens its confirm dialog
                                        // with no URL; otherwise handleClick reports the click and
                                        // opens it directly.
                                        if (this.owner.retAdBean.getClickConfirm() == 1) {
                                            this.owner.createConfirmDialog(
                                                    this.owner.getContext(),
                                                    this.adsBean, null);
                                        } else {
                                            this.owner.handleClick(event, null);
                                        }
                                    }
                                }
                                // The dialog is cancelled after any finger-up on these views,
                                // whether or not a click was counted.
                                if (this.owner.dialog != null
                                        && this.owner.dialog.isShowing()) {
                                    this.owner.dialog.cancel();
                                }
                                return false;
                        }
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Down, move and other events return true, so the view goes on getting the gesture up
            // to finger-up.
            return true;
        }
    }

}
