package com.jalnotra.interfaces;

/**
 * The interstitial's second listener, held in onAdInstlListener. None of its methods is called.
 */
public interface InstlAdCallback {
}
