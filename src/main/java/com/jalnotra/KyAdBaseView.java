/*
 * Shared base of the banner and the interstitial. A subclass queues a RequestTask on the single
 * background executor; it posts the query, or parses a given answer, fills adsBean and retAdBean,
 * lets createBitmap fetch the image, and sends message 0 or 1 to uiHandler so handlerMsgs runs on
 * the main looper. Impression and click reports share that executor, so requests and reports run
 * one at a time in queue order. serverUrl is static and shared by every ad; initCacheView lets a
 * saved answer be reused while its image file is still on disk.
 */
package com.jalnotra;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.widget.RelativeLayout;

import com.jalnotra.bean.AdsBean;
import com.jalnotra.bean.ApplyAdBean;
import com.jalnotra.bean.RetAdBean;
import com.jalnotra.interfaces.InstlAdCallback;
import com.jalnotra.interfaces.OnAdListener;
import com.jalnotra.util.AdUtil;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the ad views: requests an ad from the ad server off the UI thread, hands the result to
 * handlerMsgs on the UI thread (what 0: the ad is ready; what 1: it failed, the reason in obj),
 * and reports impressions and clicks.
 */
public abstract class KyAdBaseView extends RelativeLayout {
    /** The ad server's address, ending in "/". The app sets it before it creates an ad. */
    public static String serverUrl;

    /**
     * One thread for every ad: requests and reports run strictly in the order queued, so a slow
     * request delays every report behind it.
     */
    protected static final ExecutorService reqScheduler = Executors.newSingleThreadExecutor();

    /**
     * Written by RequestTask on the executor thread and read on the UI thread after its message is
     * handled.
     */
    public AdsBean adsBean;
    public RetAdBean retAdBean;
    public OnAdListener instlAdListener;
    public InstlAdCallback onAdInstlListener;
    /** 4 for the interstitial; any other size is the banner's. */
    protected int adSize;
    protected int adWidth;
    protected int adHeight;
    protected String userAgent;
    /**
     * Bound to the main looper whatever thread builds the view, so RequestTask can send from the
     * executor while handlerMsgs always runs on the UI thread. Returning true marks the message
     * handled.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            handlerMsgs(msg);
            return true;
        }
    });

    public KyAdBaseView(Context context) {
        super(context);
        this.userAgent = WebSettings.getDefaultUserAgent(context);
    }

    protected String getConfigUrl(int adType) {
        // Gives serverUrl + "ad?type=1" for type 1. Without the trailing slash the path runs into
        // the last segment, and a null serverUrl makes the string start with "null".
        return serverUrl + "ad?type=" + adType;
    }

    protected void calcAdSize() {
        // Only size 4 gets 600x500; BannerAd passes 1 and so gets 320x50.
        if (adSize == 4) {
            adWidth = 600;
            adHeight = 500;
        } else {
            adWidth = 320;
            adHeight = 50;
        }
    }

    /** MD5 of the request's values that are set before the token. */
    public static String makeBIDMd5Token(ApplyAdBean bean) {
        // Joins the values in this fixed order with no separator; a null value enters as the text
        // "null".
        return AdUtil.md5(bean.getAppId() + bean.getPackageName() + bean.getDeviceId()
                + bean.getRequestTime() + bean.getAdSize());
    }

    /** POSTs the form to the URL off the UI thread and returns the answer's body. */
    private static String post(String url, String form) throws IOException {
        // Blocks until the server answers, so it is only called from executor tasks.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        OutputStream out = conn.getOutputStream();
        out.write(form.getBytes("UTF-8"));
        out.close();
        // Any status other than 200 becomes an IOException such as "HTTP 500", which RequestTask
        // turns into the failure reason.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + conn.getResponseCode());
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        AdUtil.copy(conn.getInputStream(), body);
        return body.toString("UTF-8");
    }

