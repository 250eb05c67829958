package com.example.renrenstep;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import bean.ShareData;

import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import groupview.HomeShareView;
import groupview.InfoViewBuilder;

import helper.ImageCacheManger;
import helper.SPHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The main screen; its share button opens the share panel (groupview.HomeShareView), which posts
 * through mController.
 */
public class MainActivity extends Activity implements View.OnClickListener, InfoViewBuilder.EventListener {
	public static UMSocialService mController;
	private HomeShareView shareView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mController = UMServiceFactory.getUMSocialService("com.umeng.share");
		setContentView(R.layout.activity_main);
		findViewById(R.id.bt_share).setOnClickListener(this);
	}

	/** Opens the share panel on the member's saved profile; its avatar is the file kept by ImageLoadAsy's "stepic" cache. */
	@Override
	public void onClick(View v) {
		shareView = new HomeShareView(this, this);
		shareView.setThume(SPHelper.getDetailMsg(this, "gender", "M"));
		shareView.setData(new ShareData(Integer.parseInt(SPHelper.getDetailMsg(this, "total", "0")),
				Integer.parseInt(SPHelper.getDetailMsg(this, "faststep", "0")), new SimpleDateFormat("yyyy-MM-dd").format(new Date()),
				SPHelper.getDetailMsg(this, "nc", ""), new ImageCacheManger("stepic").file(SPHelper.getDetailMsg(this, "avatar", "")).getPath()));
		addContentView(shareView.getView(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** The panel's close view: takes the panel off the screen. */
	@Override
	public void onCancel() {
		((ViewGroup) shareView.getView().getParent()).removeView(shareView.getView());
	}
}
