/*
 * Takes a third-party login identity from the launching Intent, shows its avatar and nickname, and
 * lets the user either bind it to an existing account by id and password or register a new account
 * from it alone. Both paths post the identity through BaseAsyncTask, and on status 0 store the
 * identity plus the returned mtoken and mid through SPHelper before calling the inherited
 * down_mem_msg. The overridden login_Success, login_Fail and login_Exception hooks close out the
 * flow. Every request and hook uses the one shared loading dialog field.
 */
package com.example.renrenstep;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import comm.BaseAsyncTask;
import comm.CommHelper;
import comm.HttpType;

import helper.ImageLoadAsy;
import helper.SPHelper;

import java.util.HashMap;
import java.util.Map;

import manager.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import view.CircleImageView;

/**
 * Extends LoginActivity to reuse down_mem_msg and the login_* hooks, and acts as the click
 * listener for its own two controls.
 */
public class BindActivity extends LoginActivity implements View.OnClickListener{
	private TextView tv_next;
	private EditText et_mid;
	private EditText et_pwd;
	private Button bt_bind;
	private CircleImageView iv_avatar;
	private TextView tv_username;
	// 登录方式
	private String from;
	/**
	 * Platform app id from the caller; it is sent with both requests and stored under "app_id" on
	 * success.
	 */
	private String appId;
	// 第三方平台授权后获取的id
	private String openId;
	// 授权key
	private String accessToken;
	// 第三方平台用户昵称
	private String userName;
	// 第三方平台用户头像
	private String avatar;
	/**
	 * Each request assigns a fresh dialog here before showing it, so the response handler and the
	 * login hooks always dismiss the most recently created one.
	 */
	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_binding);
		// initView must run before initData, because setNameAndAvatar writes into the views it
		// looks up.
		initView();
		initData();
		initEvent();
	}

	private void initView() {
		tv_next = (TextView) findViewById(R.id.tv_next);
		et_mid = (EditText) findViewById(R.id.et_mid);
		et_pwd = (EditText) findViewById(R.id.et_pwd);
		bt_bind = (Button) findViewById(R.id.bt_bind);
		iv_avatar = (CircleImageView) findViewById(R.id.iv_avatar);
		tv_username = (TextView) findViewById(R.id.tv_username);
	}

	private void initData() {
		// getStringExtra returns null for an absent extra; such nulls are put into the request
		// maps and stored as they are.
		from = getIntent().getStringExtra("from");
		appId = getIntent().getStringExtra("app_id");
		openId = getIntent().getStringExtra("open_id");
		accessToken = getIntent().getStringExtra("access_token");
		avatar = getIntent().getStringExtra("avatar");
		userName = getIntent().getStringExtra("username");
		setNameAndAvatar();
	}

	// 设置头像和用户名
	private void setNameAndAvatar() {
		// Loads the avatar in the background; a null bitmap leaves the image view untouched rather
		// than clearing it.
		new ImageLoadAsy(new ImageLoadAsy.ImageLodeCallback() {
			@Override
			public void handler(Bitmap map) {
				if (map != null) {
					iv_avatar.setImageBitmap(map);
				}
			}
		}, avatar).execute(avatar);
		// The nickname is shown at once, without waiting for the avatar load.
		tv_username.setText(userName);
	}

	private void initEvent() {
		bt_bind.setOnClickListener(this);
		tv_next.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		// Only the two views registered in initEvent deliver clicks here; any other id falls
		// through and does nothing.
		switch (view.getId()) {
		case R.id.bt_bind:
			doBind();
			break;
		case R.id.tv_next:
			doNext();
			break;
		}
	}

	/**
	 * Registers a new account from the third-party identity alone; no uid or password is sent.
	 */
	private void doNext() {
		dialog = CommHelper.createLoadingDialog(this, "", "F");
		dialog.show();
		Map<String, Object> maps = new HashMap<>();
		maps.put("from", from);
		maps.put("platform", "Android");
		maps.put("access_token", accessToken);
		maps.put("app_id", appId);
		maps.put("open_id", openId);
		// The handler receives the response body, or null, which is reported as a network error.
		new BaseAsyncTask("https://www.stepapp.example/api/mem/union_account_register", maps, HttpType.Post, "", this) {
			@Override
			public void handler(String param) {
				dialog.dismiss();
				if (param != null) {
					try {
						JSONObject jsonObject = new JSONObject(param);
						// A body without "status" makes getInt throw, and the catch shows the
						// exception text instead.
						if (jsonObject.getInt("status") == 0) {
							// Identity goes to detail storage and mtoken and mid go to base
							// storage, all written before down_mem_msg is called.
							SPHelper.setDetailMsg(BindActivity.this, "openid", openId);
							SPHelper.setDetailMsg(BindActivity.this, "app_id", appId);
							SPHelper.setDetailMsg(BindActivity.this, "from", from);
							SPHelper.setBaseMsg(BindActivity.this, "mtoken", jsonObject.getString("mtoken"));
							SPHelper.setBaseMsg(BindActivity.this, "mid", jsonObject.getString("mid"));
							SPHelper.setDetailMsg(BindActivity.this, "ischecked", "true");
							SPHelper.setBaseMsg(BindActivity.this, "loginway", "1");
							down_mem_msg();
						} else {
							// Concatenating with "" gives the Toast a plain String.
							Toast.makeText(BindActivity.this, "" + jsonObject.getString("description"), android.widget.Toast.LENGTH_LONG).show();
						}
					} catch (JSONException e) {
						Toast.makeText(BindActivity.this, e.toString(), android.widget.Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(BindActivity.this, getResources().getString(R.string.wangluoyic), android.widget.Toast.LENGTH_LONG)
							.show();
				}
			}
		}.execute("");
	}

	/**
	 * Binds the third-party identity to an existing account; it sends the same fields as doNext
	 * plus the typed uid and pwd.
	 */
	private void doBind() {
		dialog = CommHelper.createLoadingDialog(this, "", "F");
		dialog.show();
		String uid = et_mid.getText().toString();
		String pwd = et_pwd.getText().toString();
		// Only a truly empty field is rejected, so a single space passes and goes to the server.
		if (uid.equals("") || pwd.equals("")) {
			dialog.dismiss();
			Toast.makeText(this, getResources().getString(R.string.userpwderror), 2000).show();
		} else {
			Map<String, Object> maps = new HashMap<>();
			maps.put("from", from);
			maps.put("platform", "Android");
			maps.put("access_token", accessToken);
			maps.put("app_id", appId);
			maps.put("open_id", openId);
			maps.put("uid", uid);
			maps.put("pwd", pwd);
			// The response is handled exactly as in doNext, so a successful bind stores the same
			// preference keys.
			new BaseAsyncTask("https://www.stepapp.example/api/mem/union_account_bind", maps, HttpType.Post, "", this) {
				@Override
				public void handler(String param) {
					dialog.dismiss();
					if (param != null) {
						try {
							JSONObject jsonObject = new JSONObject(param);
							if (jsonObject.getInt("status") == 0) {
								SPHelper.setDetailMsg(BindActivity.this, "openid", openId);
								SPHelper.setDetailMsg(BindActivity.this, "app_id", appId);
								SPHelper.setDetailMsg(BindActivity.this, "from", from);
								SPHelper.setBaseMsg(BindActivity.this, "mtoken", jsonObject.getString("mtoken"));
								SPHelper.setBaseMsg(BindActivity.this, "mid", jsonObject.getString("mid"));
								SPHelper.setDetailMsg(BindActivity.this, "ischecked", "true");
								SPHelper.setBaseMsg(BindActivity.this, "loginway", "1");
								down_mem_msg();
							} else {
								Toast.makeText(BindActivity.this, "" + jsonObject.getString("description"), android.widget.Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) {
							Toast.makeText(BindActivity.this, e.toString(), android.widget.Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(BindActivity.this, getResources().getString(R.string.wangluoyic),
								android.widget.Toast.LENGTH_LONG).show();
					}
				}
			}.execute("");
		}
	}

	@Override
	protected void login_Success() {
		dialog.dismiss();
		Intent main = new Intent(this, MainActivity.class);
		// RESULT_OK is set before finish, so a caller that started this screen for a result sees
		// success; finish keeps back navigation from returning here.
		BindActivity.this.setResult(RESULT_OK);
		startActivity(main);
		finish();
	}

	@Override
	protected void login_Fail() {
		dialog.dismiss();
		// Uses the same wrong-credentials message as the empty-field check in doBind.
		Toast.makeText(this, getResources().getString(R.string.userpwderror), 2000).show();
	}

	@Override
	protected void login_Exception() {
		exception_msg();
	}

	/**
	 * Shared by login_Exception; it dismisses the dialog before showing the network-error message.
	 */
	void exception_msg() {
		dialog.dismiss();
		Toast.makeText(this, getResources().getString(R.string.wangluoyic), 1000).show();
	}

}
