/*
 * Shows a title and message from the intent's extras and offers two buttons that both end the
 * screen and dismiss the notification named by NotiId. Only the confirm button goes on to MainWeb.
 */
package net.belvano.client4android.message;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import net.belvano.client4android.R;
import net.belvano.client4android.browser.MainWeb;

/**
 * Shows a pushed message (pushType 1). Confirm opens its MsgPath in MainWeb, close only closes;
 * either one clears its notification.
 */
public class MessageAlert extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_alert);

		findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent web = new Intent(MessageAlert.this, MainWeb.class);
				// MsgPath reaches MainWeb as target_url, so a relative path is resolved against
				// the site URL there.
				web.putExtra("target_url", getIntent().getStringExtra("MsgPath"));
				startActivity(web);
				close();
			}
		});
		findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
		showMessage();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// When this running activity receives a new push, setIntent makes showMessage and close
		// read the new extras; without it the old NotiId and MsgPath would stay in use.
		setIntent(intent);
		showMessage();
	}

	private void showMessage() {
		((TextView) findViewById(R.id.tvTitle)).setText(getIntent().getStringExtra("Title"));
		((TextView) findViewById(R.id.tvMessage)).setText(getIntent().getStringExtra("Message"));
	}

	private void close() {
		// NotiId arrives as a string and must hold the integer id the notification was posted
		// with, or parseInt throws.
		NotificationManagerCompat.from(this).cancel(Integer.parseInt(getIntent().getStringExtra("NotiId")));
		finish();
	}
}
