// Stand-in of the Umeng social share SDK (the vendor jars can't be had here): a plain stand-in, no share service.
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

/** An image to share; the stand-in posts nothing, so it keeps nothing. */
public class UMImage {
    public UMImage(Context context, Bitmap bitmap) {
    }
}
