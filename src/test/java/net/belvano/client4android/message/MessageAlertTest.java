/*
 * Checks MessageAlert under Robolectric. Started for message 41 and then handed message 42 through
 * a new intent, it must show the newer title. Its confirm button must open the message path as
 * target_url, cancel the posted notification and finish the activity.
 */
package net.belvano.client4android.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import net.belvano.client4android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import util.PushUtil;

@RunWith(RobolectricTestRunner.class)
public class MessageAlertTest {

	/**
	 * Builds the extras MessageAlert reads. NotiId travels as a string, and every alert points at
	 * the path event/3.
	 */
	private static Intent alert(String title, String notiId) {
		return new Intent(RuntimeEnvironment.getApplication(), MessageAlert.class)
				.putExtra("Title", title).putExtra("Message", "Body").putExtra("MsgPath", "event/3").putExtra("NotiId", notiId);
	}

	@Test
	public void showsTheNewestMessageAndConfirmOpensItsPath() {
		Context app = RuntimeEnvironment.getApplication();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Map<String, String> msg = new HashMap<>();
		msg.put("contentTitle", "Second");
		// Notification 42 is posted first, so the zero count checked after confirm shows that
		// confirm cancels it.
		PushUtil.displayNotification(app, msg, 42, true, true);

		ActivityController<MessageAlert> controller = Robolectric.buildActivity(MessageAlert.class, alert("First", "41")).setup();
		// newIntent reaches the already running activity, which must replace what it showed for
		// message 41.
		controller.newIntent(alert("Second", "42"));
		MessageAlert activity = controller.get();
		assertEquals("Second", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());

		activity.findViewById(R.id.btnConfirm).performClick();
		assertEquals("event/3", shadowOf(activity).getNextStartedActivity().getStringExtra("target_url"));
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
		assertTrue(activity.isFinishing());
	}
}
