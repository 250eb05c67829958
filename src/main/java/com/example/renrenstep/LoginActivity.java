package com.example.renrenstep;

import android.app.Activity;

import comm.BaseAsyncTask;
import comm.HttpType;

import helper.SPHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the login screens: once mid and mtoken are saved, down_mem_msg() fetches the member's
 * profile and ends in one of the login_ hooks.
 */
public class LoginActivity extends Activity {

	/**
	 * Saves the profile's nc, gender, avatar, total and faststep in the "detail" preferences, then
	 * calls login_Success(); login_Fail() when the server refuses, login_Exception() when there is
	 * no answer or it is not JSON.
	 */
	void down_mem_msg() {
		Map<String, Object> maps = new HashMap<>();
		maps.put("mid", SPHelper.getBaseMsg(this, "mid", ""));
		maps.put("mtoken", SPHelper.getBaseMsg(this, "mtoken", ""));
		new BaseAsyncTask("https://www.stepapp.example/api/mem/get_mem_msg", maps, HttpType.Get, "", this) {
			@Override
			public void handler(String param) {
				try {
					if (param == null) {
						login_Exception();
						return;
					}
					JSONObject json = new JSONObject(param);
					if (json.getInt("status") != 0) {
						login_Fail();
						return;
					}
					for (String key : new String[] {"nc", "gender", "avatar", "total", "faststep"}) {
						SPHelper.setDetailMsg(LoginActivity.this, key, json.getString(key));
					}
					login_Success();
				} catch (JSONException e) {
					login_Exception();
				}
			}
		}.execute("");
	}

	protected void login_Success() {
	}

	protected void login_Fail() {
	}

	protected void login_Exception() {
	}
}
