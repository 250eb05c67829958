// Stand-in of the Umeng social share SDK (the vendor jars can't be had here): WeChat's callback screen.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

/** WeChat returns here after a share; with no WeChat on this machine it only closes itself. */
public class WXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
