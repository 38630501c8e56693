/*
 * Drives MyFirebaseMessagingService with RemoteMessage data maps and checks what each push leaves
 * behind: posted notifications, started activities, package-scoped broadcasts, multipart reports
 * to a MockWebServer backend and scheduled alarms. The SiteUrl preference points the app at that
 * server. setUp enqueues exactly one answer, so a test that makes a second request must enqueue
 * another before it. The gate preferences IsChatting, PushYn and NotiTypeSum persist in the
 * application's shared preferences, so gatesAndTypeMask sets each one back before it checks the
 * next gate.
 */
package net.belvano.client4android.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import util.DeviceInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.belvano.client4android.R;
import net.belvano.client4android.SplashActivity;
import net.belvano.client4android.TestSupport;
import net.belvano.client4android.browser.MainWeb;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import util.PushUtil;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
	private final MockWebServer server = new MockWebServer();
	private Application app;
	private MyFirebaseMessagingService service;
	private NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		server.start();
		server.enqueue(new MockResponse().setBody("{\"result\":\"Y\"}"));
		app = RuntimeEnvironment.getApplication();
		PushUtil.SetSharedPreferences(app, "SiteUrl", server.url("/").toString());
		service = Robolectric.setupService(MyFirebaseMessagingService.class);
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	/**
	 * Every push gets the title Sale and the message Today only, and the arguments are key-value
	 * pairs added on top. For example, push("contentTitle", "") overrides the title, and an odd
	 * argument count throws at keysAndValues[i + 1].
	 */
	private static Map<String, String> push(String... keysAndValues) {
		Map<String, String> data = new HashMap<>();
		data.put("contentTitle", "Sale");
		data.put("message", "Today only");
		for (int i = 0; i < keysAndValues.length; i += 2) {
			data.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return data;
	}

	private void receive(Map<String, String> data) {
		service.onMessageReceived(new RemoteMessage.Builder("x@gcm.googleapis.com").setData(data).build());
	}

	private int shown() {
		return shadowOf(notifications).getAllNotifications().size();
	}

	@Test
	public void pushShowsNotificationOpensAlertAndReportsReceipt() throws Exception {
		receive(push("pushType", "1", "messageType", "1", "seqNo", "77", "msgPath", "event/3"));
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));

		// The same push also starts MessageAlert directly, carrying the message text.
		Intent alert = shadowOf(app).getNextStartedActivity();
		assertEquals(MessageAlert.class.getName(), alert.getComponent().getClassName());
		assertEquals("Today only", alert.getStringExtra("Message"));

		// The receipt is sent asynchronously. appnum is not among the push keys, so the 1001
		// checked next comes from the app, while seq_no mirrors the push's seqNo.
		RecordedRequest receipt = TestSupport.takeRequest(server);
		assertEquals("/api/push/receive", receipt.getPath());
		Map<String, String> parts = TestSupport.parts(receipt);
		assertEquals("1001", parts.get("appnum"));
		assertEquals("77", parts.get("seq_no"));
		assertEquals(new DeviceInfo(app).getDeviceUuid().toString(), parts.get("device_uuid"));

		// a tap: SplashActivity's VIEW branch hands the message's path to MainWeb
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		// The notification's saved intent is replayed as SplashActivity's launch intent, and the
		// activity Splash then starts is replayed as MainWeb's. MainWeb must load SiteUrl plus
		// msgPath, here the server root followed by event/3.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, tap).setup().get();
		MainWeb web = Robolectric.buildActivity(MainWeb.class, shadowOf(splash).getNextStartedActivity()).setup().get();
		assertEquals(server.url("/event/3").toString(), shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void gatesAndTypeMask() {
		// While chatting, a chat push posts nothing and is instead forwarded as a chat_refresh
		// broadcast carrying its seqNo.
		PushUtil.SetSharedPreferences(app, "IsChatting", "Y");
		receive(push("isChat", "Y", "seqNo", "5"));
		assertEquals(0, shown());
		assertEquals("5", lastBroadcast("net.belvano.client4android.chat_refresh").getStringExtra("SeqNo"));
		PushUtil.SetSharedPreferences(app, "IsChatting", "N");

		// With system notifications off, and then with PushYn set to N, a plain push shows
		// nothing; the single count check below covers both cases.
		shadowOf(notifications).setNotificationsEnabled(false);
		receive(push());
		shadowOf(notifications).setNotificationsEnabled(true);
		PushUtil.SetSharedPreferences(app, "PushYn", "N");
		receive(push());
		assertEquals(0, shown());

		PushUtil.SetSharedPreferences(app, "PushYn", "Y");
		// Sum 2 drops a type-3 push and sum 5 shows it. Both results are consistent with a mask in
		// which type 3 is the bit worth 4, since 2 & 4 = 0 and 5 & 4 = 4.
		PushUtil.SetSharedPreferences(app, "NotiTypeSum", "2");
		receive(push("notiTypeNo", "3"));
		receive(push("contentTitle", ""));
		assertEquals(0, shown());
		PushUtil.SetSharedPreferences(app, "NotiTypeSum", "5");
		receive(push("notiTypeNo", "3"));
		assertEquals(1, shown());
		// Even the shown push, which has no pushType or messageType, starts no MessageAlert.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void silentPushReportsLiveAndSetsTheReminder() throws Exception {
		long tokenDate = 1_700_000_000_000L;
		PushUtil.SetSharedPreferences(app, "refresh_token_date", String.valueOf(tokenDate));
		// apns-priority 5 together with push type background makes a silent push: it reports to
		// /api/push/live and posts nothing.
		receive(push("apns-priority", "5", "apns-push-type", "background", "sm_srno", "1001", "sw_no", "2",
				"silent_title", "Come back", "silent_content", "Old news"));
		// setUp's single answer serves the first push's live report, so the second push needs this
		// one. The takeRequest below discards the first report so that the checks read the second.
		server.enqueue(new MockResponse().setBody("{\"result\":\"Y\"}"));
		TestSupport.takeRequest(server);
		// a later silent push replaces the pending reminder's text
		receive(push("apns-priority", "5", "apns-push-type", "background", "sm_srno", "1001", "sw_no", "2",
				"silent_title", "Come back", "silent_content", "We miss you"));

		RecordedRequest live = TestSupport.takeRequest(server);
		assertEquals("/api/push/live", live.getPath());
		Map<String, String> parts = TestSupport.parts(live);
		assertEquals("1001", parts.get("appnum"));
		assertEquals("2", parts.get("os_type_no"));
		assertEquals(0, shown());

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		// 28 days in milliseconds is 28 * 86,400,000 = 2,419,200,000, so the alarm fires at
		// 1,702,419,200,000. That time counts from the stored token date, not from now, and the
		// 28L keeps the product in long.
		assertEquals(tokenDate + 28L * 24 * 60 * 60 * 1000, alarm.getTriggerAtMs());
		alarm.operation.send(); // the manifest's AlarmReceiver takes it
		// Idling the main looper runs the receiver, which posts the reminder with the latest
		// silent content.
		shadowOf(Looper.getMainLooper()).idle();
		Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("We miss you", reminder.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void newTokenAndWebBroadcasts() {
		service.onNewToken("token-1");
		assertEquals("token-1", PushUtil.GetSharedPreferences(app, "new_token"));
		assertTrue(Long.parseLong(PushUtil.GetSharedPreferences(app, "refresh_token_date")) > 0);
		assertEquals("token-1", lastBroadcast("net.belvano.s3.token_refresh").getStringExtra("token"));

		service.sendReceiveInfoToWeb(push("seqNo", "9"));
		assertEquals("9", lastBroadcast("net.belvano.client4android.send_web").getStringExtra("SeqNo"));
	}

	/**
	 * Checks only the newest broadcast, which must carry the given action and be limited to this
	 * package. If no broadcast was sent, get(-1) throws.
	 */
	private Intent lastBroadcast(String action) {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent last = sent.get(sent.size() - 1);
		assertEquals(action, last.getAction());
		assertEquals(app.getPackageName(), last.getPackage());
		return last;
	}
}
