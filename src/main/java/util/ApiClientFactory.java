/*
 * Builds Retrofit services that call the site URL, parse JSON with Gson and deliver callbacks on
 * the main thread.
 */
package util;

import android.content.Context;

import androidx.core.content.ContextCompat;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit services at the site URL (PushUtil.getSiteUrl), reading JSON with Gson; their callbacks
 * run on the main thread.
 */
public class ApiClientFactory {
	private final Context context;

	public ApiClientFactory(Context context) {
		this.context = context;
	}

	public <T> T createService(Class<T> service) {
		// A new Retrofit is built at each call and reads the site URL then, so a changed SiteUrl
		// preference reaches later services; Retrofit's baseUrl needs the trailing "/" that
		// getSiteUrl adds.
		Retrofit retrofit = new Retrofit.Builder()
				.baseUrl(PushUtil.getSiteUrl(context))
				.addConverterFactory(GsonConverterFactory.create())
				.callbackExecutor(ContextCompat.getMainExecutor(context))
				.build();
		return retrofit.create(service);
	}
}
