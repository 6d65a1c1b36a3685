/*
 * Holder for the values of one ad request: setters fill it, and the query builders and
 * makeBIDMd5Token read it back through getters. Every field starts null except html5Support, an
 * int that starts at 0, so a value never set reads as null. The request time and the size are kept
 * as text, so they enter the token and the query exactly as set.
 */
package com.jalnotra.bean;

/**
 * The ad request: what the interstitial's constructor sets, read back for the query string.
 * Nothing sets adCount, orientation, geoData and denyFlag.
 */
public class ApplyAdBean {
    /**
     * The app key, sent as aid in BannerAd's query and in both reports.
     */
    private String appId;
    private Integer osType;
    private Integer sdkType;
    private Integer requestMode;
    private Integer testMode;
    private Integer sdkVersion;
    private String appName;
    private String packageName;
    private String appVersion;
    private String deviceId;
    /**
     * Kept as text and hashed as given, so the token depends on its exact formatting.
     */
    private String requestTime;
    private Integer instlType;
    private String osVersion;
    private String deviceModel;
    private Integer source;
    private String networkType;
    private String operator;
    /**
     * Latitude and longitude are text, in the form AdUtil.getLocation returns.
     */
    private String latitude;
    private String longitude;
    private Integer deviceType;
    /**
     * Kept apart from adSize; BannerAd sets only adSize, so these stay null for the banner.
     */
    private Integer adWidth;
    private Integer adHeight;
    /**
     * Text such as "320x50", built from the banner's 320 by 50; it is the last value fed to the
     * token.
     */
    private String adSize;
    /**
     * Holds what makeBIDMd5Token returns. That method reads only appId, packageName, deviceId,
     * requestTime and adSize, so those must be set before the token is made, and the token is
     * never part of its own input.
     */
    private String md5Token;
    private String screenSize;
    private String advertisingId;
    private String userAgent;
    private String simSerial;
    private String density;
    /**
     * A primitive int, so unlike the other numbers it can't be null and reads 0 until set.
     */
    private int html5Support;
    private String buildSerial;
    private Integer adCount;
    private Integer orientation;
    private String geoData;
    private Integer denyFlag;

    public String getAppId() {
        // Read by makeBIDMd5Token, by BannerAd's query and by both reports.
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Integer getOsType() {
        return osType;
    }

    public void setOsType(Integer osType) {
        this.osType = osType;
    }

    public Integer getSdkType() {
        return sdkType;
    }

    public void setSdkType(Integer sdkType) {
        this.sdkType = sdkType;
    }

    public void setRequestMode(Integer requestMode) {
        this.requestMode = requestMode;
    }

    public Integer getTestMode() {
        return testMode;
    }

    public void setTestMode(Integer testMode) {
        this.testMode = testMode;
    }

    public Integer getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(Integer sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPackageName() {
        // Second value fed to the token.
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getDeviceId() {
        // Third value of the token; a null id enters it as the text "null".
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getRequestTime() {
        // Fourth value of the token.
        return requestTime;
    }

    public void setRequestTime(String requestTime) {
        this.requestTime = requestTime;
    }

    public void setInstlType(Integer instlType) {
        this.instlType = instlType;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public Integer getSource() {
        return source;
    }

    public void setSource(Integer source) {
        this.source = source;
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public Integer getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(Integer deviceType) {
        this.deviceType = deviceType;
    }

    public Integer getAdWidth() {
        return adWidth;
    }

    public void setAdWidth(Integer adWidth) {
        this.adWidth = adWidth;
    }

    public Integer getAdHeight() {
        return adHeight;
    }

    public void setAdHeight(Integer adHeight) {
        this.adHeight = adHeight;
    }

    public String getAdSize() {
        // Sent by BannerAd as as= and hashed last into the token.
        return adSize;
    }

    public void setAdSize(String adSize) {
        this.adSize = adSize;
    }

    public String getMd5Token() {
        return md5Token;
    }

    public void setMd5Token(String md5Token) {
        this.md5Token = md5Token;
    }

    public String getScreenSize() {
        return screenSize;
    }

    public void setScreenSize(String screenSize) {
        this.screenSize = screenSize;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setSimSerial(String simSerial) {
        this.simSerial = simSerial;
    }

    public void setDensity(String density) {
        this.density = density;
    }

    public int getHtml5Support() {
        return html5Support;
    }

    public void setHtml5Support(int html5Support) {
        this.html5Support = html5Support;
    }

    public String getBuildSerial() {
        return buildSerial;
    }

    public void setBuildSerial(String buildSerial) {
        this.buildSerial = buildSerial;
    }

    public Integer getAdCount() {
        return adCount;
    }

    public Integer getOrientation() {
        return orientation;
    }

    public String getGeoData() {
        return geoData;
    }

    public Integer getDenyFlag() {
        return denyFlag;
    }
}
