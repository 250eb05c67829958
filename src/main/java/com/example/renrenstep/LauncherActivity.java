package com.example.renrenstep;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import fragment.LeaderFragment2;

/**
 * The launcher: shows the leader page, LeaderFragment2, whose enter button goes on and closes it.
 */
public class LauncherActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new LeaderFragment2()).commit();
		}
	}
}
