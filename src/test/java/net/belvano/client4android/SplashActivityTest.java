/*
 * Drives SplashActivity under Robolectric through launch, consent, permission checks, links, its
 * splash image and its starting theme, following the started intents into PermissionActivity and
 * MainWeb. Robolectric records started activities instead of running them, so each test takes the
 * next intent from the shadow and feeds results back by hand. Preferences are read through
 * PushUtil to check what SplashActivity stored.
 */
package net.belvano.client4android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.firebase.FirebaseApp;
import com.google.firebase.dynamiclinks.internal.DynamicLinkData;

import net.belvano.client4android.browser.MainWeb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import util.PushUtil;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Test
	public void launcherConsentPermissionsThenMainWeb() {
		Application app = RuntimeEnvironment.getApplication();
		// With all three default permissions granted, PermissionActivity has nothing to ask and
		// finishes at once.
		shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA,
				Manifest.permission.READ_MEDIA_IMAGES);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(1, FirebaseApp.getApps(splash).size());
		assertEquals("1", PushUtil.GetSharedPreferences(splash, "VersionCode"));
		assertEquals("Y", PushUtil.GetSharedPreferences(splash, "PushYn"));
		assertTrue(((ImageView) splash.findViewById(R.id.ivSplash)).getDrawable() != null);

		// The consent dialog appears only after a delay, so two seconds of main-looper time pass
		// before it is looked for.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Dialog consent = ShadowDialog.getLatestDialog();
		assertTrue(consent.isShowing());
		// Confirming consent stores ExplicitFlag 1 and starts the first permission check with
		// TryCount 1.
		consent.findViewById(R.id.btnExplicitConfirm).performClick();
		assertEquals("1", PushUtil.GetSharedPreferences(splash, "ExplicitFlag"));

		Intent permissionIntent = shadowOf(splash).getNextStartedActivity();
		assertEquals(PermissionActivity.class.getName(), permissionIntent.getComponent().getClassName());
		assertEquals(1, permissionIntent.getIntExtra("TryCount", 0));
		PermissionActivity permission = Robolectric.buildActivity(PermissionActivity.class, permissionIntent).setup().get();
		assertTrue(permission.isFinishing());
		// PermissionActivity's result is passed back to the splash by hand, which then starts
		// MainWeb.
		shadowOf(splash).receiveResult(permissionIntent, shadowOf(permission).getResultCode(), shadowOf(permission).getResultIntent());

		Intent webIntent = shadowOf(splash).getNextStartedActivity();
		MainWeb web = Robolectric.buildActivity(MainWeb.class, webIntent).setup().get();
		WebView webView = web.findViewById(R.id.webView);
		assertEquals(PushUtil.getSiteUrl(web), shadowOf(webView).getLastLoadedUrl());
		// Pins the site URL configured for the test build, so the loaded URL is the site root with
		// nothing appended.
		assertEquals("http://localhost:8080/", PushUtil.getSiteUrl(web));
	}

	private static Intent permissionResult(String allGrant) {
		return new Intent().putExtra("AllGrant", allGrant);
	}

	@Test
	public void deniedPermissionsOfferTryAgainThenSettings() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// intentActivity starts the permission check directly, skipping the consent delay.
		splash.intentActivity();
		Intent first = shadowOf(splash).getNextStartedActivity();
		shadowOf(splash).receiveResult(first, Activity.RESULT_OK, permissionResult("N"));
		MaterialDialog tryAgain = (MaterialDialog) ShadowDialog.getLatestDialog();
		// Pins which label sits on which button: the positive button bears permission_negative and
		// the negative bears permission_positive.
		assertEquals(splash.getString(R.string.permission_negative), tryAgain.getActionButton(DialogAction.POSITIVE).getText().toString());
		assertEquals(splash.getString(R.string.permission_positive), tryAgain.getActionButton(DialogAction.NEGATIVE).getText().toString());
		// The positive button retries: the next request carries TryCount 2, while the stored
		// TryCount reads 1.
		tryAgain.getActionButton(DialogAction.POSITIVE).performClick();

		Intent second = shadowOf(splash).getNextStartedActivity();
		assertEquals(2, second.getIntExtra("TryCount", 0));
		assertEquals("1", PushUtil.GetSharedPreferences(splash, "TryCount"));
		shadowOf(splash).receiveResult(second, Activity.RESULT_OK, permissionResult("N"));
		// A second denial offers the app's system settings page instead of another try.
		MaterialDialog settings = (MaterialDialog) ShadowDialog.getLatestDialog();
		assertEquals(splash.getString(R.string.permission_setup), settings.getActionButton(DialogAction.POSITIVE).getText().toString());
		settings.getActionButton(DialogAction.POSITIVE).performClick();
		Intent settingsIntent = shadowOf(splash).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settingsIntent.getAction());
		assertEquals("package:net.belvano.client4android", settingsIntent.getDataString());

		// The negative button of the settings dialog ends the splash.
		settings.getActionButton(DialogAction.NEGATIVE).performClick();
		assertTrue(splash.isFinishing());
	}

	@Test
	public void backKeyQuits() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The back key sent to the splash finishes it.
		splash.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void viewLinksOpenMainWebAtTheirWebUrl() {
		Uri link = Uri.parse("https://belvano.net/app?web_url=notice/view%3Fid%3D7&type=1");
		Intent view = new Intent(Intent.ACTION_VIEW, link);
		// A VIEW intent with web_url is passed on with its data unchanged, and the splash
		// finishes.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, view).setup().get();
		Intent webIntent = shadowOf(splash).getNextStartedActivity();
		assertEquals(link, webIntent.getData());
		assertTrue(splash.isFinishing());
		MainWeb web = Robolectric.buildActivity(MainWeb.class, webIntent).setup().get();
		// MainWeb decodes web_url to notice/view?id=7, finds no "http" and prefixes the site URL.
		assertEquals("http://localhost:8080/notice/view?id=7", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());

		ActivityController<SplashActivity> running = Robolectric.buildActivity(SplashActivity.class).setup();
		// On a running splash, a link without web_url starts nothing, while one with it starts
		// MainWeb.
		running.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://belvano.net/app?other=1")));
		assertNull(shadowOf(running.get()).getNextStartedActivity());
		running.newIntent(view);
		assertEquals(link, shadowOf(running.get()).getNextStartedActivity().getData());
	}

	@Test
	public void dynamicLinkOpensMainWebAtItsWebUrl() {
		Intent launch = new Intent(Intent.ACTION_MAIN);
		// Places dynamic link data in the launch intent under the extra name Firebase Dynamic
		// Links reads.
		SafeParcelableSerializer.serializeToIntentExtra(new DynamicLinkData(null, "https://belvano.net/?web_url=event/12", 0, 0L, null, null),
				launch, "com.google.firebase.dynamiclinks.DYNAMIC_LINK_DATA");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		// The link is resolved asynchronously, so the main looper is idled before the started
		// intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent webIntent = shadowOf(splash).getNextStartedActivity();
		// Unlike a VIEW link, this path hands MainWeb an absolute target_url built from the site
		// URL, and marks isDynamicLink Y.
		assertEquals("http://localhost:8080/event/12", webIntent.getStringExtra("target_url"));
		assertEquals("Y", PushUtil.GetSharedPreferences(splash, "isDynamicLink"));
	}

	@Test
	public void savedSplashIsSampledDownToTheScreen() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "splash.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A 1300x1900 image saved to a file whose path goes into the Splash preference.
			Bitmap.createBitmap(1300, 1900, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		PushUtil.SetSharedPreferences(RuntimeEnvironment.getApplication(), "Splash", file.getPath());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Bitmap shown = ((BitmapDrawable) ((ImageView) splash.findViewById(R.id.ivSplash)).getDrawable()).getBitmap();
		// 325 is 1300/4, so the splash decoded the file at sample size 4 through
		// decodeSampledBitmapFile.
		assertEquals(325, shown.getWidth());
	}

	@Test
	public void startingThemeFollowsNightMode() {
		TypedValue background = new TypedValue();
		Robolectric.buildActivity(SplashActivity.class).setup().get().getTheme().resolveAttribute(R.attr.windowSplashScreenBackground, background, true);
		assertEquals(Color.WHITE, background.data);
		// The night qualifier switches resources, so the splash background attribute must resolve
		// to black instead of white.
		RuntimeEnvironment.setQualifiers("+night");
		Robolectric.buildActivity(SplashActivity.class).setup().get().getTheme().resolveAttribute(R.attr.windowSplashScreenBackground, background, true);
		assertEquals(Color.BLACK, background.data);
	}
}
