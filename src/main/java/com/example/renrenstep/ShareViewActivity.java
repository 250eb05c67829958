/*
 * Shows the static game_result_share_view layout and has no other behavior.
 */
package com.example.renrenstep;

import android.app.Activity;
import android.os.Bundle;

public class ShareViewActivity extends Activity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.game_result_share_view);
	}

}
