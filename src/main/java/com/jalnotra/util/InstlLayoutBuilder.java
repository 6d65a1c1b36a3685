/*
 * Lays out an interstitial in two steps. calcLayoutParams shrinks the ad's size to fit the screen
 * and returns it as a map, and buildLayout uses that map to create a RelativeLayout with the ad
 * centred and an optional close button over it. The getters then hand the built views to the
 * caller. Each getter returns null until buildLayout has run, and the views for other ad types, or
 * a close button that was not asked for, stay unset.
 */
package com.jalnotra.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.jalnotra.bean.AdsBean;
import com.jalnotra.bean.ApplyAdBean;

import java.util.HashMap;

/**
 * Builds the interstitial's views: the ad (20001 the image's web view, 20005 the HTML layout
 * with its AdWebView, 20006 the icon's layout) in the middle of the root, and the close button
 * (20002) at its top right.
 */
public class InstlLayoutBuilder {
    private final Context context;
    private final ApplyAdBean applyAdBean;
    private RelativeLayout rootLayout;
    private LinearLayout htmlLayout;
    private AdWebView adWebView;
    private WebView webView;
    private ImageView closeButton;

    public InstlLayoutBuilder(Context context, ApplyAdBean applyAdBean, AdsBean adsBean) {
        this.context = context;
        this.applyAdBean = applyAdBean;
    }

    /**
     * The ad's size scaled down to fit the screen, keeping its shape, as "width" and "height".
     * An unknown size (0 or less) is the requested ad size.
     */
    public HashMap<String, Integer> calcLayoutParams(Integer width, Integer height) {
        // If either side is unknown both sides are replaced, so a known width is never paired with
        // the requested height. A null Integer fails on unboxing.
        if (width.intValue() <= 0 || height.intValue() <= 0) {
            width = applyAdBean.getAdWidth();
            height = applyAdBean.getAdHeight();
        }
        int[] screen = AdUtil.getScreenSize(context, false);
        // The scale never exceeds 1, so ads are only shrunk. A 600x500 ad on a 480x800 screen
        // gives min(0.8, 1.6) = 0.8 and so 480x400. A 300x250 ad gives min(1.6, 3.2), which is
        // capped at 1, so it stays 300x250.
        float scale = Math.min(1f, Math.min((float) screen[0] / width, (float) screen[1] / height));
        HashMap<String, Integer> map = new HashMap<String, Integer>();
        map.put("width", Math.round(width * scale));
        map.put("height", Math.round(height * scale));
        return map;
    }

    /** Full screen, the ad fills the root; else it takes the map's size. */
    public void buildLayout(HashMap<String, Integer> map, String bitmapPath, boolean fullScreen,
                            boolean withCloseButton, int adType) {
        rootLayout = new RelativeLayout(context);
        View content;
        // Type 4 (HTML) and type 2 (icon) share a LinearLayout wrapper, which getHtmlLayout
        // returns for both; any other type becomes a plain WebView.
        if (adType == 4 || adType == 2) {
            htmlLayout = new LinearLayout(context);
            htmlLayout.setId(adType == 4 ? 20005 : 20006);
            View inner;
            if (adType == 4) {
                // The chained assignment also stores the AdWebView in webView, so getWebView works
                // for HTML ads too.
                inner = webView = adWebView = new AdWebView(context);
            } else {
                ImageView icon = new ImageView(context);
                // decodeFile gives null for a path it cannot decode, which leaves the icon empty.
                icon.setImageBitmap(BitmapFactory.decodeFile(bitmapPath));
                inner = icon;
            }
            htmlLayout.addView(inner, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            content = htmlLayout;
        } else {
            content = webView = new WebView(context);
            webView.setId(20001);
        }
        // The map is read only when the ad is not full screen, so a full-screen build may pass
        // null.
        RelativeLayout.LayoutParams params = fullScreen
                ? new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
                : new RelativeLayout.LayoutParams(map.get("width"), map.get("height"));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        rootLayout.addView(content, params);
        // The button is added after the ad, so the RelativeLayout draws it above the ad.
        if (withCloseButton) {
            closeButton = new ImageView(context);
            closeButton.setId(20002);
            StateListDrawable states = new StateListDrawable();
            // StateListDrawable uses the first entry that matches. The empty state set matches
            // everything, so the pressed image must be added first or it never shows.
            states.addState(new int[]{android.R.attr.state_pressed}, image("close_pressed.png"));
            states.addState(new int[0], image("close.png"));
            closeButton.setImageDrawable(states);
            RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rootLayout.addView(closeButton, closeParams);
        }
    }

    /** A placeholder image shipped beside this class. */
    private BitmapDrawable image(String name) {
        // A relative name resolves against this class's package on the classpath.
        return new BitmapDrawable(context.getResources(),
                BitmapFactory.decodeStream(InstlLayoutBuilder.class.getResourceAsStream(name)));
    }

    public RelativeLayout getRootLayout() {
        return rootLayout;
    }

    /** The HTML ad's layout, or the icon ad's. */
    public LinearLayout getHtmlLayout() {
        return htmlLayout;
    }

    public AdWebView getAdWebView() {
        return adWebView;
    }

    /** The ad's web view: the image ad's, or the HTML ad's AdWebView. */
    public WebView getWebView() {
        return webView;
    }

    /**
     * Null when buildLayout ran without a close button.
     */
    public ImageView getCloseButton() {
        return closeButton;
    }
}
