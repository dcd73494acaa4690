/*
 * Sends HTTP GET and POST requests through Apache HttpClient and reports each outcome to a
 * listener as an integer code plus bytes. Requests run either on the caller's thread or on a
 * scheduled executor. Each request asks the APNManager for the current APN. When one is returned,
 * a client routed through that APN's proxy is used and gzip bodies from it are unzipped; otherwise
 * one shared direct client is used. Clients are built once and cached in static state shared by
 * all instances, and the async methods only queue the matching synchronous worker. Codes are 0 for
 * success, a 3000-range value set in the workers for failures, or the raw HTTP status when an
 * unexpected exception occurs after the status is read.
 */
package com.zalrelor.uac.android.common.ws;

import android.os.Build;

import com.zalrelor.uac.android.common.util.ContextUtils;
import com.zalrelor.uac.android.common.util.LOG;
import com.zalrelor.uac.android.common.util.TextUtils;
import com.zalrelor.uac.android.common.util.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class HTTPTransporter {

	private static final String TAG = "HTTPTransporter";

	/**
	 * Lazily built by getDefaultHttpClient and then shared by every instance; only touched under
	 * the class lock.
	 */
	private static HttpClient defaultHttpClient = null;
	/**
	 * Proxy clients keyed by APN name only, so a later proxy or port change under the same name
	 * still reuses the first client built; read and written only inside the synchronized
	 * getProxyHttpClient.
	 */
	private static Map<String,HttpClient> proxyHttpClients = new HashMap<String,HttpClient>();
	/** Runs the async requests of transporters made without an executor of their own. */
	private static ScheduledExecutorService defaultExecutor = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Executor for this instance's async calls; shutting down a shared one, including
	 * defaultExecutor, makes every async call on every transporter using it do nothing.
	 */
	private ScheduledExecutorService executor = null;
	
	/**
	 * Consulted on every request, so the route can change between calls on the same transporter.
	 */
	private APNManager apnm = null;
	
	/**
	 * The body is non-null only when the code is 0; every failure code comes with null.
	 */
	public interface OnRequestListener {
		public void onRequest(int rcode, byte[] resb);
	}

	/**
	 * Unlike OnRequestListener, always gets a non-null array: the bytes read so far, empty if
	 * none.
	 */
	public interface OnDownloadListener {
		public void onDownload(int rcode, byte[] resb);
	}

	public interface OnUploadListener {
		public void onUpload(int rcode);
	}

	/**
	 * Called after each chunk read; total comes from the entity's content length and is negative
	 * when the server sends none.
	 */
	public interface OnTransListener {
		public void onTransfer(long loaded, long total);
	}
	
	/**
	 * Private so instances come only from the factories below, which pick the executor.
	 */
	private HTTPTransporter(ScheduledExecutorService executor) {
		apnm = APNManager.getAPNManager(ContextUtils.getContext());
		this.executor = executor;
	}

	/**
	 * The caller owns this executor; it must stay running for every async call made through this
	 * instance.
	 */
	public static HTTPTransporter createTransporter(ScheduledExecutorService executor) {
		return new HTTPTransporter(executor);
	}

	/**
	 * All transporters made here share the single-threaded defaultExecutor, so their async
	 * requests run one at a time in submission order.
	 */
	public static HTTPTransporter createTransporter() {
		return new HTTPTransporter(defaultExecutor);
	}

	/**
	 * Runs on the caller's thread and blocks until the listener has been called; always returns
	 * true, so the outcome is only in the listener's code. headers must not be null.
	 */
	public boolean post(String url, Map<String, String> headers, byte[] reqb, OnRequestListener listener) {
		LOG.d(TAG, "[url:" + url + "] http post ...");
		return doPost(url, headers, reqb, listener);
	}

	public boolean get(String url, Map<String, String> headers, OnRequestListener listener) {
		LOG.d(TAG, "[url:" + url + "] http get ...");
		return doGet(url, headers, listener);
	}

	public boolean download(String url, OnDownloadListener listener, OnTransListener transListener) {
		LOG.d(TAG, "[url:" + url + "] download file ...");
		return doDownload(url, listener, transListener);
	}

	/**
	 * Same path as post with the argument order swapped and no log line.
	 */
	public boolean upload(String url, byte[] reqb, Map<String, String> headers, OnRequestListener listener) {
		return doPost(url, headers, reqb, listener);
	}

	/**
	 * Sends a GET through doUpload rather than a request body; headers may be null here.
	 */
	public boolean uplaod(String url, Map<String, String> headers, OnUploadListener listener, OnTransListener transListener) {
		LOG.d(TAG, "[url:" + url + "] uplaod file ...");
		return doUpload(url, headers, listener, transListener);
	}

	/**
	 * Returns true once the task is handed to schedule, and also when schedule refuses it because
	 * the executor is shut down, in which case the listener is never called. The task captures
	 * headers and reqb by reference, so changes made to them before it runs go into the request.
	 */
	public boolean postAsync(final String url, final Map<String, String> headers, final byte[] reqb, final OnRequestListener listener) {
		LOG.d(TAG, "[url:" + url + "] http post async ...");

		schedule(new Runnable() {

			@Override
			public void run() {
				doPost(url, headers, reqb, listener);
			}
		}, 0, TimeUnit.MICROSECONDS);

		return true;
	}

	public boolean getAsync(final String url, final Map<String, String> headers, final OnRequestListener listener) {
		LOG.d(TAG, "[url:" + url + "] http get async ...");

		schedule(new Runnable() {

			@Override
			public void run() {
				doGet(url, headers, listener);
			}
		}, 0, TimeUnit.MICROSECONDS);

		return true;
	}

	public boolean downloadAsync(final String url, final OnDownloadListener listener, final OnTransListener transListener) {
		LOG.d(TAG, "[url:" + url + "] download file async ...");

		schedule(new Runnable() {

			@Override
			public void run() {
				doDownload(url, listener, transListener);
			}
		}, 0, TimeUnit.MICROSECONDS);

		return true;
	}

	/**
	 * Passes null headers, which doUpload allows, so no custom headers can be sent this way.
	 */
	public boolean uploadAsync(final String url, final OnUploadListener listener, final OnTransListener transListener) {
		LOG.d(TAG, "[url:" + url + "] upload file async ...");
		
		schedule(new Runnable() {

			@Override
			public void run() {
				doUpload(url, null, listener, transListener);
			}
		}, 0, TimeUnit.MICROSECONDS);

		return true;
	}

	/**
	 * Picks the client from the current APN, sends the request and classifies the status; in every
	 * case, exceptions included, it reports through the finally block. rcode starts at 3000, so a
	 * failure before any status arrives reports 3000.
	 */
	private boolean doPost(String url, Map<String, String> headers, byte[] reqb, OnRequestListener listener) {

		byte[] resb = null;
		long start = 0;
		long recvMillis = 0;
		int rcode = 3000;
		
		try {
			HttpClient httpClient;
			boolean apn = false;
			
			APNManager.APNEntry apnEntry = apnm.getAPN();
			if (apnEntry != null) {
				apn = true;
				httpClient = getProxyHttpClient(apnEntry);
			} else {
				httpClient = getDefaultHttpClient();
			}
			
			HttpPost httpPost = new HttpPost(url);
			
			// map2Header reads headerMap.size() at once, so a null map throws NullPointerException
			// here; the generic catch logs it and the listener gets 3000 with no request sent.
			httpPost.setHeaders(map2Header(headers));
			
			// With null reqb the POST goes out with no entity.
			if (reqb != null) {
				ByteArrayEntity reqEntity = new ByteArrayEntity(reqb);
				httpPost.setEntity(reqEntity);
			}
			
			// respMillis covers sending and waiting for the status line; start is then reset so
			// recvMillis covers reading the body alone.
			start = System.currentTimeMillis();
			HttpResponse httpResponse = httpClient.execute(httpPost);
			long respMillis = System.currentTimeMillis() - start;
			
			start = System.currentTimeMillis();
			StatusLine statusLine = httpResponse.getStatusLine();
			rcode = statusLine.getStatusCode();
			
			// Any 2xx status becomes 0. Any other status becomes 3002, and the body is read off unused.
			if (rcode<300 && rcode>=200) {
				HttpEntity respEntity = httpResponse.getEntity();
				if (respEntity != null) {
					// Only responses through an APN proxy are unzipped; a gzip body on the direct
					// client is passed on as received.
					if (apn&&isCompressed(respEntity)) {
						LOG.d(TAG, "[url:"+url+"] decompress response compressed by proxy server");
						// If unzipping fails, decompress returns null, and the listener gets 3002.
						resb = decompress(EntityUtils.toByteArray(respEntity));
					} else {
						resb = EntityUtils.toByteArray(respEntity);
					}
					recvMillis = System.currentTimeMillis() - start;
					rcode = (resb == null) ? 3002 : 0;
				} else {
					// A 2xx answer with no entity at all reports 3003 rather than success with
					// empty bytes.
					rcode = 3003;
				}
			} else {
				// The body of a failed answer is read off, so its connection goes back to the pool.
				if (httpResponse.getEntity() != null) httpResponse.getEntity().consumeContent();
				rcode = 3002;
			}
			
			LOG.i(TAG, "[url:"+url+"][respMillis:"+respMillis+"][recvMillis:"+recvMillis+"][rcode:"+rcode+"] do post done("+statusLine+")");
			
			// Every exit returns true; the finally block still calls the listener after the return
			// value is fixed, and an exception thrown by the listener replaces that return.
			return true;
		} catch (ClientProtocolException e) {
			rcode = 3004;
			// If the failure came before start was first set, start is still 0 and millis logs the
			// current epoch time rather than a duration.
			long millis = System.currentTimeMillis() - start;
			LOG.e(TAG, "[url:"+url+"][millis:"+millis+"] do post failed(ClientProtocolException)", e);
			return true;
        } catch (IOException e) {
        	rcode = 3005;
        	long millis = System.currentTimeMillis() - start;
        	LOG.e(TAG, "[url:"+url+"][millis:"+millis+"] do post failed(IOException)", e);
			return true;
		} catch (Exception e) {
			long millis = System.currentTimeMillis() - start;
			LOG.e(TAG, "[url:"+url+"][millis:"+millis+"] do post failed(Exception)", e);
			return true;
		} catch (Throwable t) {
			long millis = System.currentTimeMillis() - start;
			LOG.e(TAG, "[url:"+url+"][millis:"+millis+"] do post failed(Throwable)", t);
			return true;
		} finally {
			if (listener!=null) listener.onRequest(rcode, resb);
		}

	}
	
	/**
	 * Same flow and codes as doPost for a bodyless GET; headers must not be null for the same
	 * reason.
	 */
	private boolean doGet(String url, Map<String, String> headers, OnRequestListener listener) {

		byte[] resb = null;
		long start = 0;
		long recvMillis = 0;
		int rcode = 3000;
		
		try {
			HttpClient httpClient;
			boolean apn = false;
			
			APNManager.APNEntry apnEntry = apnm.getAPN();
			if (apnEntry != null) {
				apn = true;
				httpClient = getProxyHttpClient(apnEntry);
			} else {
				httpClient = getDefaultHttpClient();
			}
			
			HttpGet httpGet = new HttpGet(url);
			
			httpGet.setHeaders(map2Header(headers));
			
			start = System.currentTimeMillis();
			HttpResponse httpResponse = httpClient.execute(httpGet);
			long respMillis = System.currentTimeMillis() - start;
			
			start = System.currentTimeMillis();
			StatusLine statusLine = httpResponse.getStatusLine();
			rcode = statusLine.getStatusCode();
			
			if (rcode<300 && rcode>=200) {
				HttpEntity respEntity = httpResponse.getEntity();
				if (respEntity != null) {
					if (apn&&isCompressed(respEntity)) {
						LOG.d(TAG, "[url:"+url+"] decompress response compressed by proxy server");
						resb = decompress(EntityUtils.toByteArray(respEntity));
					} else {
						resb = EntityUtils.toByteArray(respEntity);
					}
					recvMillis = System.currentTimeMillis() - start;
					rcode = (resb == null) ? 3002 : 0;
				} else {
					rcode = 3003;
				}
			} else {
				// The body of a failed answer is read off, so its connection goes back to the pool.
				if (httpResponse.getEntity() != null) httpResponse.getEntity().consumeContent();
				rcode = 3002;
			}
			
			LOG.i(TAG, "[url:"+url+"][respMillis:"+respMillis+"][recvMillis:"+recvMillis+"][rcode:"+rcode+"] do get done("+statusLine+")");
			
			return true;
		} catch (ClientProtocolException e) {
			rcode = 3004;
			long millis = System.currentTimeMillis() - start;
			LOG.e(TAG, "[url:"+url+"][millis:"+millis+"] do get failed(ClientProtocolException)", e);
			return true;
        } catch (IOException e) {
        	rcode = 3005;
        	long millis = System.currentTimeMillis() - start;
        	LOG.e(TAG, "[url:"+url+"][millis:"+millis+"] do get failed(IOException)", e);
			return true;
		} catch (Exception e) {
			long millis = System.currentTimeMillis() - start;
			LOG.e(TAG, "[url:"+url+"][millis:"+millis+"] do get failed(Exception)", e);
			return true;
		} catch (Throwable t) {
			long millis = System.currentTimeMillis() - start;
			LOG.e(TAG, "[url:"+url+"][millis:"+millis+"] do get failed(Throwable)", t);
			return true;
		} finally {
			if (listener!=null) listener.onRequest(rcode, resb);
		}

	}

	/**
	 * Streams the body in 4096-byte reads into an in-memory buffer and reports progress after each
	 * read; it sends no custom headers and never unzips, even through an APN proxy.
	 */
	private boolean doDownload(String url, OnDownloadListener listener, OnTransListener transListener) {
		
		long start = 0;
		long recvMillis = 0;
		int rcode = 3000;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		
		try {
			HttpGet httpGet = new HttpGet(url);
			
			start = System.currentTimeMillis();
			// getHttpClient repeats the APN check of doPost and doGet without recording whether a
			// proxy was used.
			HttpResponse httpResponse = getHttpClient().execute(httpGet);
			long respMillis = System.currentTimeMillis() - start;

			start = System.currentTimeMillis();
			StatusLine statusLine = httpResponse.getStatusLine();
			rcode = statusLine.getStatusCode();

			if (rcode<300 && rcode>=200) {
				HttpEntity respEntity = httpResponse.getEntity();
				if (respEntity != null) {
					long length = respEntity.getContentLength();
					InputStream input = respEntity.getContent();
					byte[] buffer = new byte[4096];
					long loaded = 0;
					int num = 0;
					// read may return fewer than 4096 bytes, so progress steps vary; a 10000-byte
					// body read in full chunks gives onTransfer (4096, 10000), (8192, 10000), then
					// (10000, 10000).
					while (-1 != (num = input.read(buffer))) {
						output.write(buffer, 0, num);
						loaded += num;
						if (transListener!=null) transListener.onTransfer(loaded, length);
					}
					recvMillis = System.currentTimeMillis() - start;
					// Reaching end of stream counts as success; loaded is never compared with
					// length.
					rcode = 0;
				} else {
					rcode = 3003;
				}
			} else {
				// The body of a failed answer is read off, so its connection goes back to the pool.
				if (httpResponse.getEntity() != null) httpResponse.getEntity().consumeContent();
				rcode = 3002;
			}
			
			LOG.i(TAG, "[url:"+url+"][respMillis:"+respMillis+"][recvMillis:"+recvMillis+"][rcode:"+rcode+"] do download done("+statusLine+")");
			return true;
		} catch (ClientProtocolException e) {
			rcode = 3004;
			long millis = System.currentTimeMillis() - start;
			LOG.e(TAG, "[url:"+url+"][millis:"+millis+"] do download failed(ClientProtocolException)", e);
			return true;
        } catch (IOException e) {
        	rcode = 3005;
        	long millis = System.currentTimeMillis() - start;
        	LOG.e(TAG, "[url:"+url+"][millis:"+millis+"] do download failed(IOException)", e);
			return true;
		} catch (Exception e) {
			long millis = System.currentTimeMillis() - start;
			LOG.e(TAG, "[url:"+url+"][millis:"+millis+"] do download failed(Exception)", e);
			return true;
		} catch (Throwable t) {
			long millis = System.currentTimeMillis() - start;
			LOG.e(TAG, "[url:"+url+"][millis:"+millis+"] do download failed(Throwable)", t);
			return true;
		} finally {
			// output is created before the try, so even on failure the listener gets an array
			// holding any bytes read before the error.
			if (listener!=null) listener.onDownload(rcode, output.toByteArray());
		}

	}

	/**
	 * Issues a GET and reads the answer exactly as doDownload does, but adds headers when given
	 * and reports only the code.
	 */
	private boolean doUpload(String url, Map<String, String> headers, OnUploadListener listener, OnTransListener transListener) {
		
		long start = 0;
		long recvMillis = 0;
		int rcode = 3000;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		
		try {
			HttpGet httpGet = new HttpGet(url);
			if (headers != null) {
				httpGet.setHeaders(map2Header(headers));
			}

			start = System.currentTimeMillis();
			HttpResponse httpResponse = getHttpClient().execute(httpGet);
			long respMillis = System.currentTimeMillis() - start;

			start = System.currentTimeMillis();
			StatusLine statusLine = httpResponse.getStatusLine();
			rcode = statusLine.getStatusCode();

			if (rcode<300 && rcode>=200) {
				HttpEntity respEntity = httpResponse.getEntity();
				if (respEntity != null) {
					long length = respEntity.getContentLength();
					InputStream input = respEntity.getContent();
					byte[] buffer = new byte[4096];
					long loaded = 0;
					int num = 0;
					while (-1 != (num = input.read(buffer))) {
						output.write(buffer, 0, num);
						loaded += num;
						if (transListener!=null) transListener.onTransfer(loaded, length);
					}
					recvMillis = System.currentTimeMillis() - start;
					rcode = 0;
				} else {
					rcode = 3003;
				}
			} else {
				// The body of a failed answer is read off, so its connection goes back to the pool.
				if (httpResponse.getEntity() != null) httpResponse.getEntity().consumeContent();
				rcode = 3002;
			}
			
			LOG.i(TAG, "[url:"+url+"][respMillis:"+respMillis+"][recvMillis:"+recvMillis+"][rcode:"+rcode+"] do upload done("+statusLine+")");
			return true;
		} catch (ClientProtocolException e) {
			rcode = 3004;
			long millis = System.currentTimeMillis() - start;
			LOG.e(TAG, "[url:"+url+"][millis:"+millis+"] do upload failed(ClientProtocolException)", e);
			return true;
        } catch (IOException e) {
        	rcode = 3005;
        	long millis = System.currentTimeMillis() - start;
        	LOG.e(TAG, "[url:"+url+"][millis:"+millis+"] do upload failed(IOException)", e);
			return true;
		} catch (Exception e) {
			long millis = System.currentTimeMillis() - start;
			LOG.e(TAG, "[url:"+url+"][millis:"+millis+"] do upload failed(Exception)", e);
			return true;
		} catch (Throwable t) {
			long millis = System.currentTimeMillis() - start;
			LOG.e(TAG, "[url:"+url+"][millis:"+millis+"] do upload failed(Throwable)", t);
			return true;
		} finally {
			if (listener!=null) listener.onUpload(rcode);
		}

	}
	
	/**
	 * Returns null without queuing when the executor is shut down or terminated; callers here
	 * ignore the result.
	 */
	private ScheduledFuture<?> schedule(Runnable runnable, long delay, TimeUnit unit) {
		if (executor.isShutdown() || executor.isTerminated()) {
			LOG.e(TAG, "[executor:"+executor.hashCode()+"] executor is shutdown");
			return null;
		}
		return executor.schedule(runnable, delay, unit);
	}
	
	/**
	 * Case-insensitive substring test on Content-Encoding, so "GZIP" or "x-gzip" both count; a
	 * missing or empty header means not compressed.
	 */
	private boolean isCompressed(HttpEntity respEntity) {
		Header header = respEntity.getContentEncoding();
		if (header != null) {
			String value = header.getValue();
			if (!TextUtils.isEmpty(value) && value.toLowerCase(Locale.US).contains("gzip")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Turns any Exception from ZipUtils.ungz into a logged null, which the callers map to 3002.
	 */
	private byte[] decompress(byte[] zip) {
		try {
			return ZipUtils.ungz(zip);
		} catch (Exception e) {
			LOG.e(TAG, "ungzip failed(Exception)", e);
		}
		return null;
	}
	
	/**
	 * Same choice as the inline code in doPost and doGet.
	 */
	private HttpClient getHttpClient() {
		APNManager.APNEntry apnEntry = apnm.getAPN();
		if (apnEntry != null) {
			return getProxyHttpClient(apnEntry);
		} else {
			return getDefaultHttpClient();
		}
	}
	
	/**
	 * Synchronized on the class so concurrent first calls build only one client.
	 */
	private synchronized static HttpClient getDefaultHttpClient() {
		if (defaultHttpClient == null) {
			LOG.i(TAG, "create default instance of http client");
			defaultHttpClient = createHttpClient(null);
		}
		return defaultHttpClient;
	}
	
	/**
	 * Lookup and insert happen under the class lock, so one client exists per APN name; apnEntry's
	 * proxy and port are read only when the name is new.
	 */
	private synchronized static HttpClient getProxyHttpClient(APNManager.APNEntry apnEntry) {
		HttpClient httpClient;
		
		String apn = apnEntry.getApn();
		
		if (proxyHttpClients.containsKey(apn)) {
			httpClient = proxyHttpClients.get(apn);
		} else {
			String proxy = apnEntry.getProxy();
			int port = apnEntry.getPort();
			
			HttpHost host = new HttpHost(proxy, port);
			LOG.i(TAG, "[apn:"+apn+"][proxy:"+proxy+"][port:"+port+"] create proxy instance of http client");
			httpClient = createHttpClient(host);
			
			proxyHttpClients.put(apn, httpClient);
		}
		
		return httpClient;
	}
	
	/**
	 * Builds a pooled, thread-safe client with at most 5 connections per route and 20 overall. It
	 * waits up to 5 s for a pooled connection, 10 s to connect and 20 s between reads. A non-null
	 * host sends every request through that proxy.
	 */
	private static HttpClient createHttpClient(HttpHost host) {
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

		HttpParams httpParams = new BasicHttpParams();

		// On a device whose release is 4.4 this gives "UAC/1.0.0 (Android 4.4; Linux)".
		final String userAgent = "UAC/" + "1.0.0" + " (Android " + Build.VERSION.RELEASE + "; Linux)";

		HttpProtocolParams.setUserAgent(httpParams, userAgent);
		ConnManagerParams.setTimeout(httpParams, 5000);
		ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(5));
		ConnManagerParams.setMaxTotalConnections(httpParams, 20);
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 20000);

		ThreadSafeClientConnManager connManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);

		HttpClient httpClient = new DefaultHttpClient(connManager, httpParams);
		
		if (host != null) {
			HttpParams params = httpClient.getParams();
			
			// Set after construction on the client's own params, so only proxy clients carry a
			// default route.
			params.setParameter(ConnRoutePNames.DEFAULT_PROXY, host);
		}
		
		return httpClient;
	}
	
	/**
	 * Copies entries in the map's iteration order; an empty map gives an empty array, and
	 * setHeaders then leaves the request with no custom headers.
	 */
	private Header[] map2Header(Map<String, String> headerMap) {
		int index = 0;
		Header[] headers = new Header[headerMap.size()];
		Set<Entry<String, String>> set = headerMap.entrySet();
		for (Entry<String, String> entry :set) {
			headers[index++] = new BasicHeader(entry.getKey(), entry.getValue());
		}
		return headers;
	}
	
}
