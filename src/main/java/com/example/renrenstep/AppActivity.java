package com.example.renrenstep;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The app's entry once every permission is held: goes on to MainActivity.
 */
public class AppActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
