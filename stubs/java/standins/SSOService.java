package standins;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.zalrelor.uac.android.common.aidl.SSOInvoker;
import com.zalrelor.uac.android.common.callback.IActivityResponse;

import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for the companion account app's sign-in service (package com.zalrelor.uac.android,
 * action com.zalrelor.uac.START_SSO). It answers the SDK's calls from its own state: the user signed
 * in on it, with an account, a session and a token, or none (error 1107 for all but isLogin).
 */
public class SSOService extends Service {
	/** username, openId, localAvatarUrl, uid, sid, accessToken, refreshToken, expireTimeMillis */
	private static Bundle user = null;
	/** The last authorization code that it issued. */
	public static String authCode = null;

	public static void signIn(Bundle signedIn) {
		user = signedIn;
	}

	private final SSOInvoker.Stub invoker = new SSOInvoker.Stub() {
		@Override
		public void invoke(String method, Bundle input, IActivityResponse response) throws RemoteException {
			Bundle out = new Bundle();
			if ("isLogin".equals(method)) {
				out.putString("login", user == null ? "0" : "1");
			} else if (user == null) {
				response.onError(1107, "no user signed in");
				return;
			} else if ("getDefaultAccount".equals(method)) {
				copy(out, "username", "openId", "localAvatarUrl");
			} else if ("getDefaultSession".equals(method)) {
				copy(out, "uid", "sid");
			} else if ("login".equals(method)) {
				copy(out, "openId", "accessToken", "refreshToken", "expireTimeMillis");
			} else if ("getAuthCode".equals(method)) {
				authCode = UUID.randomUUID().toString();
				out.putString("authCode", authCode);
			} else if (!"showUserInfo".equals(method)) {
				response.onError(4011, "unknown method " + method);
				return;
			}
			response.onResult(out);
		}
	};

	private static void copy(Bundle out, String... keys) {
		Bundle values = new Bundle(user);
		values.keySet().retainAll(Arrays.asList(keys));
		out.putAll(values);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return invoker;
	}
}
