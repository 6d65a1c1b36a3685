/*
 * Keeps only clickConfirm from the top level of a server answer; optInt gives 0 when the key is
 * absent or not a number.
 */
package com.jalnotra.bean;

import org.json.JSONObject;

/**
 * The ad server's answer to an ad request.
 */
public class RetAdBean {
    private int clickConfirm;

    public RetAdBean(JSONObject json) {
        this.clickConfirm = json.optInt("clickConfirm");
    }

    /** 1 when the user is asked before a click opens. */
    public int getClickConfirm() {
        return clickConfirm;
    }
}
