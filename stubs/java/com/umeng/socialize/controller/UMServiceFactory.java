// Stand-in of the Umeng social share SDK (the vendor jars can't be had here): a plain stand-in, no share service.
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMImage;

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

            // No share service is rebuilt: every post starts and then fails (code -1, not 200).
            public void postShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
                listener.onStart();
                listener.onComplete(platform, -1, new SocializeEntity());
            }
        };
    }
}
