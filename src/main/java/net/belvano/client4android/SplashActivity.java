/*
 * Shows the launch screen, then sends the user to MainWeb, either directly or after a notice
 * dialog and permission requests. onCreate records the StartSplash flag and loads ExplicitFlag and
 * TryCount from preferences. It then forwards any Firebase dynamic link, or any VIEW intent
 * carrying web_url or type, straight to MainWeb; otherwise setControl prepares the screen and
 * startLogin arms a timer from the Duration resource. When the timer fires, goNext shows the
 * notice dialog once, and after it is confirmed intentActivity launches PermissionActivity.
 * permissionLauncher moves on to MainWeb when AllGrant is Y; otherwise it offers one retry and,
 * from the second refusal on, the app's system settings. TryCount and ExplicitFlag persist, so
 * both carry over to later launches.
 */
package net.belvano.client4android;

import androidx.core.splashscreen.SplashScreen;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;

import util.ContextHelper;
import util.PushUtil;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import net.belvano.client4android.browser.MainWeb;

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

public class SplashActivity extends AppCompatActivity {

	private ImageView splashImage;
	/**
	 * Set only by the timer task; goNext does nothing until it is true.
	 */
	private boolean timerFinished;
	/**
	 * The Runnable currently posted to handler, either the start timer or goNext's 300 ms retry;
	 * onDestroy removes it.
	 */
	private Runnable timerTask;
	private boolean imageClicked;
	private String primaryPermission;
	private String secondaryPermission;
	private String cameraPermission;
	private Handler handler;
	private long startTime;
	private MaterialDialog explicitDialog = null;
	private ContextHelper dialogHelper;
	/**
	 * Mirrors the ExplicitFlag preference ("1" means true) and becomes true when the notice dialog
	 * is confirmed.
	 */
	private boolean explicitFlag = false;
	/**
	 * Loaded from TryCount, raised by one on each PermissionActivity launch, and saved only when a
	 * request ends without a full grant.
	 */
	private int tryCount = 0;
	/**
	 * The StartSplash value as found before onCreate overwrites it; only logged here.
	 */
	private String startSplashFlag = null;

	private String logTag = "clientlog33";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate, as the androidx SplashScreen API requires.
		SplashScreen.installSplashScreen(this);

		// Read before writing, so startSplashFlag holds the value from before this launch while
		// later readers see Y.
		startSplashFlag = PushUtil.GetSharedPreferences( this, "StartSplash" );
		Log.i("clientlog33", "onCreate StartSplash: "+ startSplashFlag );
		PushUtil.SetSharedPreferences( this, "StartSplash", "Y" );

		Log.i("clientlog33", "onCreate StartSplash2: "+ PushUtil.GetSharedPreferences( this, "StartSplash" ) );

		super.onCreate(savedInstanceState);

		startTime = System.currentTimeMillis();
		Log.i(logTag, "onCreate: " + startTime);

		if ("1".equals(PushUtil.GetSharedPreferences( this, "ExplicitFlag" ))) {
			explicitFlag = true;
		}

		String saveTryCount = PushUtil.GetSharedPreferences(this, "TryCount");
		if (saveTryCount != null && !"".equals(saveTryCount)) {
			// parseInt throws on a non-numeric value; this class only ever stores String.valueOf
			// of an int here.
			tryCount = Integer.parseInt(saveTryCount);
		} else {
			tryCount = 0;
		}

		getWindow().setFlags( WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		setContentView( R.layout.web_splash );

		// The lookup is asynchronous, so onCreate carries on and starts the timer; if a link
		// arrives later, this listener starts MainWeb and finishes the activity.
		FirebaseDynamicLinks.getInstance().getDynamicLink(getIntent())
			.addOnSuccessListener(this, new OnSuccessListener<PendingDynamicLinkData>() {
				@Override
				public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
					// Get deep link from result (may be null if no link is found)
					if (pendingDynamicLinkData != null) {
						String webUrl = pendingDynamicLinkData.getLink().toString();
						// Everything after web_url= becomes the target; e.g.
						// ...?web_url=/board/list becomes the site URL followed by /board/list,
						// while a value containing http is used as is. If the split does not give
						// exactly two parts, the whole link is passed on.
						String[] urls = webUrl.split("web_url=");
						if (urls.length == 2 ) {
							webUrl = urls[1];
							if ( webUrl.indexOf("http") < 0 ) {
								webUrl = PushUtil.getSiteUrl(SplashActivity.this) + webUrl;
							}
						}
						// Records in preferences that this start came from a dynamic link.
						PushUtil.SetSharedPreferences( SplashActivity.this, "isDynamicLink", "Y");
						Intent intent = new Intent(SplashActivity.this, MainWeb.class);
						intent.putExtra("target_url", webUrl);
						startActivity(intent);
						finish();
					}
				}
			})
			.addOnFailureListener(this, new OnFailureListener() {
				@Override
				public void onFailure(@NonNull Exception e) {
					PushUtil.PrintLogInfo("getDynamicLink:onFailure" + e.getMessage());
				}
			});

