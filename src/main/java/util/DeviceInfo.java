/*
 * Gives the backend a per-install id: the first call finds DeviceUuid empty and saves a random
 * UUID, and later calls parse the saved one.
 */
package util;

import android.content.Context;

import java.util.UUID;

/**
 * This device's UUID: made once, then kept in the app's preferences.
 */
public class DeviceInfo {
	private final Context context;

	public DeviceInfo(Context context) {
		this.context = context;
	}

	/**
	 * Synchronized on this object, so concurrent calls on one instance save at most one UUID.
	 */
	public synchronized UUID getDeviceUuid() {
		String saved = PushUtil.GetSharedPreferences(context, "DeviceUuid");
		if ("".equals(saved)) {
			saved = UUID.randomUUID().toString();
			PushUtil.SetSharedPreferences(context, "DeviceUuid", saved);
		}
		return UUID.fromString(saved);
	}
}
