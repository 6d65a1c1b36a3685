/*
 * Robolectric tests that run InterstitialAd and BannerAd against a local StubAdServer fed from
 * ads.json. They check the request sent, the views built, the dialog showing and closing, clicks,
 * and what the server recorded. Each test points the static KyAdBaseView.serverUrl at a fresh stub
 * and clears the static click counts. Responses reach the listeners only when the main looper is
 * idled, which await does while it polls. One listener object implements both callback interfaces
 * and writes each callback to events as a string, so tests can compare the exact order of
 * callbacks.
 */
package com.jalnotra.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.jalnotra.KyAdBaseView;
import com.jalnotra.interfaces.InstlAdCallback;
import com.jalnotra.interfaces.OnAdListener;
import com.jalnotra.util.AdUtil;
import com.jalnotra.util.AdWebView;

import adserver.StubAdServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AdTest {
    private StubAdServer server;
    private Activity activity;
    /**
     * Iteration works on a snapshot, so contains and toString in the test never clash with
     * callbacks adding entries.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * One type for both interfaces lets the same object serve as instlAdListener and as
     * onAdInstlListener.
     */
    private interface BothListeners extends OnAdListener, InstlAdCallback {
    }

    private final BothListeners listener = new BothListeners() {
        public void onAdClicked(KyAdBaseView adView) {
            events.add("clicked");
        }

        // Left empty, so it never appears in the expected event lists.
        public void onAdClosedByUser(KyAdBaseView adView) {
        }

        public void onAdClose(KyAdBaseView adView) {
            events.add("close");
        }

        public void onConnectFailed(KyAdBaseView adView, String reason) {
            events.add("failed " + reason);
        }

        public void onReceivedAd(KyAdBaseView adView) {
            events.add("received");
        }

        public void onDisplayed(KyAdBaseView adView) {
            events.add("displayed");
        }

        public void onAdNotifyCustomCallback(ViewGroup adView, int userId, int gravity) {
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new StubAdServer(new File("src/test/resources/ads/ads.json"));
        KyAdBaseView.serverUrl = server.url();
        // The counts are static and outlive a test, so each test starts with no clicks counted
        // against an ad's limit.
        AdUtil.CLICK_COUNTS.clear();
        // setup() takes the activity through create, start and resume, so dialogs can be shown on
        // it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 10 seconds and idles the main looper each round, so
        // callbacks posted to it are delivered. The condition is checked first, so one that is
        // already true returns at once.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private InterstitialAd receive(String appKey) throws InterruptedException {
        // The listener is set after the constructor. This is still in time because no callback is
        // delivered before await idles the looper.
        InterstitialAd ad = new InterstitialAd(activity, appKey, 997, false);
        ad.instlAdListener = listener;
        await(() -> events.contains("received"));
        return ad;
    }

    private InterstitialAd show(String appKey) throws InterruptedException {
        InterstitialAd ad = receive(appKey);
        assertTrue(ad.showDialog(activity));
        // Runs the work the dialog posted, so the dialog is on screen before the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
        return ad;
    }

    private static MotionEvent tap() {
        // An ACTION_UP at x 10, y 20 with no down event; the x of 10 turns up in the click the
        // server records.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 20, 0);
    }

    private String openedUrl() {
        // Takes the next recorded started intent off the queue, or null if there is none, so
        // calling it when nothing was opened fails.
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void requestReceivesTheAdWithTheMendedValues() throws Exception {
        InterstitialAd ad = receive("image");
        assertEquals("image1", ad.getAdsBean().getAdId());
        assertNotNull(ad.getAdView());
        Map<String, String> request = server.requests.get(0);
        assertEquals("image", request.get("aid"));
        assertEquals(activity.getPackageName(), request.get("bi"));
        assertEquals("1", request.get("sy"));
        assertEquals(Build.MODEL, request.get("db"));
        assertEquals(KyAdBaseView.makeBIDMd5Token(ad.applyAdBean), request.get("to"));
        // 32 characters, the length of an MD5 digest in hex.
        assertEquals(32, request.get("to").length());
        assertTrue(request.get("re").matches("\\d+x\\d+"));
        assertTrue(Long.parseLong(request.get("ti")) > 0);
        assertEquals(AdUtil.getBuildSerial(), request.get("du"));
        assertEquals("0", request.get("html5"));
        assertEquals("null", request.get("ac"));
    }

    @Test
    public void failuresReachOnConnectFailedWithTheirReason() throws Exception {
        new InterstitialAd(activity, "nobody", 997, false).instlAdListener = listener;
        await(() -> !events.isEmpty());
        assertEquals("[failed NO_AD_FOR_APP nobody]", events.toString());

        events.clear();
        // The stub answers 404 to any path it does not know, so moving the ad request off /ad
        // gives an HTTP failure.
        KyAdBaseView.serverUrl = server.url() + "missing/";
        new InterstitialAd(activity, "image", 997, false).instlAdListener = listener;
        await(() -> !events.isEmpty());
        assertEquals("[failed HTTP 404]", events.toString());
    }

    @Test
    public void onAdInstlListenerHearsTheAdFromArrivalToCloseAndFailures() throws Exception {
        InterstitialAd ad = new InterstitialAd(activity, "html", 997, false);
        ad.onAdInstlListener = listener;
        await(() -> events.contains("received"));
        assertTrue(ad.showDialog(activity));
        shadowOf(Looper.getMainLooper()).idle();
        // A tap on the AdWebView and triggerClick each give one clicked event. The close button
        // then gives close and clears onAdInstlListener.
        ad.adBuilder.getAdWebView().onTouchEvent(tap());
        ad.triggerClick();
        ad.adBuilder.getCloseButton().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[received, displayed, clicked, clicked, close]", events.toString());
        assertNull(ad.onAdInstlListener);

        // Clears the saved state, so the next ad asks the server again instead of using a recent
        // answer.
        activity.getSharedPreferences("sp_instl_info", Context.MODE_PRIVATE).edit().clear().commit();
        events.clear();
        new InterstitialAd(activity, "nobody", 997, false).onAdInstlListener = listener;
        await(() -> !events.isEmpty());
        assertEquals("[failed NO_AD_FOR_APP nobody]", events.toString());
    }

    @Test
    public void secondAdWithinFiveSecondsReusesTheCachedAnswer() throws Exception {
        receive("image");
        events.clear();
        InterstitialAd second = new InterstitialAd(activity, "image", 997, false);
        assertNotNull("initCacheView(1) shows the cached ad at once", second.getAdView());
        second.instlAdListener = listener;
        await(() -> events.contains("received"));
        // Only the first ad reached the server; the second was answered from the cache.
        assertEquals(1, server.requests.size());
    }

    @Test
    public void imageAdShowsInTheDialogAndCloses() throws Exception {
        InterstitialAd ad = show("image");
        assertTrue(ad.dialog.isShowing());
        String page = shadowOf(ad.adBuilder.getWebView()).getLastLoadDataWithBaseURL().data;
        // The img src is AdUtil.md5 of the image's address, not the address itself.
        assertTrue(page, page.contains("<img src=\"" + AdUtil.md5(server.url() + "files/ad.png") + "\""));
        // Portrait is requested while the dialog shows and is set back to unspecified after it
        // closes.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        await(() -> server.impressions.size() == 1);
        assertEquals("image1", server.impressions.get(0).get("adid"));

        ad.adBuilder.getCloseButton().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ad.dialog.isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
        assertTrue(events.contains("close"));
        assertFalse("showDialog again while showing closes it", show("image").showDialog(activity));
    }

    @Test
    public void htmlAndIconAdsAreBuilt() throws Exception {
        InterstitialAd html = receive("html");
        assertEquals(html.getAdsBean().getHtmlContent(),
                shadowOf(html.adBuilder.getAdWebView()).getLastLoadData().data);
        assertEquals(20005, html.adBuilder.getHtmlLayout().getId());

        activity.getSharedPreferences("sp_instl_info", Context.MODE_PRIVATE).edit().clear().commit();
        events.clear();
        InterstitialAd icon = receive("icon");
        assertEquals(20006, icon.adBuilder.getHtmlLayout().getId());
        assertNotNull(((ImageView) icon.adBuilder.getHtmlLayout().getChildAt(0)).getDrawable());
    }

    @Test
    public void tapOnTheImageAdReportsOpensAndClosesOnceWithinItsLimit() throws Exception {
        InterstitialAd ad = show("image");
        WebView image = ad.adBuilder.getWebView();
        // Image ads take taps through an OnTouchListener on their WebView, not through AdWebView.
        // One tap opens the landing page, fires clicked and closes the dialog.
        shadowOf(image).getOnTouchListener().onTouch(image, tap());
        assertEquals(server.url() + "landing/image", openedUrl());
        assertTrue(events.contains("clicked"));
        assertFalse(ad.dialog.isShowing());
        await(() -> server.clicks.size() == 1);
        assertEquals("10", server.clicks.get(0).get("x"));

        // With a click limit of 1, the second tap opens nothing and the count stays at 1.
        shadowOf(image).getOnTouchListener().onTouch(image, tap());
        assertNull("past the limit of 1", shadowOf(activity.getApplication()).getNextStartedActivity());
        assertEquals(1, AdUtil.CLICK_COUNTS.get("image1").intValue());
    }

    @Test
    public void clickConfirmOpensOnlyOnYes() throws Exception {
        InterstitialAd ad = show("confirm");
        WebView image = ad.adBuilder.getWebView();
        shadowOf(image).getOnTouchListener().onTouch(image, tap());
        // The confirm ad opens nothing on the tap itself, only once the positive button of its
        // AlertDialog is pressed.
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(server.url() + "landing/confirm", openedUrl());
        await(() -> server.clicks.size() == 1);
    }

    @Test
    public void htmlAdClicksThroughLinksTheWebViewAndTriggerClick() throws Exception {
        InterstitialAd ad = receive("html");
        AdWebView webView = ad.adBuilder.getAdWebView();
        WebViewClient links = shadowOf(webView).getWebViewClient();
        // Returning true means the view does not load the link itself. Everything after url= is
        // percent-encoded before opening, so b=1&c=2 stays inside the one parameter.
        assertTrue(links.shouldOverrideUrlLoading(webView, "http://shop/go?url=http://shop/a?b=1&c=2"));
        assertEquals("http://shop/go?url=http%3A%2F%2Fshop%2Fa%3Fb%3D1%26c%3D2", openedUrl());

        webView.onTouchEvent(tap());
        ad.triggerClick();
        assertEquals(server.url() + "landing/html", openedUrl());
        // Three clicks reach the server: the link, the tap and triggerClick.
        await(() -> server.clicks.size() == 3);
        assertEquals("[received, clicked, clicked, clicked]", events.toString());
    }

    @Test
    public void bannerShowsItsAdAndOpensLinksThroughUrlWebViewClient() throws Exception {
        BannerAd banner = new BannerAd(activity, "html");
        banner.instlAdListener = listener;
        await(() -> events.contains("received"));
        // A banner asks for a 320x50 ad in the as field.
        assertEquals("320x50", server.requests.get(0).get("as"));
        // The banner's first child is its AdWebView, which loads the ad's HTML directly.
        AdWebView webView = (AdWebView) banner.getChildAt(0);
        assertEquals(banner.adsBean.getHtmlContent(), shadowOf(webView).getLastLoadData().data);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://shop/b"));
        assertEquals("http://shop/b", openedUrl());
        await(() -> server.clicks.size() == 1);
    }
}
