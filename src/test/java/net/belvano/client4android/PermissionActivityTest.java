/*
 * Checks PermissionActivity under Robolectric: from the permission_name extra, or a default list
 * when that extra is absent, it requests only the permissions not yet granted, then finishes with
 * RESULT_OK and an AllGrant extra of Y or N. The defaults depend on the LocationGps preference.
 */
package net.belvano.client4android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import util.PushUtil;

@RunWith(RobolectricTestRunner.class)
public class PermissionActivityTest {

	/**
	 * Every answer must come back as RESULT_OK; success or failure travels only in AllGrant.
	 */
	private static String allGrant(PermissionActivity activity) {
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		return shadowOf(activity).getResultIntent().getStringExtra("AllGrant");
	}

	@Test
	public void asksOnlyForMissingPermissionsAndReportsTheAnswer() {
		// Camera is granted in advance, so only location is expected in the request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		Intent intent = new Intent().putExtra("permission_name", new String[] {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION});

		PermissionActivity denied = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
		ShadowActivity.PermissionsRequest request = shadowOf(denied).getLastRequestedPermission();
		assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);
		// The test answers the recorded request by hand, since Robolectric shows no system dialog.
		denied.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("N", allGrant(denied));

		// Denying granted nothing, so a second activity with the same intent asks for location
		// again.
		PermissionActivity granted = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
		request = shadowOf(granted).getLastRequestedPermission();
		granted.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals("Y", allGrant(granted));
	}

	@Test
	public void defaultsFollowLocationGps() {
		// Without an extra, and with LocationGps unset, the request holds notification, camera and
		// media images in that order.
		PermissionActivity plain = Robolectric.buildActivity(PermissionActivity.class).setup().get();
		assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES},
				shadowOf(plain).getLastRequestedPermission().requestedPermissions);

		// Preferences outlast the activity, so the next one built sees LocationGps Y and puts fine
		// location first.
		PushUtil.SetSharedPreferences(plain, "LocationGps", "Y");
		PermissionActivity located = Robolectric.buildActivity(PermissionActivity.class).setup().get();
		assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
				Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES},
				shadowOf(located).getLastRequestedPermission().requestedPermissions);
	}
}
