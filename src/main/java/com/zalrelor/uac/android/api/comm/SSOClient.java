/*
 * Runs a named method on the sign-in service and passes its result, error or cancel to the
 * caller's listener. A connection that can't be had, or a remote call that throws, also ends on
 * that same listener as an ErrInfo.
 */
package com.zalrelor.uac.android.api.comm;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.zalrelor.uac.android.api.ErrInfo;
import com.zalrelor.uac.android.common.aidl.SSOInvoker;
import com.zalrelor.uac.android.common.callback.IActivityResponse;
import com.zalrelor.uac.android.common.util.LOG;

/**
 * Calls the companion account app's sign-in service, connected through SSOConnMgr. A service that
 * can't be bound gives 4003, a failed call 4006.
 */
public class SSOClient {
	private static final String TAG = "SSOClient";

	private Context context = null;

	public SSOClient(Context context) {
		this.context = context;
	}

	public void invoke(final String method, final Bundle input, final OnResultListener listener) {
		final SSOConnMgr connMgr = SSOConnMgr.getSSOConnMgr(context);
		boolean connected = connMgr.getConnection(new SSOConnMgr.OnConnListener() {
			@Override
			public void onConnected(SSOInvoker invoker) {
				try {
					// The Stub is the callback the service answers through; each of its three
					// outcomes goes straight to the matching listener method, with code and
					// message wrapped in an ErrInfo.
					invoker.invoke(method, input, new IActivityResponse.Stub() {
						@Override
						public void onResult(Bundle bundle) {
							listener.onResult(bundle);
						}

						@Override
						public void onError(int error, String errorMsg) {
							listener.onError(new ErrInfo(error, errorMsg));
						}

						@Override
						public void onCancel() {
							listener.onCancel();
						}
					});
				} catch (RemoteException e) {
					LOG.e(TAG, "[method:" + method + "] invoke sso failed(RemoteException)", e);
					// The connection manager is reset before the error reaches the listener.
					connMgr.reset();
					listener.onError(new ErrInfo(4006));
				}
			}
		});
		// A connection that can't be had is reported here, on the caller's thread, before invoke
		// returns.
		if (!connected) {
			LOG.e(TAG, "[method:" + method + "] connect sso service failed");
			listener.onError(new ErrInfo(4003));
		}
	}
}
