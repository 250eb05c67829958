// Stand-in of the Umeng social share SDK (the vendor jars can't be had here): a plain stand-in, no share service.
package com.umeng.socialize.sso;

/** A platform's sign-on handler. */
public abstract class UMSsoHandler {
}
