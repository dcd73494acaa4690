package com.zalrelor.uac.android.common.aidl;

import android.os.Bundle;
import com.zalrelor.uac.android.common.callback.IActivityResponse;

/**
 * The companion account app's sign-in service: runs the named method with its input and answers
 * through the response.
 */
interface SSOInvoker {
	void invoke(String method, in Bundle input, IActivityResponse response);
}
