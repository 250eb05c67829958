package com.example.renrenstep;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import bean.Customer;

import comm.BaseAsyncTask;
import comm.HttpType;

import helper.SPHelper;

import java.util.HashMap;
import java.util.Map;

import manager.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a friend application to the member of the extra "key" (a Customer) on bt_send. A sent
 * application closes the screen with result code 0 and the extra key="ok"; a refusal shows the
 * server's description.
 */
public class NewFriendApplyActivity extends Activity implements View.OnClickListener {
	private Customer customer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_friend_apply);
		customer = (Customer) getIntent().getSerializableExtra("key");
		((TextView) findViewById(R.id.tv_apply)).setText(getString(R.string.applyto, customer.getId()));
		findViewById(R.id.bt_send).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Map<String, Object> maps = new HashMap<>();
		maps.put("mid", SPHelper.getBaseMsg(this, "mid", ""));
		maps.put("mtoken", SPHelper.getBaseMsg(this, "mtoken", ""));
		maps.put("fmid", customer.getId());
		new BaseAsyncTask("https://www.stepapp.example/api/mem/apply_friend", maps, HttpType.Post, "", this) {
			@Override
			public void handler(String param) {
				try {
					// No answer (null) is a network error, like an answer that is not JSON.
					JSONObject json = new JSONObject(param == null ? "" : param);
					if (json.getInt("status") == 0) {
						setResult(0, new Intent().putExtra("key", "ok"));
						finish();
					} else {
						Toast.makeText(NewFriendApplyActivity.this, json.getString("description"), android.widget.Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					Toast.makeText(NewFriendApplyActivity.this, getString(R.string.wangluoyic), android.widget.Toast.LENGTH_LONG).show();
				}
			}
		}.execute("");
	}
}
