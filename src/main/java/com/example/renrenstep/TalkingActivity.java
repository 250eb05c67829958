package com.example.renrenstep;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The chat with a friend: extras "title" (the friend's name) and "converid" (the conversation).
 */
public class TalkingActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("title"));
		TextView conversation = new TextView(this);
		conversation.setText(getString(R.string.conversation, getIntent().getStringExtra("converid")));
		setContentView(conversation);
	}
}
