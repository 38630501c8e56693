package net.belvano.client4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.FirebaseApp;

import net.belvano.client4android.browser.MainWeb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import util.PushUtil;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Test
	public void launcherConsentPermissionsThenMainWeb() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA,
				Manifest.permission.READ_MEDIA_IMAGES);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(1, FirebaseApp.getApps(splash).size());
		assertEquals("1", PushUtil.GetSharedPreferences(splash, "VersionCode"));
		assertEquals("Y", PushUtil.GetSharedPreferences(splash, "PushYn"));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Dialog consent = ShadowDialog.getLatestDialog();
		assertTrue(consent.isShowing());
		consent.findViewById(R.id.btnExplicitConfirm).performClick();
		assertEquals("1", PushUtil.GetSharedPreferences(splash, "ExplicitFlag"));

		Intent permissionIntent = shadowOf(splash).getNextStartedActivity();
		assertEquals(PermissionActivity.class.getName(), permissionIntent.getComponent().getClassName());
		assertEquals(1, permissionIntent.getIntExtra("TryCount", 0));
		PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class, permissionIntent).setup().get();
		assertTrue(permission.isFinishing());
		shadowOf(splash).receiveResult(permissionIntent, shadowOf(permission).getResultCode(), shadowOf(permission).getResultIntent());

		Intent webIntent = shadowOf(splash).getNextStartedActivity();
		MainWeb web = Robolectric.buildActivity(MainWeb.class, webIntent).setup().get();
		WebView webView = web.findViewById(R.id.webView);
		assertEquals(PushUtil.getSiteUrl(web), shadowOf(webView).getLastLoadedUrl());
		assertEquals("http://localhost:8080/", PushUtil.getSiteUrl(web));
	}
}
