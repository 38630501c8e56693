/*
 * Keeps the app's string preferences in one private file, posts push notifications whose tap
 * reopens SplashActivity with the push's path, and reports receipt and liveness to the backend
 * through ServiceAPI. A missing preference reads as "", which DeviceInfo, getSiteUrl and
 * CheckAppFirstExecute treat as not set. Each report builds a Retrofit service from
 * ApiClientFactory, sends text parts plus the device UUID, and only logs failures.
 */
package util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.List;
import java.util.Map;

import net.belvano.client4android.R;
import net.belvano.client4android.SplashActivity;
import net.belvano.client4android.Util.ServiceAPI;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The app's preferences, its push notifications and its reports to the backend.
 */
public final class PushUtil {
	/**
	 * One file name for every key, so all readers and writers share the same store; changing it
	 * loses saved values such as DeviceUuid and SiteUrl.
	 */
	private static final String PREFERENCES = "client4android";
	private static final String LOG_TAG = "clientlog33";
	/**
	 * On API 26 and later a notification needs an existing channel, so displayNotification creates
	 * this one before each post.
	 */
	private static final String CHANNEL_ID = "push";

	private PushUtil() {
	}

	public static String GetSharedPreferences(Context context, String key) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(key, "");
	}

	public static void SetSharedPreferences(Context context, String key, String value) {
		// apply writes to disk in the background but updates the in-memory copy at once, so a read
		// right after sees the new value.
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}

	/** A value that the web side stored, such as LocationGps. */
	public static String getMyData(Context context, String key) {
		return GetSharedPreferences(context, key);
	}

	public static void PrintLogInfo(String message) {
		Log.i(LOG_TAG, message);
	}

	/** The SiteUrl preference when set, else the site_url string; it ends in "/". */
	public static String getSiteUrl(Context context) {
		String siteUrl = GetSharedPreferences(context, "SiteUrl");
		if ("".equals(siteUrl)) {
			siteUrl = context.getString(R.string.site_url);
		}
		// Example: a site URL without a final slash gets one, so Retrofit's baseUrl accepts it and
		// MainWeb can append a relative path directly.
		return siteUrl.endsWith("/") ? siteUrl : siteUrl + "/";
	}

	/**
	 * True only on the first call since the preferences were created; any non-empty FirstExecute
	 * counts as already run, and writing N makes every later call return false.
	 */
	public static boolean CheckAppFirstExecute(Context context) {
		if (!"".equals(GetSharedPreferences(context, "FirstExecute"))) {
			return false;
		}
		SetSharedPreferences(context, "FirstExecute", "N");
		return true;
	}

	/** The file decoded at the largest power-of-two sample size that keeps it at least reqWidth by reqHeight. */
	public static Bitmap decodeSampledBitmapFile(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int inSampleSize = 1;
		// Example: a 1300x1900 file with 300x400 requested passes at 2 (650x950) and 4 (325x475),
		// then fails at 8 (162 < 300), so it decodes at 4 as 325x475.
		while (options.outWidth / (inSampleSize * 2) >= reqWidth && options.outHeight / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/** Wakes the screen for a moment when it is off, so that the push is seen; returns whether it was on. */
	@SuppressWarnings("deprecation")
	public static boolean isScreenOn(Context context) {
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		boolean screenOn = powerManager.isInteractive();
		if (!screenOn) {
			// The lock is given a 3000 ms timeout, so it releases itself and needs no release
			// call; the returned value is the state from before the wake.
			PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
					PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "client4android:push");
			wakeLock.acquire(3000);
		}
		return screenOn;
	}

	/** Posts notification id; a tap opens SplashActivity with web_url = msgPath and type = pushType. */
	public static void displayNotification(Context context, Map<String, String> msg, int id, boolean sound, boolean vibrate) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name),
					NotificationManager.IMPORTANCE_HIGH);
			context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
		}

		// Example: msgPath "event/12" with pushType 1 gives the site URL plus
		// ?web_url=event%2F12&type=1; SplashActivity passes this data on to MainWeb, which reads
		// web_url.
		Uri.Builder data = Uri.parse(getSiteUrl(context)).buildUpon();
		if (msg.get("msgPath") != null) {
			data.appendQueryParameter("web_url", msg.get("msgPath"));
		}
		if (msg.get("pushType") != null) {
			data.appendQueryParameter("type", msg.get("pushType"));
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, data.build(), context, SplashActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The notification id is the request code, so each notification gets its own PendingIntent
		// and FLAG_UPDATE_CURRENT cannot overwrite another's data; Android 12 and later require a
		// mutability flag.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// Example: sound true and vibrate false gives DEFAULT_SOUND alone; both false gives 0, a
		// silent post.
		int defaults = (sound ? NotificationCompat.DEFAULT_SOUND : 0) | (vibrate ? NotificationCompat.DEFAULT_VIBRATE : 0);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setContentTitle(msg.get("contentTitle"))
				.setContentText(msg.get("message"))
				.setTicker(msg.get("tickerText"))
				.setDefaults(defaults)
				.setAutoCancel(true)
				.setContentIntent(pendingIntent);
		// Posting again with an id already shown replaces that notification; MessageAlert later
		// cancels by the same id.
		NotificationManagerCompat.from(context).notify(id, builder.build());
	}

	/** Reports to the backend that this device received push seqNo. */
	public static void sendReceiveInfo(Context context, String seqNo) {
		ServiceAPI api = new ApiClientFactory(context).createService(ServiceAPI.class);
		api.sendReceiveInfo(part(context.getString(R.string.app_number)), part(seqNo), deviceUuid(context))
				.enqueue(logFailure("sendReceiveInfo"));
	}

	/** Reports to the backend that the app on this device is alive (a silent push's check). */
	public static void updateLiveOK(Context context, String appNumber, String osTypeNo) {
		ServiceAPI api = new ApiClientFactory(context).createService(ServiceAPI.class);
		api.updateLiveOK(part(appNumber), part(osTypeNo), deviceUuid(context))
				.enqueue(logFailure("updateLiveOK"));
	}

	/** Keeps the API's session cookies for the site URL, where MainWeb's WebView sends them. */
	public static void setCookieDataFromApi(Context context, List<String> cookies) {
		CookieManager cookieManager = CookieManager.getInstance();
		for (String cookie : cookies) {
			cookieManager.setCookie(getSiteUrl(context), cookie);
		}
		cookieManager.flush();
	}

	/**
	 * The UUID is created and saved on first use through DeviceInfo, so every report sends the
	 * same device_uuid.
	 */
	private static RequestBody deviceUuid(Context context) {
		return part(new DeviceInfo(context).getDeviceUuid().toString());
	}

	// Retrofit leaves out a part whose body is null
	private static RequestBody part(String value) {
		return value == null ? null : RequestBody.create(MediaType.parse("multipart/form-data"), value);
	}

	/**
	 * Callbacks run on the main thread via ApiClientFactory's executor; a success body is ignored,
	 * while an HTTP error code or a transport failure is logged with the call's name.
	 */
	private static Callback<ResponseBody> logFailure(final String name) {
		return new Callback<ResponseBody>() {
			@Override
			public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
				if (!response.isSuccessful()) {
					PrintLogInfo(name + " error: " + response.code());
				}
			}

			@Override
			public void onFailure(Call<ResponseBody> call, Throwable t) {
				PrintLogInfo(name + " error: " + t.getMessage());
			}
		};
	}
}
