/*
 * Lets a remote callback travel inside a Parcel: writing keeps only its binder, and reading makes
 * a proxy from that binder. The three on* methods then forward to the other side, logging a
 * RemoteException instead of throwing it.
 */
package com.zalrelor.uac.android.common.callback;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.zalrelor.uac.android.common.util.LOG;

/**
 * Carries an IActivityResponse in an Intent to the screen that answers it, and calls through to
 * it. A call that fails is logged.
 */
public class ActivityResponse implements Parcelable {
	private static final String TAG = "ActivityResponse";

	private IActivityResponse response = null;

	public ActivityResponse(IActivityResponse response) {
		this.response = response;
	}

	/**
	 * A failed call is logged and not rethrown, so the caller can't tell whether the other side
	 * got the result.
	 */
	public void onResult(Bundle bundle) {
		try {
			response.onResult(bundle);
		} catch (RemoteException e) {
			LOG.e(TAG, "on result failed(RemoteException)", e);
		}
	}

	public void onError(int error, String errorMsg) {
		try {
			response.onError(error, errorMsg);
		} catch (RemoteException e) {
			LOG.e(TAG, "[error:" + error + "] on error failed(RemoteException)", e);
		}
	}

	public void onCancel() {
		try {
			response.onCancel();
		} catch (RemoteException e) {
			LOG.e(TAG, "on cancel failed(RemoteException)", e);
		}
	}

	@Override
	public int describeContents() {
		// No file descriptors are carried, so there are no content flags.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the binder is written, and createFromParcel reads back exactly that one value.
		dest.writeStrongBinder(response.asBinder());
	}

	public static final Parcelable.Creator<ActivityResponse> CREATOR = new Parcelable.Creator<ActivityResponse>() {
		@Override
		public ActivityResponse createFromParcel(Parcel source) {
			return new ActivityResponse(IActivityResponse.Stub.asInterface(source.readStrongBinder()));
		}

		@Override
		public ActivityResponse[] newArray(int size) {
			return new ActivityResponse[size];
		}
	};
}
