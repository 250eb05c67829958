package com.example.renrenstep.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

/**
 * 
 * 微信sdk登陆，分享，支付等结果回调请下载并且参照微信sdk
 */
public class WXEntryActivity extends WXCallbackActivity
{
}
