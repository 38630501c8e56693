/*
 * Sets up process-wide libraries once when the app process starts: multidex before other classes
 * load, then Glide's view tag id, the Kakao SDK only when its key resource is non-empty, a
 * StartSplash preference on older Android versions, and Firebase.
 */
package net.belvano.client4android;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.google.firebase.FirebaseApp;
import com.kakao.sdk.common.KakaoSdk;

import util.PushUtil;

import androidx.multidex.MultiDex;

import com.bumptech.glide.request.target.ViewTarget;

public class MyApplication extends Application {

	@Override	
	protected void attachBaseContext( Context base) {
		super.attachBaseContext(base);

		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Load 이미지 cache tag
		ViewTarget.setTagId( R.id.glide_request );

		if ( ! "".equals(getString(R.string.kakao_app_key)) ) {
			KakaoSdk.init(this, getString(R.string.kakao_app_key)); // KakaoSdk 초기화
		}
		
		// Below Android 13 (TIRAMISU) StartSplash is set to Y at every process start;
		// SplashActivity reads the previous value before setting it to Y itself.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			PushUtil.SetSharedPreferences(this, "StartSplash", "Y");
		}

		// a phone's Firebase provider does this; Robolectric runs no manifest provider
		FirebaseApp.initializeApp(this);
	}

}
