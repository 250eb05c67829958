// Stand-in of the Umeng social share SDK (the vendor jars can't be had here): a plain stand-in, no share service.
package com.umeng.socialize.sso;

/** Sina Weibo's sign-on handler. */
public class SinaSsoHandler extends UMSsoHandler {
}
