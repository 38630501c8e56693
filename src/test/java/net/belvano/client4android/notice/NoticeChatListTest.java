/*
 * Drives NoticeChatList against a MockWebServer that answers the one-to-one list request with
 * enqueued pages; the viewing user is the stored nickname admin. Each answer must be enqueued
 * before the action that makes its request. Requests are taken in the order they were made, so a
 * takeRequest may first consume a request an earlier step left unread. The tests pin paging by
 * page with page_size 20 and reloads from page 1 on refresh, on a chat_refresh broadcast, on a new
 * intent and on return from a chat. They also pin the result layer shown on failure and which
 * counterpart a tapped row opens.
 */
package net.belvano.client4android.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import util.DeviceInfo;

import java.util.Map;

import net.belvano.client4android.R;
import net.belvano.client4android.TestSupport;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import util.PushUtil;

@RunWith(RobolectricTestRunner.class)
public class NoticeChatListTest {
	private final MockWebServer server = new MockWebServer();
	private Application app;

	@Before
	public void setUp() throws Exception {
		server.start();
		app = RuntimeEnvironment.getApplication();
		PushUtil.SetSharedPreferences(app, "SiteUrl", server.url("/").toString());
		PushUtil.SetSharedPreferences(app, "ProfileNickName", "admin");
	}

	@After
	public void tearDown() throws Exception {
		server.shutdown();
	}

	/** An answer of messages first to last, each between admin and a member, sent by either side. */
	private void answer(int first, int last) {
		// Even-numbered messages are sent by admin to member i and odd ones by member i to admin,
		// so row i's counterpart is always member i. For example, answer(1, 2) gives member1 to
		// admin, then admin to member2.
		StringBuilder json = new StringBuilder("{\"result\":\"Y\",\"arrOne2OneData\":[");
		for (int i = first; i <= last; i++) {
			String member = "member" + i;
			json.append(i > first ? "," : "").append("{\"msgSrno\":\"").append(i).append("\",\"contents\":\"message ").append(i)
					.append("\",\"sendUserID\":\"").append(i % 2 == 0 ? "admin" : member)
					.append("\",\"receiveUserID\":\"").append(i % 2 == 0 ? member : "admin").append("\"}");
		}
		// The cookie value names the first message, s1 for a first page, so the test can see the
		// cookie reach CookieManager.
		server.enqueue(new MockResponse().addHeader("Set-Cookie", "SESSION=s" + first + "; Path=/").setBody(json + "]}"));
	}

	private static String requestedPage(MockWebServer server) throws InterruptedException {
		return TestSupport.parts(TestSupport.takeRequest(server)).get("page");
	}

