/*
 * Static helpers with no instance state except CLICK_COUNTS, the process-wide tally that
 * reportClick increments and checkClickLimit reads. Getters whose Android call throws without a
 * permission catch that and return null; getOperator, getAdvertisingId and the Build readers pass
 * values through unguarded. md5 names downloaded files and makes the request token, and copy moves
 * both the HTTP bodies in KyAdBaseView.post and the file downloads.
 */
package com.jalnotra.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.jalnotra.bean.AdsBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Device, app and network facts for the ad request, the click checks, and file downloads. A fact
 * that Android refuses to give is null.
 */
public class AdUtil {
    public static final int SDK_VERSION = 1;

    /** Clicks reported so far, by ad id; KyAdBaseView.reportClick counts them. */
    public static final Map<String, Integer> CLICK_COUNTS = new ConcurrentHashMap<String, Integer>();

    /** {width, height} in pixels; real includes the system bars. */
    public static int[] getScreenSize(Context ctx, boolean real) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        if (real) {
            wm.getDefaultDisplay().getRealMetrics(dm);
        } else {
            wm.getDefaultDisplay().getMetrics(dm);
        }
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    /** {latitude, longitude} of the last known network location, or null. */
    public static String[] getLocation(Context ctx) {
        try {
            // Only the network provider's last fix is read and no new one is requested; an
            // exception for a missing permission is treated like having no fix.
            Location location = ((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE))
                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (location != null) {
                return new String[]{String.valueOf(location.getLatitude()),
                        String.valueOf(location.getLongitude())};
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static String getAppName(Context ctx) {
        return ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
    }

    public static String getAppVersion(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    private static TelephonyManager telephony(Context ctx) {
        return (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static String getDeviceId(Context ctx) {
        try {
            // getDeviceId throws without the phone-state permission, and the catch turns that into
            // null.
            return telephony(ctx).getDeviceId();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getSimSerial(Context ctx) {
        try {
            return telephony(ctx).getSimSerialNumber();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getOperator(Context ctx) {
        return telephony(ctx).getNetworkOperatorName();
    }

    /** The Android ID, which the request sends as andid. */
    public static String getAdvertisingId(Context ctx) {
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getBuildSerial() {
        try {
            // Build.getSerial throws without the needed permission, giving null here.
            return Build.getSerial();
        } catch (Exception e) {
            return null;
        }
    }

    public static String getDensity(Context ctx) {
        return String.valueOf(ctx.getResources().getDisplayMetrics().density);
    }

    private static NetworkInfo activeNetwork(Context ctx) {
        return ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
    }

    /** The active network's type, such as WIFI or MOBILE, or "" with none. */
    public static String getNetType(Context ctx) {
        NetworkInfo info = activeNetwork(ctx);
        return info == null ? "" : info.getTypeName();
    }

    public static boolean isNetworkAvailable(Context ctx) {
        NetworkInfo info = activeNetwork(ctx);
        // The network must be connected, not just connecting, to count as available.
        return info != null && info.isConnected();
    }

    /** True while the clicks reported on the ad are fewer than its limit. */
    public static boolean checkClickLimit(Context ctx, int limit, String adId) {
        Integer clicks = CLICK_COUNTS.get(String.valueOf(adId));
        // With limit 3, 0 to 2 recorded clicks return true and 3 returns false; a limit of 0
        // always returns false, and a null adId is looked up as "null".
        return (clicks == null ? 0 : clicks.intValue()) < limit;
    }

    /** True when the ad takes clicks; with checkAction, only when its click action is above 0. */
    public static boolean checkClickable(AdsBean ad, boolean checkAction) {
        // Without checkAction, any non-null ad passes; with it, a missing clickAction fails and so
        // does 0.
        return ad != null && (!checkAction
                || ad.getClickAction() != null && ad.getClickAction().intValue() > 0);
    }

    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                // A negative byte prints as its unsigned value, -1 as ff, so the result is always
                // 32 lowercase hex characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // MD5 and UTF-8 are required on every Java platform, so this mainly catches a null
            // text, which surfaces as IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    /** Copies the stream to the end and closes both. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        // Stops at end of stream (-1) or on a read of 0 bytes.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        // Both streams are closed, so callers must not use either afterwards.
        out.close();
        in.close();
    }

    /**
     * Downloads the URL into the cache folder for that type of file and returns the local path,
     * or null when the download fails.
     */
    public static String downloadFile(Context ctx, String url, int type) {
        // Files are grouped in one folder per type and named by the URL's MD5, so the same URL
        // always lands on the same path and a repeat download overwrites it.
        File dir = new File(ctx.getCacheDir(), "ad_files_" + type);
        File file = new File(dir, md5(url));
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // A non-200 answer returns null before the folder is made or any file is written.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // The mkdirs result is ignored; a folder that can't be made surfaces as
            // FileOutputStream failing, which the catch handles.
            dir.mkdirs();
            copy(conn.getInputStream(), new FileOutputStream(file));
            return file.getAbsolutePath();
        } catch (Exception e) {
            // Removes a partly written file so no later lookup finds a truncated download;
            // deleting a missing file does nothing.
            file.delete();
            return null;
        }
    }
}
