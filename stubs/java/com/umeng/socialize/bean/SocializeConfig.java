// Stand-in of the Umeng social share SDK (the vendor jars can't be had here): a plain stand-in, no share service.
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

/** A controller's settings: the SDK's own toasts, the Sina callback URL and the SSO handler. */
public class SocializeConfig {
    private boolean toast = true;
    private String sinaCallbackUrl;
    private UMSsoHandler ssoHandler;

    public void closeToast() {
        toast = false;
    }

    public void setSinaCallbackUrl(String url) {
        sinaCallbackUrl = url;
    }

    public void setSsoHandler(UMSsoHandler handler) {
        ssoHandler = handler;
    }

    public UMSsoHandler getSsoHandler() {
        return ssoHandler;
    }
}
