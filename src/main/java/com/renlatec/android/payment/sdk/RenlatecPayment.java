/*
 * Singleton entry point that games call to initialise the SDK, log in and pay. init stores the
 * configuration and, only on its first call, restores the encrypted login record from
 * SharedPreferences and copies bundled resources. login tries a signed background auto sign-in
 * when a user id is stored and otherwise opens RenlatecPaymentActivity. pay and the login UI pass
 * that activity a random key, and the caller's callback waits under that key in a static map until
 * removeLoginCallback or removePaymentCallback takes it out. Successful sign-ins are written back
 * to the record.
 */
package com.renlatec.android.payment.sdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.renlatec.android.payment.sdk.tools.IOUtils;
import com.renlatec.android.payment.sdk.tools.SimpleCrypto;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONObject;

public final class RenlatecPayment {
	
	private static final String TAG = "RenlatecPayment";
	/**
	 * Set only by the first init; null means init has not run, which pay and login check before
	 * doing anything else.
	 */
	private static Context mAppContext;
	private static RenlatecPayment mInstance;
	/**
	 * Selects the server domain in Configure. Only LIVE counts as live in gotoUserCenter, so RC
	 * also gets the test home page.
	 */
	public static enum Environment {TEST,LIVE,RC} 
	
	//temporary callbacks
	private static HashMap<String,LoginCallback> mTmpLoginCallbacks = new HashMap<String,LoginCallback>();
	/**
	 * Both maps hold callbacks keyed by millisecond time plus a random 0–999 suffix. An entry
	 * stays until it is removed by its key.
	 */
	private static HashMap<String,PaymentCallback> mTmpPaymentCallbacks = new HashMap<String,PaymentCallback>();
	
	/**
	 * Holds the persisted record, the login check and the copying of resources on first init.
	 */
	private class Sdk{
		public static final boolean DEBUG = true;
		/**
		 * Compared with the restored lastVersion; raising it makes the next first init save the
		 * record again.
		 */
		private static final int BUILD_VERSION = 3;
		
		private SdkRecordInfo mRecordInfo = new SdkRecordInfo();
		
		boolean isLogin(){
			// A user counts as logged in once a non-empty uid is stored, whether from restore or
			// from saveLoginInfo; the token is not checked.
			return mRecordInfo.mUserId!=null && !mRecordInfo.mUserId.equals("");
		}
		
		void restore(){
			mRecordInfo.restore();
		}
		
		void copyAssetsFile(){
			String assetsRoot = mAppContext.getFilesDir()+"/";
			for(int i=0;i<AssetsFile.ASSETS.length;i++){
				Log.i(TAG,"copying "+AssetsFile.ASSETS[i]);
				// Each entry is assumed to start with the SDK package path. That prefix is cut
				// off, so "com/renlatec/android/payment/sdk/a/b.png" is written to
				// filesDir/a/b.png.
				String assestFile = AssetsFile.ASSETS[i].substring("com/renlatec/android/payment/sdk/".length());
				String dstFile = assetsRoot + assestFile;
				InputStream is = null;
				try {
					is = this.getClass().getClassLoader().getResourceAsStream(AssetsFile.ASSETS[i]);
					// A missing resource is thrown only to reach the catch below, which logs it
					// and moves on to the next entry.
					if(is==null){
						throw new RuntimeException(AssetsFile.ASSETS[i]+" doesn't exists!");
					}
					IOUtils.writeFileStream(is, dstFile);
				} catch (Exception e) {
					Log.e(TAG, "", e);
				}finally{
					if(is!=null){
						try {
							is.close();
						} catch (Exception e) {
						}
					}
				}
			}
			// Copying runs on every first init. The record is saved only when the build version
			// rose, e.g. a stored 0 becomes 3 and is written once.
			if(mRecordInfo.mLastBuildVersion<BUILD_VERSION){
				mRecordInfo.mLastBuildVersion = BUILD_VERSION;
				mRecordInfo.save();
			}
		}
	}
	