    private static void report(final String path, final String form) {
        // The report is queued behind any pending request and a failure is only printed, so
        // callers never learn whether the server recorded it.
        reqScheduler.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    post(serverUrl + path, form);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void reportImpression(AdsBean ad, RetAdBean ret, ApplyAdBean apply) {
        // For app example-app and ad 7 the body is aid=example-app&adid=7, posted to serverUrl +
        // "impression".
        report("impression", "aid=" + apply.getAppId() + "&adid=" + ad.getAdId());
    }

    /** The click counts toward the ad's click limit at once; the server hears of it off the UI thread. */
    public static void reportClick(MotionEvent event, ApplyAdBean apply, AdsBean ad, RetAdBean ret) {
        // Counted before the report is queued, so checkClickLimit sees the click at once even if
        // the post later fails. merge starts an ad never clicked at 1.
        AdUtil.CLICK_COUNTS.merge(String.valueOf(ad.getAdId()), 1, Integer::sum);
        // Coordinates are truncated to int and added only when there is a touch event; a click
        // confirmed in the dialog carries none.
        report("click", "aid=" + apply.getAppId() + "&adid=" + ad.getAdId()
                + (event == null ? "" : "&x=" + (int) event.getX() + "&y=" + (int) event.getY()));
    }

    /** Opens the URL, or the ad's click URL when it is null. */
    protected void clickEvent(Context ctx, AdsBean ad, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url == null ? ad.getClickUrl() : url));
        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start the viewer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    /** Asks the user before the click is handled. */
    public void createConfirmDialog(Context ctx, AdsBean ad, final String url) {
        new AlertDialog.Builder(ctx)
                .setMessage("Open this ad?")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK passes no touch event, so the reported click has no x and y; Cancel
                        // only dismisses.
                        handleClick(null, url);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Parses a server answer into retAdBean and adsBean; false when it holds no ad. */
    private boolean parseAnswer(JSONObject json) {
        JSONObject ad = json.optJSONObject("ad");
        if (ad == null) {
            // An answer with no "ad" object leaves adsBean and retAdBean as they were, so a failed
            // request keeps the previous ad.
            return false;
        }
        retAdBean = new RetAdBean(json);
        adsBean = new AdsBean(ad);
        return true;
    }

    private SharedPreferences instlInfo() {
        // Private preferences shared by every ad in the app: RequestTask writes type-1 answers
        // here and initCacheView reads them back.
        return getContext().getSharedPreferences("sp_instl_info", Context.MODE_PRIVATE);
    }

    /**
     * True when the cached answer holds an ad whose image is already local; adsBean and
     * retAdBean then hold it.
     */
    protected boolean initCacheView(int type) {
        try {
            // Only one answer is kept; each later type-1 answer replaces it.
            String json = instlInfo().getString("sp_cacheData", null);
            if (json == null) {
                return false;
            }
            JSONObject answer = new JSONObject(json);
            AdsBean ad = new AdsBean(answer.getJSONObject("ad"));
            // Type 2 uses its icons, every other type its images. A missing adType makes
            // intValue() throw, and the catch turns that into false.
            String urls = ad.getAdType().intValue() == 2 ? ad.getIconUrls() : ad.getImageUrls();
            if (TextUtils.isEmpty(urls)) {
                return false;
            }
            String path = getContext().getSharedPreferences("sp_bitmap_local", Context.MODE_PRIVATE)
                    .getString(urls.split(",")[0], null);
            // parseAnswer comes last, so the fields are replaced only once the file check has
            // passed.
            if (path == null || !new File(path).exists() || !parseAnswer(answer)) {
                return false;
            }
            // The subclass has the final say and may still fail with the file present.
            return createBitmap(adsBean);
        } catch (Exception e) {
            // Malformed JSON or a missing "ad" object means no usable cache rather than an error.
            return false;
        }
    }

    /**
     * Asks the ad server (content is the query string, url where to send it), or with no url
     * takes content as the answer. Type 1 keeps the answer for the interstitial's 5-second reuse.
     */
    public class RequestTask implements Runnable {
        private final String content;
        private final String url;
        private final int type;

        public RequestTask(String content, String url, int type) {
            this.content = content;
            this.url = url;
            this.type = type;
        }

        public RequestTask(String json, int type) {
            this(json, null, type);
        }

        @Override
        public void run() {
            Message msg = Message.obtain();
            // Starts as failure; only the success path switches it to 0, so every exception still
            // sends a message.
            msg.what = 1;
            try {
                String answer = content;
                if (url != null) {
                    if (!AdUtil.isNetworkAvailable(getContext())) {
                        // Fails with reason NETWORK_UNAVAILABLE before any connection is tried.
                        throw new IOException("NETWORK_UNAVAILABLE");
                    }
                    answer = post(url, content);
                }
                JSONObject json = new JSONObject(answer);
                if (!parseAnswer(json)) {
                    // The server's "msg" text becomes the reason; optString gives "" when it is
                    // absent.
                    msg.obj = json.optString("msg");
                } else {
                    if (type == 1) {
                        // Saved before the image step, so the cache holds this answer even if the
                        // download fails; initCacheView still refuses it until a local image
                        // exists.
                        instlInfo().edit().putString("sp_cacheData", answer).apply();
                    }
                    // createBitmap runs first for every ad, type 4 included; HTML ads (type 4)
                    // then succeed even without an image. A missing adType throws here, and the
                    // exception's message becomes the reason.
                    if (createBitmap(adsBean) || adsBean.getAdType().intValue() == 4) {
                        msg.what = 0;
                    } else {
                        msg.obj = "IMAGE_DOWNLOAD_FAILED";
                    }
                }
            } catch (Exception e) {
                // For example, a non-200 answer gives "HTTP 404", and broken JSON gives the
                // parser's message.
                msg.obj = e.getMessage();
            }
            // Exactly one message goes out per run, success or failure.
            uiHandler.sendMessage(msg);
        }
    }

    public abstract boolean createBitmap(Object adsBean);

    public abstract void handleClick(MotionEvent event, String url);

    public abstract void handlerMsgs(Message msg);
}
