/*
 * Asks the user for up to four runtime permissions and reports back to the caller with an AllGrant
 * extra of Y or N. onCreate takes the permission names from the permission_name intent extra, or,
 * when that extra is absent, picks a set from the LocationGps setting and the Android version.
 * buildPermissionList then packs them into an array, and requestMissingPermissions checks which
 * are not yet granted. Only the missing ones go to the system request: if none are missing the
 * activity finishes at once with Y, otherwise onPermissionsResult finishes with the outcome. The
 * result code is always RESULT_OK, so callers must read AllGrant to learn the outcome.
 */
package net.belvano.client4android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import androidx.activity.result.contract.ActivityResultContracts;

import util.ContextHelper;
import util.PushUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PermissionActivity extends AppCompatActivity  {
	/**
	 * Rebuilt on every requestMissingPermissions call with each entry of permissionList that is
	 * not yet granted.
	 */
	private List<String> missingPermissions = null;

	private String firstPermission;
	private String secondPermission;
	private String thirdPermission;
	private String fourthPermission;
	private String[] permissionList;

	private String logTag = "clientlog33";
	private ContextHelper dialogHelper;
	/**
	 * How many of the four permission fields are in use; it sets the length of permissionList.
	 */
	private int permissionCount;
	private ActivityResultContracts.RequestMultiplePermissions permissionContract = new ActivityResultContracts.RequestMultiplePermissions();
	/**
	 * Registered in a field initializer so it exists before the activity is started, as the
	 * Activity Result API requires; each answer is passed to onPermissionsResult.
	 */
	private ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult( permissionContract, result -> onPermissionsResult(result));

	@Override
	protected void onDestroy() {
		super.onDestroy();

		permissionLauncher.unregister();
		Log.i(logTag, "PermissionActivity onDestroy: ");

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		window.setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.permission);
		
		dialogHelper = new ContextHelper( this );

		Log.i(logTag, "PermissionActivity onCreate: ");
		
		Intent intent = getIntent();
		String[] permissionNames = intent.getStringArrayExtra( "permission_name" );
		if ( permissionNames != null ) {
			// Lengths 1 to 4 copy that many names, in order, into the permission fields.
			permissionCount = permissionNames.length;
			if ( permissionCount == 4 ) {
				firstPermission = permissionNames[0];
				secondPermission = permissionNames[1];
				thirdPermission = permissionNames[2];
				fourthPermission = permissionNames[3];
			} else if ( permissionCount == 3 ) {
				firstPermission = permissionNames[0];
				secondPermission = permissionNames[1];
				thirdPermission = permissionNames[2];
			} else if ( permissionCount == 2 ) {
				firstPermission = permissionNames[0];
				secondPermission = permissionNames[1];
			} else if ( permissionCount == 1 ) {
				firstPermission = permissionNames[0];
			}
		} else {
			// PermissionActivity가 독립적으로 사용되는 경우
			if ( "Y".equals(PushUtil.getMyData( this, "LocationGps" )) ) {
				// 위치기반 서비스가 사용되는 경우
				firstPermission = Manifest.permission.ACCESS_FINE_LOCATION;
				// The notifications permission and READ_MEDIA_IMAGES exist only from Android 13,
				// so older versions ask for external storage access instead.
				if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
					permissionCount = 4;
					secondPermission = Manifest.permission.POST_NOTIFICATIONS;
					thirdPermission = Manifest.permission.CAMERA;
					fourthPermission = Manifest.permission.READ_MEDIA_IMAGES;
				} else {
					permissionCount = 3;
					secondPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
					thirdPermission = Manifest.permission.CAMERA;
				}
			} else {
				// 일반적인 상황에서 필요한 권한만 체크된다.
				permissionCount = 3;
				if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
					firstPermission = Manifest.permission.POST_NOTIFICATIONS;
					secondPermission = Manifest.permission.CAMERA;
					thirdPermission = Manifest.permission.READ_MEDIA_IMAGES;
				} else {
					firstPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
					secondPermission = Manifest.permission.CAMERA;
					thirdPermission = Manifest.permission.READ_EXTERNAL_STORAGE;
				}
			}
		}

		// Runs directly from onCreate, so the system dialog, or an immediate finish, follows as
		// soon as the activity is created.
		buildPermissionList();
		
	}

	private void buildPermissionList() {
		Log.i(logTag, "PermissionActivity checkMyPermission: ");
		//최초 권한을 체크한다.
		permissionList = new String[ permissionCount ];
		if ( permissionCount == 4 ) {
			permissionList[0] = firstPermission;
			permissionList[1] = secondPermission;
			permissionList[2] = thirdPermission;
			permissionList[3] = fourthPermission;
		} else if ( permissionCount == 3 ){
			permissionList[0] = firstPermission;
			permissionList[1] = secondPermission;
			permissionList[2] = thirdPermission;
		} else if ( permissionCount == 2 ){
			permissionList[0] = firstPermission;
			permissionList[1] = secondPermission;
		} else if ( permissionCount == 1 ){
			permissionList[0] = firstPermission;
		}
		requestMissingPermissions();
	}

	/**
	 * result maps each requested permission to whether it was granted; a single false, e.g.
	 * {CAMERA=true, POST_NOTIFICATIONS=false}, gives AllGrant N. An empty map has no false value
	 * and so gives Y.
	 */
	private void onPermissionsResult(Map<String, Boolean> result) {
		Log.i(logTag, "PermissionActivity Launcher result: " + result.toString());

		Intent intent = new Intent();
		intent.putExtra( "AllGrant", result.containsValue(Boolean.FALSE) ? "N" : "Y" );
		setResult( Activity.RESULT_OK, intent );
		finish();
	}

	private void requestMissingPermissions() {
		missingPermissions = new ArrayList<>();
		// Each name is checked on its own, so permissions granted earlier are left out of the
		// request; e.g. with CAMERA granted and POST_NOTIFICATIONS not, only POST_NOTIFICATIONS is
		// requested.
		for (String permission : permissionList) {
			int result = ContextCompat.checkSelfPermission(this, permission);
			if (result != PackageManager.PERMISSION_GRANTED) {
				missingPermissions.add(permission);
			}
		}
		if (!missingPermissions.isEmpty()) {
			// request all missing permissions
			permissionLauncher.launch( missingPermissions.toArray(new String[missingPermissions.size()]) );

		} else {
			// all permissions are granted
			Intent intent = new Intent();
			// Uses the same result shape as onPermissionsResult, so the caller handles both paths
			// alike.
			intent.putExtra( "AllGrant", "Y" );
			setResult( Activity.RESULT_OK, intent );
			finish();
		}
	}
}