		// A VIEW intent whose data has a non-empty web_url or type parameter is passed to MainWeb
		// with its full data URI; other VIEW intents continue with the normal splash flow.
		Intent intent = getIntent();
		if ( intent != null ) {
			String action = intent.getAction();
			if ( Intent.ACTION_VIEW.equals(action) ) {
				Uri data = intent.getData();
				if ( data != null ) {
					String webUrl = data.getQueryParameter("web_url");
					String pushType = data.getQueryParameter("type");
					if ( ( webUrl != null && ! "".equals(webUrl) ) || ( pushType != null && ! "".equals(pushType) ) ){
						// 푸시 메시지 데이터가 있으므로 MainWeb으로 넘겨 처리한다.
						Intent intent2 = new Intent(SplashActivity.this, MainWeb.class);
						intent2.setData(data);
						startActivity(intent2);
						// finish() does not end onCreate, so setControl and startLogin below still
						// run; onDestroy then removes the posted timer.
						finish();
					}
				}
			}
		}

		imageClicked = false;

		if ( PushUtil.CheckAppFirstExecute( this ) ) {
			// 앱 최초 실행 시 PushYn을 Y로 초기화한다.
			PushUtil.SetSharedPreferences( this, "PushYn", "Y" );
		}

		setControl();
		startLogin();
		 
	}

	private void startTimer( long duration ) {
		timerTask = new Runnable() {
			@Override
			public void run() {
				Log.i(logTag, "StartTimer.timerAction: " + startTime);
				timerFinished = true;
				goNext();
			}
		};
		// duration is in seconds; e.g. a Duration of 2 posts the task 2000 ms later.
		handler.postDelayed( timerTask, duration * 1000L );
	}

	public void goMain() {
		Intent intent = new Intent( this, MainWeb.class );
		startActivity( intent );
		finish();
	}

	public void goNext() {
		Log.i(logTag, "goNext: " + startTime);

		// Both the timer and a tap on the image call here; only calls after the timer has run go
		// further.
		if (timerFinished) {
			// The notice shows when first_dialog is empty; explicitDialog sets it to 1, so later
			// calls take the else branch.
			if ("".equals(PushUtil.GetSharedPreferences(this, "first_dialog"))) {
				explicitDialog();
			} else {
				Log.i(logTag, "goNext explicitFlag: " + startTime + "(" + explicitFlag + ")");

				// Once the notice is confirmed, the permission screen opens. Otherwise
				// first_dialog is cleared and goNext runs again 300 ms later, finds it empty and
				// shows the notice again.
				if (explicitFlag) {
					intentActivity();
				} else {
					PushUtil.SetSharedPreferences(SplashActivity.this, "first_dialog", "");
					// 다시 재호출 한다.
					timerTask = new Runnable() {
						@Override
						public void run() {
							Log.i( logTag, "goNext recall later 300 ms");
							goNext();
						}
					};
					handler.postDelayed( timerTask, 300 );
				}
			}
		}
	}

	public void startLogin() {
		// The Duration resource must hold an integer string, or parseInt throws.
		int second = Integer.parseInt(getResources().getString( R.string.Duration ));
		startTimer( second );
	}

	public void intentActivity() {
		Log.i(logTag, "intentActivity: " + startTime);
		// Counted before the launch, so the result callback sees this attempt; e.g. a stored count
		// of 1 becomes 2 here.
		tryCount = tryCount + 1;

		Intent intent = new Intent(this, PermissionActivity.class);
		intent.putExtra("TryCount", tryCount);
		permissionLauncher.launch(intent);
	}

	public void rotateImage(){
		// 저장된 스플래시 이미지 경로를 초기화한다.
		PushUtil.SetSharedPreferences(this, "Splash", "");
		if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
			Matrix matrix = new Matrix();
			// In landscape the bundled image is turned 90 degrees clockwise before display.
			matrix.postRotate( 90 );
			Bitmap srcBmp = BitmapFactory.decodeResource( getResources(), R.drawable.splash );
			Bitmap dstBmp = Bitmap.createBitmap( srcBmp, 0, 0, srcBmp.getWidth(), srcBmp.getHeight(), matrix, true);
			splashImage.setImageBitmap( dstBmp );
		} else {
			splashImage.setImageResource( R.drawable.splash ); 
		}
	}

	/**
	 * Must run before startLogin, because it creates handler, which startTimer posts to.
	 */
	public void setControl() {
		handler = new Handler();
		timerFinished = false;
		dialogHelper = new ContextHelper( this );
		if ( "Y".equals(PushUtil.getMyData(this, "LocationGps")) ) {
			primaryPermission = Manifest.permission.ACCESS_FINE_LOCATION;
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
				secondaryPermission = Manifest.permission.POST_NOTIFICATIONS;
			} else {
				secondaryPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
			}
			cameraPermission = Manifest.permission.CAMERA;
		} else {
			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
				primaryPermission = Manifest.permission.POST_NOTIFICATIONS;
			} else {
				primaryPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
			}
			secondaryPermission = Manifest.permission.CAMERA;
		}
		splashImage = findViewById(R.id.ivSplash);

		// 스플래시 이미지가 저장된 경로
		String splashFile = PushUtil.GetSharedPreferences( this, "Splash" );
		// A stored path is used only while its file exists; an empty path or a missing file falls
		// back to rotateImage, which also clears the preference.
		if ( splashFile != null && ! "".equals( splashFile ) ) {
			File file = new File(splashFile);
			if (file.exists()) {
				WindowManager wm = getWindowManager();
				Display display = wm.getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				int width = size.x;
				int height = size.y;
				int orientation = getResources().getConfiguration().orientation;
				Bitmap image;
				if ( orientation == Configuration.ORIENTATION_LANDSCAPE ) { // 가로 보기
					// Landscape passes width*width/height and width; e.g. a 2400x1080 display
					// passes 5333 and 2400.
					image = PushUtil.decodeSampledBitmapFile( splashFile, width * width / height, width);
				} else {
					image = PushUtil.decodeSampledBitmapFile( splashFile, width, height);
				}
				splashImage.setImageBitmap( image );
			} else {
				rotateImage();
			}
		} else {
			rotateImage();
		}
		splashImage.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(logTag, "ivSplash.setOnClickListener: " + startTime);
				imageClicked = true;
				// A tap advances only once timerFinished is true; goNext ignores earlier taps.
				goNext();
			}
		});
		String versionCode = PushUtil.GetSharedPreferences(this, "VersionCode");
		// VersionCode and VersionName are written only while VersionCode is not yet stored, so
		// they keep the values from the first run that stored them.
		if ( versionCode == null || "".equals(versionCode) ) {
			// 앱의 버전을 체크하는 처리
			PackageInfo packageInfo = null;
			try {
				packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			PushUtil.SetSharedPreferences(this, "VersionCode", String.valueOf(packageInfo.versionCode));
			PushUtil.SetSharedPreferences(this, "VersionName", packageInfo.versionName);
		}
	}

	public void moveNext() {
		goMain();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Applies the same push and web_url forwarding as onCreate when this instance receives a
		// new intent.
		super.onNewIntent( intent );

		if ( intent != null ) {
			String action = intent.getAction();
			if ( Intent.ACTION_VIEW.equals(action) ) {
				Uri data = intent.getData();
				if ( data != null ) {
					String webUrl = data.getQueryParameter("web_url");
					String pushType = data.getQueryParameter("type");
					if ( ( webUrl != null && ! "".equals(webUrl) ) || ( pushType != null && ! "".equals(pushType) ) ){
						// 푸시 메시지 데이터가 있으므로 MainWeb으로 넘겨 처리한다.
						Intent intent2 = new Intent(SplashActivity.this, MainWeb.class);
						intent2.setData(data);
						startActivity(intent2);
						finish();
					}
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
		super.onConfigurationChanged( newConfig );
		// Each configuration change delivered here reopens the notice dialog until it has been
		// confirmed.
		if (explicitFlag == false) {
			explicitDialog();
		}
	}
	
	@Override 
	public void setRequestedOrientation( int requestedOrientation ) {
		// 오레오(API 26)에서는 화면 방향을 지정하지 않는다.
		if ( Build.VERSION.SDK_INT != Build.VERSION_CODES.O ) {
			super.setRequestedOrientation(requestedOrientation);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Removes the pending timer or retry, so goNext does not run after the activity is
		// destroyed.
		handler.removeCallbacks(timerTask);
	}

	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			// 백버튼을 눌렀을때, 앱을 종료한다.
			finish();
			return true;
		}
		return super.onKeyDown( keyCode, event );
	}

	@Override
	public Resources.Theme getTheme() {
		Resources.Theme theme = super.getTheme();
		// Only the night bits of uiMode choose the overlay; an undefined night mode applies
		// neither style.
		switch (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
			case Configuration.UI_MODE_NIGHT_NO:    // Night mode is not active, we're using the light theme
				theme.applyStyle(R.style.Theme_App_Starting_white, true);
				break;

			case Configuration.UI_MODE_NIGHT_YES:   // Night mode is active, we're using dark theme
				setTheme(R.style.Theme_App_Starting_black);
				theme.applyStyle(R.style.Theme_App_Starting_black, true);
				break;

		}

		return theme;
	}
	
	/**
	 * Launched for the app's system details screen; any result other than RESULT_OK closes the
	 * splash.
	 */
	private ActivityResultLauncher<Intent> settingsLauncher =  registerForActivityResult( new StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
		@Override
		public void onActivityResult(ActivityResult result) {
			Log.i(logTag, "ActivityResultLauncher onActivityResult: " + startTime );
			if ( result.getResultCode() != Activity.RESULT_OK ) {
				finish();
			}
		}
	});

	/**
	 * Receives PermissionActivity's answer: RESULT_OK with AllGrant Y goes to MainWeb, and any
	 * other result code closes the splash.
	 */
	private ActivityResultLauncher<Intent> permissionLauncher =  registerForActivityResult( new StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
		@Override
		public void onActivityResult(ActivityResult result) {
			Log.i(logTag, "ActivityResultLauncher onActivityResult: "+ startTime );
			if ( result.getResultCode() == Activity.RESULT_OK ) {
				String allGrant = result.getData().getStringExtra( "AllGrant" );
				if ( "Y".equals(allGrant) ) {
					moveNext();
				} else {
					Log.i(logTag, "onActivityResult StartTimer.timerAction: " );
					Log.i(logTag, "SetSharedPreferences tryCount: "+ String.valueOf(tryCount) );
					// Stored only after a refusal, so the next launch continues from it; e.g. a
					// stored 1 becomes 2 on the next launch, and a refusal then goes straight to
					// the settings dialog.
					PushUtil.SetSharedPreferences(SplashActivity.this, "TryCount", String.valueOf(tryCount));

					// On the first refusal, one dialog button retries through intentActivity and
					// the other closes the splash.
					if (tryCount == 1) {
						MaterialDialog.SingleButtonCallback negativeListener = new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(MaterialDialog dialog, DialogAction which) {
								finish();
							}
						};
						MaterialDialog.SingleButtonCallback positiveListenser = new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(MaterialDialog dialog, DialogAction which) {
								intentActivity();
							}
						};
						dialogHelper.alertMessage_cancelable(R.string.notice_title, getString(R.string.message_permission_finish), R.string.permission_positive, R.string.permission_negative, negativeListener, positiveListenser);
					} else if (tryCount >= 2) {
						setupDialog();   //2회 이상이면 설정 화면으로 보낸다.
					}
				}
			} else {
				finish();
			}
		}
	});
	
	/**
	 * Offers either this package's system app details screen, opened through settingsLauncher, or
	 * closing the app.
	 */
	public void setupDialog() {
		MaterialDialog.SingleButtonCallback negativeListener = new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {
				finish();
			}
		};
		MaterialDialog.SingleButtonCallback positiveListenser = new MaterialDialog.SingleButtonCallback() {
			@Override
			public void onClick(MaterialDialog dialog, DialogAction which) {
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setData(Uri.parse("package:"+getPackageName() ));
				settingsLauncher.launch(intent);
			}
		};
		dialogHelper.alertMessage_cancelable(R.string.notice_title, getString(R.string.message_permission_finish), R.string.permission_positive, R.string.permission_setup, negativeListener, positiveListenser);
	}

	public void explicitDialog() {
		// Marks the notice as shown, so goNext takes its other branch on later calls.
		PushUtil.SetSharedPreferences(SplashActivity.this, "first_dialog", "1");
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
 				Log.i(logTag, "explicitDialog onClick: " + startTime);
				// Persisting ExplicitFlag lets later launches skip the notice and open the
				// permission screen once the timer fires.
				PushUtil.SetSharedPreferences(SplashActivity.this, "ExplicitFlag", "1");
				explicitFlag = true;
				intentActivity();
				explicitDialog.dismiss();
			}
		};
		// A dialog already on screen is dismissed first, so repeated configuration changes do not
		// stack copies.
		if (explicitDialog != null) explicitDialog.dismiss();
		explicitDialog = dialogHelper.alertMessageWitheExplicit(R.string.notice_title, getString(R.string.message_finish), listener, R.layout.explicit_dialog);
	}
}
