/*
 * Intercepts URL loads from the interstitial's HTML web view and turns them into ad clicks on the
 * owning InterstitialAd. When the ad's route type is 4, the text after the first "?url=" is
 * URL-encoded as UTF-8 first. The click then passes the network, click-limit and clickable checks,
 * and either opens the owner's confirm dialog or goes to handleClick with the URL.
 */
package com.jalnotra.interstitial;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalnotra.bean.AdsBean;
import com.jalnotra.util.AdUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

final class ConfirmWebViewClient extends WebViewClient {
    private InterstitialAd owner;
    private final AdsBean adBean;

    ConfirmWebViewClient(InterstitialAd owner, AdsBean adBean) {
        this.owner = owner;
        this.adBean = adBean;
    }

    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean rv = true;
        if(adBean.getRouteType().intValue() == 4) {
        	try {
                if(url.contains("?url=")){                	
                	// Example: "r?url=x&y" becomes "r?url=x%26y"; the 5 skips the length of
                	// "?url=".
                	url = url.substring(0, url.indexOf("?url="))+"?url="+URLEncoder.encode(url.substring(url.indexOf("?url=")+5),"UTF-8");
                }
    		} catch (UnsupportedEncodingException e) {
    			e.printStackTrace();
    		}
        }
        // A click action of zero or less returns false, so the web view loads the URL itself;
        // every other path returns true and cancels the load, even when a check fails.
        if (this.adBean.getClickAction().intValue() <= 0) {
            rv = false;
        } else if (AdUtil.isNetworkAvailable(owner.getContext())
                && AdUtil.checkClickLimit(this.owner.getContext(),
                this.adBean.getClickLimit().intValue(), this.adBean.getAdId())) {
            if (AdUtil.checkClickable(this.adBean, true)) {
                if (this.owner.retAdBean.getClickConfirm() == 1) {
                    this.owner.createConfirmDialog(
                            owner.getContext(), this.adBean, url);
                } else {
                    this.owner.handleClick(null, url);
                }
            }


        }

        return rv;
    }
}
