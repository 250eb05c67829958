// Stand-in of the Umeng social share SDK (the vendor jars can't be had here): a plain stand-in, no share service.
package com.umeng.socialize.media;

/** Content for one platform's share. */
public class BaseShareContent {
    private UMImage image;

    public void setShareImage(UMImage image) {
        this.image = image;
    }
}
