package com.example.renrenstep;

import android.app.Activity;
import android.os.Bundle;

import helper.DBFriendHelper;

/**
 * Base of the screens that read the local database: db is ready once onCreate has begun.
 */
public class MyBaseActivity extends Activity {
	protected DBFriendHelper db;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db = new DBFriendHelper(this);
	}
}
