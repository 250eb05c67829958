// Stand-in of the Umeng social share SDK (the vendor jars can't be had here): a plain stand-in, no share service.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

/** A controller's settings; the stand-in shows no toasts and calls no URL, so only the SSO handler counts. */
public class SocializeConfig {
    private UMSsoHandler ssoHandler;

    public void closeToast() {
    }

    public void setSinaCallbackUrl(String url) {
    }

    public void setSsoHandler(UMSsoHandler handler) {
        ssoHandler = handler;
    }

    public UMSsoHandler getSsoHandler() {
        return ssoHandler;
    }
}
