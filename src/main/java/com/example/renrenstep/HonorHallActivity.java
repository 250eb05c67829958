package com.example.renrenstep;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The honor hall (ranking) of the member given by the long extra "mid".
 */
public class HonorHallActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView title = new TextView(this);
		title.setText(getString(R.string.honorhall, getIntent().getLongExtra("mid", 0)));
		setContentView(title);
	}
}
