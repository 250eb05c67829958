// Stand-in of the Umeng social share SDK (the vendor jars can't be had here): a plain stand-in, no share service.
package com.umeng.socialize.bean;

/** The share targets the app posts to. */
public enum SHARE_MEDIA {
    SINA, WEIXIN, WEIXIN_CIRCLE
}
