// Stand-in of the Umeng social share SDK (the vendor jars can't be had here): a plain stand-in, no share service.
package com.umeng.socialize.media;

/** Content for one platform's share; the stand-in posts nothing, so it keeps nothing. */
public class BaseShareContent {
    public void setShareImage(UMImage image) {
    }
}
