// Stand-in for Kakao's Android SDK (sign-in), which Maven Central does not serve.
// It only keeps the app key that MyApplication hands it; it signs nobody in.
package com.kakao.sdk.common;

import android.content.Context;

public final class KakaoSdk {
	private static String appKey;

	private KakaoSdk() {
	}

	/**
	 * The context is ignored here, unlike Kakao's SDK, which keeps the application context for its
	 * later calls.
	 */
	public static void init(Context context, String appKey) {
		KakaoSdk.appKey = appKey;
	}
}
