/*
 * Sends an HTTP POST whose body is the gzip of the request text, then parses the reply through
 * HTTPAgent. An empty request text is posted as a null body.
 */
package com.zalrelor.uac.android.common.ws;

import android.text.TextUtils;

import com.zalrelor.uac.android.common.util.LOG;

import java.util.HashMap;
import java.util.Map;

public class PostAgent extends HTTPAgent {

	private static final String TAG = "PostAgent";
	
	private String url = null;
	private String req = null;
	
	public PostAgent(String url, String req) {
		super();
		this.url = url;
		this.req = req;
	}



	@Override
	public void execute() {
		if(TextUtils.isEmpty(url)){
			LOG.e(TAG, "http get failed because url is empty");
			rcode = 3000;
		}else{
			HTTPTransporter transporter = HTTPTransporter.createTransporter();
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Accept-Encoding", "gzip");
			headers.put("Content-Type", "application/octet-stream");
			headers.put("Charset", "UTF-8");
			boolean ok;
			byte[] buffer = null;
			// A non-empty body that fails to compress sets rcode 4007 and returns before any
			// request or reset.
			if(!TextUtils.isEmpty(req)){
				buffer = zip(req);
				if(null == buffer){
					LOG.e(TAG, "[req:" + req + "] zip failed");
					rcode = 4007;
					return;
				}
			}
			// reset runs only once the body is ready, so earlier results survive the early returns
			// above.
			reset();
			ok = transporter.post(url, headers, buffer, new HTTPTransporter.OnRequestListener(){

				@Override
				public void onRequest(int rc, byte[] resb) {
					rcode = rc;
					// Only transport code 0 leads to unzipping and parsing, and parse may replace
					// rcode with the server's value.
					if(rcode == 0){
						response = unzip(resb);
						LOG.d(TAG, "[url:" + url + "] post return body:\n" + response);
						parse(response);
					}
				}});
			// A false return from post forces rcode to 3000.
			if(!ok){
				rcode = 3000;
			}
		}
	}
	
}
