/*
 * Shows a toolbar titled with the target_user_id extra and keeps the IsChatting preference in step
 * with whether this screen is in front.
 */
package net.belvano.client4android.notice;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import net.belvano.client4android.R;

import util.PushUtil;

/**
 * The chat with target_user_id. IsChatting is Y while it is in front, so that a chat push only
 * refreshes (MyFirebaseMessagingService). Leaving it returns RESULT_OK: NoticeChatList reloads.
 */
public class NoticeChatting extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_chatting);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getIntent().getStringExtra("target_user_id"));

		// Set once at creation, so every way of leaving, the back key included, returns RESULT_OK.
		setResult(Activity.RESULT_OK);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PushUtil.SetSharedPreferences(this, "IsChatting", "Y");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Written on every pause, including when another activity covers this one, so the flag
		// reads N whenever the chat is not in front.
		PushUtil.SetSharedPreferences(this, "IsChatting", "N");
	}
}
