/*
 * Base activity for authentication screens. Progress-dialog control and custom messages go through
 * a THandler, which holds the activity weakly and forwards each message to onHandleMessage. The
 * handler field starts null and onDestroy clears it, so subclasses must install one with
 * setHandler before calling showProgress or any send method. finishView sets the result, finishes,
 * and reports success or cancellation to an ActivityResponse carried in the launching intent; the
 * back key reports cancellation the same way. Input checks and an error-code toast are also
 * provided.
 */
package com.zalrelor.uac.android.api.comm;

import android.accounts.AccountAuthenticatorActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrelor.uac.android.common.callback.ActivityResponse;
import com.zalrelor.uac.android.common.util.LOG;
import com.zalrelor.uac.android.common.util.TextUtils;

import java.lang.ref.WeakReference;

/**
 * 当Activity有关联的progress时，请在应用代码中继承本类;
 * 并在onHandleMessage(Message msg)处理业务交互;
 * 同时，正确使用sendMessage方法发送消息;
 *
 */
public class OtherAuthHandlerActivity extends AccountAuthenticatorActivity {
	
	/**
	 * 在使用handler发送消息时，通过message.what+MSG_WHAT_OFFSET的方式区分自定义消息
	 */
	public static final int MSG_WHAT_OFFSET = 0x10;
	private static final String TAG = "HandlerActivity";
	/**
	 * What values 0 and 1 are reserved for the built-in progress messages; custom codes offset by
	 * MSG_WHAT_OFFSET stay clear of them.
	 */
	private static final int MSG_WHAT_PROGRESS_SHOW = 0;
	private static final int MSG_WHAT_PROGRESS_HIDE = 1;
	
	private TextView tvTitle = null;
	private ImageView ivBack = null;
	private ImageView ivDivideLine = null;
	private RelativeLayout headerLayout = null;
	
