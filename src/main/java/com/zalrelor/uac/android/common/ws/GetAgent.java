/*
 * Runs an HTTP GET with the shared gzip headers and feeds the decompressed reply into HTTPAgent's
 * parsing.
 */
package com.zalrelor.uac.android.common.ws;

import android.text.TextUtils;

import com.zalrelor.uac.android.common.util.LOG;

import java.util.HashMap;
import java.util.Map;

public class GetAgent extends HTTPAgent {

	private static final String TAG = "GetAgent";
	
	private String url = null;
	
	public GetAgent(String url) {
		super();
		this.url = url;
	}



	@Override
	public void execute() {
		// An empty url sets rcode 3000 without sending anything and without clearing earlier
		// results.
		if(TextUtils.isEmpty(url)){
			LOG.e(TAG, "http post failed because url is empty");
			rcode = 3000;
		}else{
			HTTPTransporter transporter = HTTPTransporter.createTransporter();
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Accept-Encoding", "gzip");
			headers.put("Content-Type", "application/octet-stream");
			headers.put("Charset", "UTF-8");
			boolean ok;
			// Clears the results of any earlier run before the request, so the listener fills
			// fresh state.
			reset();
			ok = transporter.get(url, headers, new HTTPTransporter.OnRequestListener(){

				@Override
				public void onRequest(int rc, byte[] resb) {
					rcode = rc;
					// Only a zero transport code leads to unzipping and parsing, and parse may
					// then replace rcode with the server's rtncode.
					if(rcode == 0){
						response = unzip(resb);
						LOG.d(TAG, "[url:" + url + "] get return body:\n" + response);
						parse(response);
					}
				}});
			// A false return from get overrides whatever code the listener set, replacing it with
			// 3000.
			if(!ok){
				rcode = 3000;
			}
		}
	}
	
}