	//persistent records
	private static class SdkRecordInfo{
		/**
		 * Key seed for SimpleCrypto; save and restore must use the same value for records to be
		 * read back.
		 */
		private static final String RENLATEC_SEEDS = "a";
		/*
		 * data includes:
		 *  1.uid
		 *  2.mobile
		 *  3.token
		 *  4.sdk_version (for keeping current version that sdk works.)
		 */
		public static final String SERIALIZABLE_FILE_NAME = "hilvlrecords";
		/**
		 * Empty strings are the logged-out defaults.
		 */
		public String mUserId = "";
		public String mMobile = "";
		public String sToken = "";
		public int mLastBuildVersion = 0;
		
		/**
		 * Serialises the four fields to JSON, encrypts the result and stores it under "contents"
		 * in its own preferences file. If encryption throws, the plain JSON is stored, which
		 * restore accepts through its fallback.
		 */
		public void save(){
			JSONObject json = new JSONObject();
			String jsonStr="";
			try {
				json.put("uid", mUserId);
				json.put("mobile", mMobile);
				json.put("sToken", sToken);
				json.put("lastVersion", mLastBuildVersion);
				jsonStr = json.toString();
			} catch (Exception e) {
				Log.e(TAG, "",e);
			}
			SharedPreferences prefs = mAppContext.getSharedPreferences(SERIALIZABLE_FILE_NAME, 0);
			SharedPreferences.Editor editor = prefs.edit();
			String contents = "";
			try {
				try {
					contents = SimpleCrypto.encrypt(RENLATEC_SEEDS, jsonStr);
				} catch (Exception e) {
					contents = jsonStr;
				}
				editor.putString("contents", contents);
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
			// commit writes synchronously on the calling thread, which is the background thread
			// when reached through autoSignin.
			editor.commit();
		}
		
		/**
		 * Missing contents leave the defaults. Decryption is tried first and plain JSON second,
		 * matching save's fallback. If both fail, the error is logged and the fields keep their
		 * previous values.
		 */
		public void restore(){
			SharedPreferences prefs = mAppContext.getSharedPreferences(SERIALIZABLE_FILE_NAME, 0);
			String jsonStr = prefs.getString("contents", "");
			try {
				if(!jsonStr.equals("")){
					JSONObject json;
					try {
						json = new JSONObject(SimpleCrypto.decrypt(RENLATEC_SEEDS, jsonStr));	
					} catch (Exception e) {
						json = new JSONObject(jsonStr);
					}
					mUserId = json.optString("uid");
					mMobile = json.optString("mobile");
					sToken = json.optString("sToken");
					// A missing lastVersion reads as 0, so older records get re-saved by
					// copyAssetsFile.
					mLastBuildVersion = json.optInt("lastVersion",0);
				}
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
		}
	}
	private Sdk mSdk = new Sdk();
	
	
	private Configure mConfigure = new Configure();
	/**
	 * Sent as the landscape extra with every activity launch; each init overwrites it.
	 */
	private boolean mLandscape = true;
	
	Configure getConfigure(){
		return mConfigure;
	}
	
	LoginCallback removeLoginCallback(String key){
		return mTmpLoginCallbacks.remove(key);
	}
	
	PaymentCallback removePaymentCallback(String key){
		return mTmpPaymentCallbacks.remove(key);
	}
	
	private RenlatecPayment() {}
	
	public static RenlatecPayment getInstance() {
        if (mInstance == null) {
            mInstance = new RenlatecPayment();
        }
        return mInstance;
    }
	
	
	/**
	 * 游戏SDK初始化</br>
	 * 必须首先调用，才可以使用其他功能
	 * @param appContext
	 * @param partnerId 我们给游戏SDK提供Partner ID。</b>null代表不做更改
	 * @param gameId 我们为游戏提供game ID。</b>null代表不做更改
	 * @param privateKey 我们为游戏提供Alpha privateKey
	 */
	public void init(Context appContext,Environment env,boolean landscape,String partnerId,String gameId,String privateKey){
		// Configuration is applied on every call, and null ids keep their old values.
		mConfigure.setTestMode(env);
		mConfigure.setGameId(gameId);
		mConfigure.setPartenerId(partnerId);
		mConfigure.setPrivateKey(privateKey);
		mLandscape = landscape;
		// The context, the restore and the copy happen only once. restore must come before
		// copyAssetsFile, because the copy compares against the restored build version.
		if (mAppContext == null) {
			mAppContext = appContext;
			mSdk.restore();
			mSdk.copyAssetsFile();
        }
	}
	
	public boolean isLogin(){
		return mSdk.isLogin();
	}
	
	/**
	 * 游戏调用该接口支付
	 * @param activity 游戏主activity
	 * @param notifyUrl 我们充值回调通知游戏后台url。
	 * @param callback
	 * </br>
	 * 必须首先调用init()
	 */
	public void pay(final Activity activity,int money,String notifyUrl,final PaymentCallback callback){
		// Trimmed before being sent in the intent; null stays null.
		if(notifyUrl!=null){
			notifyUrl = notifyUrl.trim();
		}
		
		// Fails loudly, because the toast, the network check and the intent all need the app
		// context.
		if(mAppContext==null){
			throw new RuntimeException("Please call RenlatecPayment#init(Context) first!");
		}
		// When offline or logged out, only a toast is shown and the callback is never invoked.
		if(!isNetworkConnected()){
			Toast.makeText(mAppContext, "网络无连接, 请设置好网络连接再试!",Toast.LENGTH_LONG).show();
		} else if (!mSdk.isLogin()) {
			Toast.makeText(mAppContext, "还没有登录hilvl支付平台, 请先登录!" ,Toast.LENGTH_LONG).show();
		}else{
			// For example, time 1000 and random 42 give "1000_42". Only this key goes in the
			// intent; the callback stays in the static map.
			String pay_callback = "" + System.currentTimeMillis()+"_"+(new Random().nextInt(1000));
			mTmpPaymentCallbacks.put(pay_callback, callback);
			Intent intent = new Intent(mAppContext,RenlatecPaymentActivity.class);
			intent.putExtra("payment_callback", pay_callback);
			intent.putExtra("notify_url", notifyUrl);
			intent.putExtra("money", money);
			intent.putExtra("landscape", mLandscape);
			activity.startActivity(intent);
		}
	}
	
	/**
	 * 游戏调用该接口登录
	 * @param activity 游戏主activity
	 * @param callback 登录回调，需要callback获得活的hilvl平台用户id
	 * @param showProgressDlg true-自动登录时显示进度框
	 * </br>
	 * 必须首先调用init()
	 */
	public void login(final Activity activity,final LoginCallback callback,final boolean showProgressDlg){
		if(mAppContext==null){
			throw new RuntimeException("Please call RenlatecPayment#init(Context) first!");
		}
		if(!isNetworkConnected()){
			Toast.makeText(mAppContext, "网络无连接, 请设置好网络连接再试!",Toast.LENGTH_LONG).show();
		}else if(mSdk.mRecordInfo.mUserId==null || mSdk.mRecordInfo.mUserId.equals("")){
			showLoginUI(callback, activity);
		}else{
			// With a stored uid, sign-in runs on a background thread. onPreExecute and
			// onPostExecute run on the UI thread, so the dialog is shown and dismissed there.
			new AsyncTask<String,Long,Boolean>(){
				ProgressDialog mProgressDialog = null;
				@Override
				protected void onPreExecute() {
					if(showProgressDlg){
						mProgressDialog = new ProgressDialog(activity);
						mProgressDialog.setMessage("正在登录...");
						mProgressDialog.show();
					}
				}
				@Override
				protected Boolean doInBackground(String... arg0) {
					// autoSignin itself reports success or error JSON to the callback. The null
					// activity means no backToGame call.
					return autoSignin(null,callback);
				}
				@Override
				protected void onPostExecute(Boolean result){
					if(mProgressDialog!=null){
						mProgressDialog.dismiss();
					}
					// On failure the callback has already received the error JSON, and the login
					// screen is then opened with that same callback.
					if(!result){
						showLoginUI(callback, activity);
					}
				}
			}.execute();
		}
	}

	/**
	 * The key, not the callback, goes into the intent; removeLoginCallback with that key returns
	 * the callback.
	 */
	private void showLoginUI(final LoginCallback callback, final Activity activity) {
		String login_callback = "" + System.currentTimeMillis()+"_"+(new Random().nextInt(1000));
		mTmpLoginCallbacks.put(login_callback, callback);
		Intent intent = new Intent(mAppContext,RenlatecPaymentActivity.class);
		intent.putExtra("login_callback", login_callback);
		intent.putExtra("landscape", mLandscape);
		activity.startActivity(intent);
	}
	
	/**
	 * 获得游戏玩家在hilvl平台的user id
	 */
	public String getUserId(){
		return mSdk.mRecordInfo.mUserId;
	}

	String getMobileNbr(){
		return mSdk.mRecordInfo.mMobile;
	}
	
	String getSToken(){
		return mSdk.mRecordInfo.sToken;
	}

	/**
	 * If the companion package is installed, launches it with the environment flag and, when
	 * logged in, the uid and token. Otherwise opens the web home page in a browser.
	 */
	public void gotoUserCenter(Context context) {
		boolean appInstalled = checkApkExist(context, "com.renlatec.gamestm");
		if(appInstalled){
			Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.renlatec.gamestm");
			intent.putExtra("appInstalled", appInstalled);
			intent.putExtra("env", mConfigure.isLiveEnv());
			if(mSdk.isLogin()){
				intent.putExtra("userid", mSdk.mRecordInfo.mUserId);
				intent.putExtra("token", mSdk.mRecordInfo.sToken);
			}
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}else{
			String url;
			if(mConfigure.isLiveEnv()){
				url = Configure.TM_HOME_URL_LIVE;
			}else{
				url = Configure.TM_HOME_URL_TEST;
			}
			// In this branch appInstalled is always false, so the query always starts with
			// "?appInstalled=false". Login data is appended with "&", e.g. uid 7 adds
			// "&uid=7&accessToken=<token>".
			url = url + (appInstalled?"":"?appInstalled=false") 
					+ (mSdk.isLogin()?"&uid="+mSdk.mRecordInfo.mUserId+"&accessToken="+mSdk.mRecordInfo.sToken:"");
			showWebSite(context,url);
		}
	}
	
	private static void showWebSite(Context context,String url){
		Intent webIntent = new Intent("android.intent.action.VIEW");
		webIntent.setData(Uri.parse(url));
		// FLAG_ACTIVITY_NEW_TASK lets a non-activity context start the browser.
		webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(webIntent);
	}
	
	/**
	 * Overwrites the in-memory record and persists it at once; mLastBuildVersion is kept.
	 */
	void saveLoginInfo(String uid,String sToken,String mobile){
		mSdk.mRecordInfo.mMobile = mobile;
		mSdk.mRecordInfo.mUserId = uid;
		mSdk.mRecordInfo.sToken = sToken;
		mSdk.mRecordInfo.save();
	}
	
	/**
	 * 检查手机上是否安装了指定的软件
	 * @param context
	 * @param packageName：应用包名
	 * @return 安装返回true，未安装返回false
	 */
	private boolean checkApkExist(Context context, String packageName) {
		try {
			// getPackageInfo throws NameNotFoundException for an absent package, which maps to
			// false.
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
			return info != null;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	/**
	 * Posts the stored uid, mobile and token with a SHA-1 signature to the auto sign-in endpoint.
	 * It counts as success only with HTTP 200 and stat 1. Stat 1 sends converted reply JSON to the
	 * callback; anything else sends the generic error. Performs blocking network I/O, so login
	 * calls it from a background thread.
	 */
	static boolean autoSignin(RenlatecPaymentActivity activity,LoginCallback loginCallback){
		boolean success = false;
		try{
			RenlatecPayment sdk = RenlatecPayment.getInstance();
			String domain = RenlatecPayment.getInstance().getConfigure().getDomain();
			String url = "/users/auto_signin_mobile";
			
			String key = sdk.getConfigure().getPrivateKey();
	        String game_id = sdk.getConfigure().getGameId();
	        String user_id = sdk.getUserId();
	        String mobile = sdk.getMobileNbr();
	        String token = sdk.getSToken();
	 
	        // Whole seconds, e.g. 123456789 ms becomes "123456".
	        String reqTime = ""+System.currentTimeMillis()/1000;
			// The key is joined directly to reqTime, then game id, uid, mobile and token follow
			// with colons. For example, key K, time 100, game g, uid u, mobile m and token t hash
			// "K100:g:u:m:t". Field order and separators are part of the signature.
			String sign = AeSimpleSHA1.SHA1(key+reqTime+":"+game_id+":"+user_id+":"+mobile+":"+token);
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("appId",game_id));
			params.add(new BasicNameValuePair("uid",user_id));
			params.add(new BasicNameValuePair("mobileNbr",mobile));
			params.add(new BasicNameValuePair("sToken",token));
			params.add(new BasicNameValuePair("reqTime",reqTime));
			params.add(new BasicNameValuePair("accessToken",sign));

			
			HttpPost post = new HttpPost(domain+url);
			HttpEntity entity = new UrlEncodedFormEntity(params);
			post.setEntity(entity);
			
			HttpClient httpClient = new DefaultHttpClient();
			// A 30-second limit applies both to connecting and to waiting for data, so a silent
			// server ends in the failure path.
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
			httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 30000);
			HttpResponse httpResp = httpClient.execute(post);
			// Any non-200 status becomes an exception so it reaches the shared failure handling
			// below.
			if(httpResp.getStatusLine().getStatusCode() != 200){
				throw new Exception("Failed http connection, response code is "+httpResp.getStatusLine().getStatusCode());
			}
			
			byte[] data = IOUtils.readFull(httpResp.getEntity().getContent());
			String result = new String(data, "UTF-8");
			
			JSONObject json = new JSONObject(result);
            if(json.optInt("stat") == 1){
            	// Re-saves the uid, token and mobile that were sent; a token in the reply reaches
            	// only the callback JSON.
            	RenlatecPayment.getInstance().saveLoginInfo(user_id,token,mobile);
            	success = true;
            	
            	if(activity!=null)activity.backToGame();
            	if(loginCallback!=null){
            		String str = DataHelper.convertLoginData2SDK(json);
            		loginCallback.onLoginComplete(true, str);
            	}
            }
		}catch (Exception e){
			Log.e(TAG, "", e);
		}

		// Covers both exceptions and a 200 reply whose stat is not 1, so callers get the same -101
		// error either way.
		if(!success){
			if(activity!=null)activity.backToGame();
			if(loginCallback!=null){
				String str = DataHelper.generateLoginSDKError();
				loginCallback.onLoginComplete(false, str);
			}
		}
		return success;
	}
	
    /**
     * Any exception, including a null mAppContext before init, gives false. Only an active network
     * in the CONNECTED state counts.
     */
    public static boolean isNetworkConnected(){
    	try{
            ConnectivityManager connectivity = (ConnectivityManager) mAppContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
           if (connectivity != null) {
        	       NetworkInfo info = connectivity.getActiveNetworkInfo();
        	       if (info != null && info.isConnected()&& info.getState() == NetworkInfo.State.CONNECTED) {
        		        return true;
        	        }
           }
    }catch(Exception e){
    	Log.e("error", e.toString());
    }
        return false;
    }
}
