/*
 * Turns URL loads in a web view into ad clicks, like the interstitial client, but reads the ad,
 * response bean and click methods from a BannerAd owner. The handler argument is not kept.
 */
package com.jalnotra.interstitial;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalnotra.util.AdUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

final class UrlWebViewClient extends WebViewClient {
    private final BannerAd owner;

    UrlWebViewClient(BannerAd.ViewHandler handler,
                     BannerAd bannerAd) {
        this.owner = bannerAd;

    }

    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean rv = true;
        // For route type 4 the part after the first "?url=" is UTF-8 URL-encoded; for example
        // "r?url=a b" becomes "r?url=a+b".
        if(owner.adsBean.getRouteType().intValue() == 4) {
        	try {
                if(url.contains("?url=")){                	
                	url = url.substring(0, url.indexOf("?url="))+"?url="+URLEncoder.encode(url.substring(url.indexOf("?url=")+5),"UTF-8");
                }
    		} catch (UnsupportedEncodingException e) {
    			e.printStackTrace();
    		}
        }
        // A click action of zero or less lets the web view load the URL. Otherwise true cancels
        // the load in every case, and the click runs only if all checks pass.
        if (this.owner.adsBean.getClickAction().intValue() <= 0) {
            rv = false;
        } else if (AdUtil.isNetworkAvailable(owner.getContext())
                && AdUtil.checkClickLimit(this.owner.getContext(),
                this.owner.adsBean.getClickLimit().intValue(), this.owner.adsBean.getAdId())) {
            if (AdUtil.checkClickable(this.owner.adsBean, true)) {
                if (this.owner.retAdBean.getClickConfirm() == 1) {
                    this.owner.createConfirmDialog(
                            this.owner.getContext(), this.owner.adsBean,
                            url);
                } else {
                    this.owner.handleClick(null, url);
                }
            }


        }

        return rv;
    }
}
