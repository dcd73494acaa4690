package com.zalrelor.uac.android.common.ws;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Builds the service host's requests: the url, with the device's id and model, and the request's
 * values in the url or in a JSON body. Empty values are left out.
 */
public class ProtocolBuilder {
	private String deviceId = null;
	private String deviceModel = null;

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public Uri.Builder getBuilder(String base, String path) {
		// base and path are joined as given, with no slash added between them.
		Uri.Builder builder = Uri.parse(base + path).buildUpon();
		// Device id and model come first in the query. A null or empty one is left out.
		append(builder, "devid", deviceId);
		append(builder, "devmodel", deviceModel);
		return builder;
	}

	public Uri.Builder append(Uri.Builder builder, Bundle bundle) {
		for (String key : bundle.keySet()) {
			// A null bundle value becomes the text "null", which is sent, since only empty text is
			// skipped.
			append(builder, key, String.valueOf(bundle.get(key)));
		}
		return builder;
	}

	public HTTPAgent.Builder append(HTTPAgent.Builder builder, Bundle bundle) {
		for (String key : bundle.keySet()) {
			builder.append(key, String.valueOf(bundle.get(key)));
		}
		return builder;
	}

	private void append(Uri.Builder builder, String key, String value) {
		if (!TextUtils.isEmpty(value)) {
			builder.appendQueryParameter(key, value);
		}
	}
}