	/**
	 * progress对话框
	 */
	private ProgressDialog progressDialog = null;


	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		initProgressDialog();
	}
	
	@Override
	protected void onDestroy() {
		if(null != progressDialog){
			progressDialog.dismiss();
			progressDialog = null;
		}
		// The dialog is dismissed so it does not outlive the window, and the handler reference is
		// dropped along with the activity.
		handler = null;
		super.onDestroy();
	}

	private void initProgressDialog() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			// Non-cancelable, so back cannot dismiss it. It stays hidden until a show message
			// arrives.
			progressDialog.setCancelable(false);
			progressDialog.hide();
		}

	}

	/**
	 * 发送显示/隐藏 进度条消息
	 * @param isShow;true：显示，false：隐藏
	 * @param msgId;进度条显示文本xml ID
	 */
	public void showProgress(boolean isShow, int msgId){
		if(isShow){
			Message msg = new Message();
			msg.what = MSG_WHAT_PROGRESS_SHOW;
			// The resource id travels in arg1 and is only turned into text in onHandleMessage.
			msg.arg1 = msgId;
			handler.sendMessage(msg);
		}else{
			handler.sendEmptyMessage(MSG_WHAT_PROGRESS_HIDE);
		}
	}
	
	/**
	 * 发送显示/隐藏 进度条消息
	 * @param isShow;true：显示，false：隐藏
	 */
	public void showProgress(boolean isShow){
		if(isShow){
			Message msg = new Message();
			msg.what = MSG_WHAT_PROGRESS_SHOW;
			// Here the text is resolved right away and sent in obj, which onHandleMessage checks
			// before falling back to arg1.
			msg.obj = L10NString.getInstance().getString("umgr_please_holdon");
			handler.sendMessage(msg);
		}else{
			handler.sendEmptyMessage(MSG_WHAT_PROGRESS_HIDE);
		}
	}
	
	
	/**
	 * 根据错误码获取错误信息，并以长时Toast显示
	 *
	 * @param rcode;错误码
	 */
	public void showToastLonger(int rcode) {
		String key = null;
		String msg = null;
		// Codes of zero or below use the generic failure key, so rcode 0 shows the
		// "umgr_rcode_fail" text.
		if(rcode <= 0){
			key = "umgr_rcode_fail";
		}else{
			key = StringResource.getKeyByRcode(rcode);
		}
		try{
			msg = L10NString.getInstance().getString(key);
		}catch(Resources.NotFoundException e){
			LOG.e(TAG, "[resId:" + rcode + "] get string failed(NotFoundException)", e);
		}
		try{
			if (TextUtils.isEmpty(msg)) {
				msg = L10NString.getInstance().getString("umgr_rcode_fail");
				Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
				toast.show();
			}else {
				Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
				toast.show();
			}
		}catch(Resources.NotFoundException e){
			LOG.e(TAG, "show toast("+ rcode +") failed(NotFoundException)", e);
		}
	}
	
	/**
	 * 判断是否为临时账号
	 * 
	 * @param username
	 *            - 用户名
	 * @return true: 是临时账号 false: 非临时账号
	 */
	public boolean isTemporaryAccount(String username){
		// Temporary accounts are recognised only by the "CT" prefix; a null or empty name gives
		// false.
		return !TextUtils.isEmpty(username) && username.startsWith("CT");
	}
	
	/**
	 * 用于判断用户名是否有效
	 * 
	 * @param username
	 *            - 用户名
	 * @return true: 用户名有效 false: 用户用无效
	 */
	public boolean isUsernameValid(String username) {
		// Accepts a name with the "CT" or "CC" prefix, or one that TextUtils.isPhone or
		// TextUtils.isEmail accepts.
		return (!TextUtils.isEmpty(username)
				&& (username.startsWith("CT") || username.startsWith("CC")))
				|| TextUtils.isPhone(username) || TextUtils.isEmail(username);
	}

	/**
	 * 用于判断密码是否有效
	 * 
	 * @param password
	 *            - 密码
	 * @return true: 密码有效 false: 密码无效
	 */
	public boolean isPwdValid(String password) {
		// Length is the only rule: "abc12" (5 characters) fails and "abc123" passes.
		return !TextUtils.isEmpty(password) && (password.length() >= 6);
	}
	
	/**
	 * 用于判断验证码是否有效
	 * 
	 * @param code
	 *            - 验证码
	 * @return true: 验证码有效 false: 验证码无效
	 */
	public boolean isAuthCodeValid(String code) {
		return TextUtils.isNumberic(code);
	}
	
	/**
	 * 发送自定义消息
	 * 
	 * @param what
	 *            自定义Message.what
	 */
	public void sendMessage(int what) {
		handler.sendEmptyMessage(what);
	}
	
	/**
	 * 发送简单数值
	 * @param what
	 * @param arg1
	 */
	public void sendMessage(int what ,int arg1){
		Message msg = new Message();
		msg.what = what;
		msg.arg1 = arg1;
		handler.sendMessage(msg);
	}
	
	/**
	 * 发送携带简单键值参数的延时消息
	 * @param what
	 *            自定义Message.what
	 * @param arg1
	 *            arg1键值
	 * @param delay
	 *            延时毫秒
	 */
	public void sendMessageDelayed(int what, int arg1, long delay) {
		Message msg = new Message();
		msg.what = what;
		msg.arg1 = arg1;
		handler.sendMessageDelayed(msg, delay);
	}
	
	/**
	 * 
	 * @param what
	 *            自定义Message.what
	 * @param arg1
	 *            arg1键值
	 * @param data
	 *            data数据区
	 */
	public void sendMessage(int what, int arg1, Bundle data) {
		Message msg = new Message();
		msg.what = what;
		msg.arg1 = arg1;
		msg.setData(data);
		handler.sendMessage(msg);
	}
	
	/**
	 * 
	 * @param what
	 *            自定义Message.what
	 * @param data
	 *            data数据区
	 */
	public void sendMessage(int what, Bundle data) {
		Message msg = new Message();
		msg.what = what;
		msg.setData(data);
		handler.sendMessage(msg);
	}

	protected void finishView(int resultCode, int rcode, Intent rdata) {
		LOG.i(TAG, "[resultCode:" + resultCode + "][rcode:" + rcode + "][rdata:" + rdata  + "] finish view ...");
		// An Intent is created if none is given, so the rcode extra is always attached and reaches
		// the ActivityResponse in the success case.
		if (rdata == null) {
			rdata = new Intent();
		}
		rdata.putExtra("rcode", rcode);
		setResult(resultCode, rdata);
		finish();
		// RESULT_CANCELED is reported as 1 (cancel); any other result code, including custom ones,
		// is reported as 0 (success).
		if (resultCode == RESULT_CANCELED) {
			onResponse(1, rdata);
		} else {
			onResponse(0, rdata);
		}
	}

	protected void finishView(int resultCode, Intent rdata) {
		LOG.i(TAG, "[resultCode:" + resultCode + "][rdata:" + rdata + "] finish view ...");
		setResult(resultCode, rdata);
		finish();
		if (resultCode == RESULT_CANCELED) {
			onResponse(1, rdata);
		} else {
			onResponse(0, rdata);
		}
	}

	protected void finishView(int resultCode) {
		LOG.i(TAG, "[resultCode:" + resultCode + "] finish view ...");
		setResult(resultCode);
		finish();
		if (resultCode == RESULT_CANCELED) {
			onResponse(1, null);
		} else {
			onResponse(0, null);
		}
        
	}

	/**
	 * Must run after setting a content view that contains the umgr header ids, because
	 * findViewById is used on them directly. The back arrow ends the screen as cancelled.
	 */
	protected void initTitle(String defaultTxt){
		CustomResourceMgmt crMgmt = CustomResourceMgmt.getInstance(getApplicationContext());
		 headerLayout = findViewById(R.id.umgr_layout_header);
		 tvTitle = findViewById(R.id.umgr_tv_header_title);
		 ivBack = findViewById(R.id.umgr_iv_header_back);
		 ivDivideLine = findViewById(R.id.umgr_iv_header_divideline);
		
		 // The header background is loaded as a nine-patch, while the back arrow and the divider
		 // are loaded as plain PNGs.
		 headerLayout.setBackground(crMgmt.getDrawable("uac_title_bg_new",
				 true));
		 ivBack.setImageDrawable(crMgmt.getDrawable("uac_title_back_new", false));
		 ivDivideLine.setBackground(crMgmt.getDrawable("uac_title_divideline_new", false));
		 ivBack.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					finishView(RESULT_CANCELED);
				}
			});
		
		 if(!TextUtils.isEmpty(defaultTxt)){
			 tvTitle.setText(defaultTxt);
		 }
	}

	/**
	 * 静态的Handler，对外部类不进行持有，这样不会影响外部类被回收
	 *
	 */
	public static class THandler extends Handler{
		
        /**
         * A weak reference, so queued messages do not keep a finished activity alive; messages
         * that arrive after it is collected are dropped.
         */
        WeakReference<OtherAuthHandlerActivity> reference = null;
        public THandler(OtherAuthHandlerActivity activity){
                reference = new WeakReference<OtherAuthHandlerActivity>(activity);
        }
        
		@Override
		public void handleMessage(Message msg) {
			OtherAuthHandlerActivity activity = reference.get();
            if(activity != null){
                    activity.onHandleMessage(msg);
            }
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down of a held back key reports cancellation. The event still goes to
		// super, which handles the back press as usual.
		if (KeyEvent.KEYCODE_BACK == keyCode && event.getRepeatCount() == 0){
			onResponse(1, null);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void onResponse(int rcode, Intent rdata){
		// The callback comes from the launching intent under "activityResponse"; without it,
		// nothing is reported.
		ActivityResponse response = getIntent().getParcelableExtra("activityResponse");
		if(response != null){
			// 0 passes the Intent's extras as the result and 1 means cancel. Any other value is
			// treated as an error code and sent with its localized text.
			if(0 == rcode){
				response.onResult(rdata != null ? rdata.getExtras() : null);
			}else if(1 == rcode){
				response.onCancel();
			}else{
				response.onError(rcode, L10NString.getInstance().getString(StringResource.getKeyByRcode(rcode)));
			}
		}
	}

	/**
	 * 消息处理函数，可由子类重写；
	 * 对消息进行定制化处理
	 *
	 * @param msg
	 */
	public void onHandleMessage(Message msg) {
		switch(msg.what){
		case MSG_WHAT_PROGRESS_SHOW:
			// Does nothing if the dialog is already visible, so a second show message does not
			// replace the current text.
			if(progressDialog != null && !progressDialog.isShowing()){
				String message = null;
				// showProgress(boolean) passes the text itself in obj instead of a resource id
				if(msg.obj != null){
					message = (String)msg.obj;
				}else{
					int resId = msg.arg1;
					// arg1 must be a valid string resource id; an unknown id makes getString throw
					// Resources.NotFoundException.
					message = getResources().getString(resId);
				}
				progressDialog.setMessage(message);
				progressDialog.show();
			}
			break;
		case MSG_WHAT_PROGRESS_HIDE:
			if(progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			break;
		}
	}

	public THandler getHandler() {
		return handler;
	}

	/**
	 * Subclasses install their THandler here; until they do, the send and showProgress methods
	 * have no handler to post to.
	 */
	public void setHandler(THandler handler) {
		this.handler = handler;
	}

    private THandler handler = null;

}
