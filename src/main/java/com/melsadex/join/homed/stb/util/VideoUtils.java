/*
 * Runs a two-step playback authorisation and offers an MD5 hex helper. play_authority asks the
 * server for authority info for a program and play type. When the reply has ret 0, its callback
 * calls Authority_verify, which resends those parameters plus the device id and an MD5 token. Both
 * requests run asynchronously, and their outcomes are only logged or printed.
 */
package com.melsadex.join.homed.stb.util;

import android.util.Log;

import cn.melsadex.android.net.http.RequestParams;

import com.melsadex.join.homed.lib.data.BaseResponse;
import com.melsadex.join.homed.lib.data.HomedAPI;
import com.melsadex.join.homed.lib.data.media.RespAuthorityInfo;
import com.melsadex.join.homed.stb.HomedDataManager;
import com.melsadex.join.homed.stb.StbApp;
import com.melsadex.join.protocol.a7.ServiceHelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class VideoUtils {

	public static final String AUTH_SALT = "AUTH_SALT_PLACEHOLDER";

	public static void play_authority(final String channel_id, final String type) {
		Log.d(VideoUtils.class.getName(), "play_authority channelid="
				+ channel_id);

		String url = HomedAPI.MEDIA_GET_AUTHORITY_INFO;
		RequestParams params = HomedDataManager.getRequestParams();
		params.put("programid", channel_id);
		params.put("playtype", type);
		params.put("protocol", "http");

		// The helper's root URL and serializer are set before each call; Authority_verify does the
		// same for its own endpoint.
		ServiceHelper sh = ServiceHelper.getHelper();
		sh.setRootUrl(url);
		sh.setSerializerType(ServiceHelper.SerializerType.JSON);
		sh.callServiceAsync(StbApp.sApp, params, RespAuthorityInfo.class,
				new ServiceHelper.ResponseHandlerT<RespAuthorityInfo>() {
					@Override
					public void onResponse(boolean success,
							RespAuthorityInfo result) {
						// A failed call or null result is dropped without logging; a non-zero ret
						// only logs the server message.
						if (success && result != null) {
							if (result.ret == 0) { // 获取鉴权信息成功
								Authority_verify(channel_id, type, result);
							} else {
								Log.d(VideoUtils.class.getName(), "result = "
										+ result.ret_msg);
							}
						}
					}
				});
	}

	private static void Authority_verify(String channel_id, String type,
			RespAuthorityInfo info) {

		String url = HomedAPI.MEDIA_AUTHORITY_VERIFY;
		RequestParams params = HomedDataManager.getRequestParams();
		params.put("programid", channel_id);
		params.put("playtype", type);
		params.put("protocol", "http");
		params.put("verifycode", HomedDataManager.getDeviceId());
		// The token is the MD5 of AUTH_SALT followed by the server-issued auth_random_sn, so it
		// differs for each serial.
		params.put("authtoken", getMD5(AUTH_SALT + info.auth_random_sn));

		ServiceHelper sh = ServiceHelper.getHelper();
		sh.setRootUrl(url);
		sh.setSerializerType(ServiceHelper.SerializerType.JSON);
		sh.callServiceAsync(StbApp.sApp, params, BaseResponse.class,
				new ServiceHelper.ResponseHandlerT<BaseResponse>() {
					@Override
					public void onResponse(boolean success,
							BaseResponse result) {
						if (success && result != null) {
							if (result.ret == 0) { // 认证验证成功
								System.out.println("鉴权验证成功！");
							} else {
								System.out.println("鉴权验证失败");
							}
						}
					}
				});
	}

	/**
	 * MD5摘要，返回32位小写十六进制字符串
	 */
	public static String getMD5(String info) {
		String md5Code = "";
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(info.getBytes());
			byte[] bytes = md5.digest();

			StringBuffer stringBuffer = new StringBuffer();
			for (int i = 0; i < bytes.length; i++) {
				int temp = bytes[i];
				// Java bytes are signed, so adding 256 turns -1 into 255 ("ff"). Values under 16
				// get a leading zero, so 10 becomes "0a", giving two hex digits per byte.
				if (temp < 0) {
					temp += 256;
				}
				if (temp < 16) {
					stringBuffer.append("0");
				}
				stringBuffer.append(Integer.toHexString(temp));
			}

			md5Code = stringBuffer.toString();

		} catch (NoSuchAlgorithmException e) {
			// On failure the stack trace is printed and the initial empty string is returned.
			e.printStackTrace();
		}
		return md5Code;
	}
}
