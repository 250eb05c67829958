package com.example.renrenstep;

import android.app.Activity;
import android.os.Bundle;

import helper.DBFriendHelper;

/**
 * Base of the screens that read the local database: db_3 is ready once onCreate has begun.
 */
public class MyBaseActivity extends Activity {
	protected DBFriendHelper db_3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		db_3 = new DBFriendHelper(this);
	}
}
