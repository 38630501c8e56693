/*
 * Declares the three multipart POST calls the app sends to the backend, each resolved against the
 * site URL by ApiClientFactory: a page of the 1:1 message list, a receipt for a push, and a
 * liveness report. Every call carries appnum and device_uuid as text parts. PushUtil builds those
 * parts and enqueues the two report calls, whose bodies it only checks for failure.
 */
package net.belvano.client4android.Util;

import net.belvano.client4android.data.ReceiveOne2OneData;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

/**
 * The web backend's API (paths relative to the site URL). The stand-in in stubs/backend answers
 * the same paths and parts.
 */
public interface ServiceAPI {
	@Multipart
	@POST("api/one2one/list")
	Call<ReceiveOne2OneData> getOneList(@Part("appnum") RequestBody appnum, @Part("page_size") RequestBody pageSize,
			@Part("page") RequestBody page, @Part("device_uuid") RequestBody deviceUuid);

	@Multipart
	@POST("api/push/receive")
	Call<ResponseBody> sendReceiveInfo(@Part("appnum") RequestBody appnum, @Part("seq_no") RequestBody seqNo,
			@Part("device_uuid") RequestBody deviceUuid);

	@Multipart
	@POST("api/push/live")
	Call<ResponseBody> updateLiveOK(@Part("appnum") RequestBody appnum, @Part("os_type_no") RequestBody osTypeNo,
			@Part("device_uuid") RequestBody deviceUuid);
}
