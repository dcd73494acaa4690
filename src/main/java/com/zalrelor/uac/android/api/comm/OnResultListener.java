/*
 * Callback for the three outcomes of an operation: a result Bundle, an ErrInfo error, or
 * cancellation.
 */
package com.zalrelor.uac.android.api.comm;

import android.os.Bundle;

import com.zalrelor.uac.android.api.ErrInfo;

public interface OnResultListener {
	public void onResult(Bundle bundle);
	public void onError(ErrInfo error);
	public void onCancel();
}
