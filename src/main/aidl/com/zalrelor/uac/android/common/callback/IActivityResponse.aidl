package com.zalrelor.uac.android.common.callback;

import android.os.Bundle;

/**
 * The outcome of a screen or a remote call, handed back to the one who asked for it.
 */
interface IActivityResponse {
	void onResult(in Bundle bundle);
	void onError(int error, String errorMsg);
	void onCancel();
}