	private static RecyclerView shown(Activity activity, int count) throws InterruptedException {
		RecyclerView list = activity.findViewById(R.id.recyclerView);
		// Waiting for layout as well as the count makes sure the rows' view holders exist before a
		// scroll or click.
		TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == count && !list.isLayoutRequested());
		return list;
	}

	private static void scrollToEnd(RecyclerView list) {
		// 100,000 px overshoots any list here and brings the last row into view; idle then runs
		// the scroll callbacks on the main looper.
		list.scrollBy(0, 100_000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void readsPageByPageAndReloadsFromPageOne() throws Exception {
		answer(1, 20);
		ActivityController<NoticeChatList> controller = Robolectric.buildActivity(NoticeChatList.class).setup();
		NoticeChatList activity = controller.get();
		Map<String, String> parts = TestSupport.parts(TestSupport.takeRequest(server));
		assertEquals("1001", parts.get("appnum"));
		assertEquals("20", parts.get("page_size"));
		assertEquals("1", parts.get("page"));
		assertEquals(new DeviceInfo(app).getDeviceUuid().toString(), parts.get("device_uuid"));
		RecyclerView list = shown(activity, 20);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layerRecyclerView).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.layerResult).getVisibility());
		assertTrue(CookieManager.getInstance().getCookie(server.url("/").toString()).contains("SESSION=s1"));

		// The first answer filled a whole page of 20, so scrolling to its end asks for page 2,
		// whose 5 rows make 25.
		answer(21, 25);
		scrollToEnd(list);
		assertEquals("2", requestedPage(server));
		shown(activity, 25);

		// a reload shrinks the list: the next page asked for is 2 again
		list.scrollToPosition(0);
		answer(1, 20);
		shadowOf(activity).clickMenuItem(R.id.refresh);
		assertEquals("1", requestedPage(server));
		shown(activity, 20);
		answer(21, 25);
		scrollToEnd(list);
		assertEquals("2", requestedPage(server));
		shown(activity, 25);

		answer(1, 20);
		// A chat_refresh broadcast to this package, and below it a new intent, each reload the
		// list from page 1.
		app.sendBroadcast(new Intent("net.belvano.client4android.chat_refresh").setPackage(app.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1", requestedPage(server));
		shown(activity, 20);
		answer(1, 20);
		controller.newIntent(new Intent());
		assertEquals("1", requestedPage(server));
		shown(activity, 20);
	}

	@Test
	public void errorsAndResultNLeaveTheScreen() throws Exception {
		// The launch request gets the 500 and the refresh click gets result N. There is no list
		// state to poll, so the sleep gives both answers time to arrive before idle runs.
		server.enqueue(new MockResponse().setResponseCode(500));
		server.enqueue(new MockResponse().setBody("{\"result\":\"N\"}"));
		NoticeChatList activity = Robolectric.buildActivity(NoticeChatList.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.refresh);
		TestSupport.takeRequest(server);
		TestSupport.takeRequest(server);
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layerResult).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.layerRecyclerView).getVisibility());

		// a reload whose answer fails empties the shown list, and scrolling it binds no stale row
		answer(1, 20);
		shadowOf(activity).clickMenuItem(R.id.refresh);
		RecyclerView list = shown(activity, 20);
		server.enqueue(new MockResponse().setResponseCode(500));
		shadowOf(activity).clickMenuItem(R.id.refresh);
		// The first take consumes the earlier refresh's request, which shown never read; the
		// second take is the failed one.
		TestSupport.takeRequest(server);
		TestSupport.takeRequest(server);
		Thread.sleep(200);
		scrollToEnd(list);
		assertEquals(0, list.getChildCount());
	}

	@Test
	public void tapOpensTheChatWithTheCounterpart() throws Exception {
		answer(1, 2);
		// Page 2 holds one row between member3 and member4, with admin on neither side. Page 3
		// answers N, which ends the paging at 3 rows.
		server.enqueue(new MockResponse().setBody("{\"result\":\"Y\",\"arrOne2OneData\":[{\"sendUserID\":\"member3\",\"receiveUserID\":\"member4\"}]}"));
		server.enqueue(new MockResponse().setBody("{\"result\":\"N\"}"));
		NoticeChatList activity = Robolectric.buildActivity(NoticeChatList.class).setup().get();
		TestSupport.takeRequest(server);
		assertEquals("2", requestedPage(server)); // a short list asks for more at once
		RecyclerView list = shown(activity, 3);
		assertEquals("3", requestedPage(server));

		// Row 1 was sent by admin, so its receiver member2 is the counterpart. Row 0 was sent by
		// member1, so there the sender is the counterpart.
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		assertEquals("member2", shadowOf(activity).getNextStartedActivity().getStringExtra("target_user_id"));
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		Intent chat = shadowOf(activity).getNextStartedActivity();
		assertEquals("member1", chat.getStringExtra("target_user_id"));
		list.findViewHolderForAdapterPosition(2).itemView.performClick(); // a thread without this user
		assertNull(shadowOf(activity).getNextStartedActivity());

		ActivityController<NoticeChatting> chatting = Robolectric.buildActivity(NoticeChatting.class, chat).setup();
		assertEquals("member1", ((Toolbar) chatting.get().findViewById(R.id.toolbar)).getTitle());
		// IsChatting is Y while the chat is in front and N once it is paused. This is the flag the
		// messaging service reads to hold back chat notifications.
		assertEquals("Y", PushUtil.GetSharedPreferences(app, "IsChatting"));
		chatting.pause();
		assertEquals("N", PushUtil.GetSharedPreferences(app, "IsChatting"));

		answer(1, 2);
		// Handing the chat's result back to the list makes it reload from page 1.
		shadowOf(activity).receiveResult(chat, shadowOf(chatting.get()).getResultCode(), null);
		assertEquals("1", requestedPage(server));
		shown(activity, 2);
	}
}
