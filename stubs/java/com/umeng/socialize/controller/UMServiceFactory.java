// Stand-in of the Umeng social share SDK (the vendor jars can't be had here): a plain stand-in, no share service.
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;

/** Gives the share controller. */
public class UMServiceFactory {

    public static UMSocialService getUMSocialService(String descriptor) {
        return new UMSocialService() {
            private final SocializeConfig config = new SocializeConfig();
            private UMImage image;
            private BaseShareContent content;

            public void setShareImage(UMImage image) {
                this.image = image;
            }

            public void setShareMedia(BaseShareContent content) {
                this.content = content;
            }

            public SocializeConfig getConfig() {
                return config;
            }

            // No share service is rebuilt and nothing leaves the machine: a post succeeds (200) when the
            // platform has its handler (Sina's SSO handler set on this controller, a WeChat handler added
            // to the SDK, to circle for WEIXIN_CIRCLE) and an image or share media is set; else it fails (-1).
            public void postShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
                listener.onStart();
                boolean handler = platform == SHARE_MEDIA.SINA ? config.getSsoHandler() instanceof SinaSsoHandler : UMWXHandler.isAdded(platform);
                listener.onComplete(platform, handler && (image != null || content != null) ? 200 : -1, new SocializeEntity());
            }
        };
    }
}
