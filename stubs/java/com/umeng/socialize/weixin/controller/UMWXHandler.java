// Stand-in of the Umeng social share SDK (the vendor jars can't be had here): a plain stand-in, no share service.
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.sso.UMSsoHandler;

/** WeChat's handler: posts to a chat, or to Moments after setToCircle(true). */
public class UMWXHandler extends UMSsoHandler {
    private final String appId;
    private boolean toCircle;
    private boolean compressToast = true;
    private boolean added;

    public UMWXHandler(Context context, String appId, String appSecret) {
        this.appId = appId;
    }

    public void addToSocialSDK() {
        added = true;
    }

    public void showCompressToast(boolean show) {
        compressToast = show;
    }

    public void setToCircle(boolean toCircle) {
        this.toCircle = toCircle;
    }
}
