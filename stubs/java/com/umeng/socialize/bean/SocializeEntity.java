// Stand-in of the Umeng social share SDK (the vendor jars can't be had here): a plain stand-in, no share service.
package com.umeng.socialize.bean;

/** What a finished share hands back; the app reads nothing from it. */
public class SocializeEntity {
}
