/*
 * Holds one ad from the "ad" object of a server answer; KyAdBaseView builds it from JSON, and
 * from() makes a field-by-field copy. Numbers are Integer so that an absent key stays null rather
 * than becoming 0. Strings are null when absent, except urlPrefix, which defaults to "".
 */
package com.jalnotra.bean;

import org.json.JSONObject;

/**
 * One ad of the ad server's answer.
 */
public class AdsBean {
    private String adId;
    private Integer adType;
    private Integer routeType;
    private Integer clickAction;
    private Integer clickLimit;
    private String htmlContent;
    private Integer htmlWidth;
    private Integer htmlHeight;
    private String imageUrls;
    private String iconUrls;
    private String urlPrefix;
    private String clickUrl;

    /**
     * Used only by from(), which fills every field itself.
     */
    private AdsBean() {
    }

    public AdsBean(JSONObject json) {
        this.adId = json.optString("adId", null);
        this.adType = optInteger(json, "adType");
        this.routeType = optInteger(json, "routeType");
        this.clickAction = optInteger(json, "clickAction");
        this.clickLimit = optInteger(json, "clickLimit");
        this.htmlContent = json.optString("htmlContent", null);
        this.htmlWidth = optInteger(json, "htmlWidth");
        this.htmlHeight = optInteger(json, "htmlHeight");
        this.imageUrls = json.optString("imageUrls", null);
        this.iconUrls = json.optString("iconUrls", null);
        // The only string that defaults to "", so joining the prefix with a relative URL never
        // puts "null" in front.
        this.urlPrefix = json.optString("urlPrefix", "");
        this.clickUrl = json.optString("clickUrl", null);
    }

    private static Integer optInteger(JSONObject json, String name) {
        // has() decides presence, so a key present with a non-numeric value gets 0 from optInt
        // rather than null; {"adType":"x"} yields 0.
        return json.has(name) ? Integer.valueOf(json.optInt(name)) : null;
    }

    /**
     * Every field is a String or an Integer, which can't be changed, so the copy shares nothing
     * that can change under it.
     */
    public static AdsBean from(AdsBean ad) {
        AdsBean copy = new AdsBean();
        copy.adId = ad.adId;
        copy.adType = ad.adType;
        copy.routeType = ad.routeType;
        copy.clickAction = ad.clickAction;
        copy.clickLimit = ad.clickLimit;
        copy.htmlContent = ad.htmlContent;
        copy.htmlWidth = ad.htmlWidth;
        copy.htmlHeight = ad.htmlHeight;
        copy.imageUrls = ad.imageUrls;
        copy.iconUrls = ad.iconUrls;
        copy.urlPrefix = ad.urlPrefix;
        copy.clickUrl = ad.clickUrl;
        return copy;
    }

    public String getAdId() {
        return adId;
    }

    /** 0, 3 and 5 image, 2 icon, 4 HTML; 1 is not shown. */
    public Integer getAdType() {
        return adType;
    }

    public Integer getRouteType() {
        return routeType;
    }

    public Integer getClickAction() {
        return clickAction;
    }

    public Integer getClickLimit() {
        return clickLimit;
    }

    public String getHtmlContent() {
        return htmlContent;
    }

    public Integer getHtmlWidth() {
        return htmlWidth;
    }

    public Integer getHtmlHeight() {
        return htmlHeight;
    }

    /** Comma-separated, each relative to getUrlPrefix(). */
    public String getImageUrls() {
        return imageUrls;
    }

    /** Comma-separated, each relative to getUrlPrefix(). */
    public String getIconUrls() {
        return iconUrls;
    }

    public String getUrlPrefix() {
        return urlPrefix;
    }

    public String getClickUrl() {
        return clickUrl;
    }
}
