// Stand-in of the Umeng social share SDK (the vendor jars can't be had here): a plain stand-in, no share service.
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.EnumSet;
import java.util.Set;

/** WeChat's handler: posts to a chat, or to Moments after setToCircle(true). */
public class UMWXHandler extends UMSsoHandler {
    private boolean toCircle;
    // The WeChat targets that have a handler added to the SDK, which all controllers share.
    private static final Set<SHARE_MEDIA> added = EnumSet.noneOf(SHARE_MEDIA.class);

    public UMWXHandler(Context context, String appId, String appSecret) {
    }

    public void addToSocialSDK() {
        added.add(toCircle ? SHARE_MEDIA.WEIXIN_CIRCLE : SHARE_MEDIA.WEIXIN);
    }

    /** Whether a handler for this WeChat target (WEIXIN, or WEIXIN_CIRCLE) has been added to the SDK. */
    public static boolean isAdded(SHARE_MEDIA platform) {
        return added.contains(platform);
    }

    public void showCompressToast(boolean show) {
    }

    public void setToCircle(boolean toCircle) {
        this.toCircle = toCircle;
    }
}
