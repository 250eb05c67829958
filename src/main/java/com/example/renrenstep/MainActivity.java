package com.example.renrenstep;

import android.app.Activity;
import android.os.Bundle;

import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import helper.BGHelper;
import helper.SPHelper;

/**
 * The main screen; its share button opens the share panel (groupview.HomeShareView), which posts
 * through mController.
 */
public class MainActivity extends Activity {
	public static UMSocialService mController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mController = UMServiceFactory.getUMSocialService("com.umeng.share");
		setContentView(R.layout.activity_main);
		findViewById(R.id.layout_actionbar).setBackgroundResource(
				BGHelper.setBackground(this, SPHelper.getDetailMsg(this, "gender", "M")));
	}
}
