// Stand-in of the Umeng social share SDK (the vendor jars can't be had here): a plain stand-in, no share service.
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.BaseShareContent;

/** Content shared to a WeChat chat. */
public class WeiXinShareContent extends BaseShareContent {
}
