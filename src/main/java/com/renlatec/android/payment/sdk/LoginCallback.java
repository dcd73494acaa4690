package com.renlatec.android.payment.sdk;

/**
 * The activity calls this from onPause; a stat of zero or more counts as success.
 */
public interface LoginCallback {
	/**
	 * 登录流程结束后，通过此回调方法把结果告诉游戏.
	 * 
	 * @param isOK
	 *            是否登录成功
	 * @param strJsonInfo
	 *            登录结果的JSON字符串
	 */
	public void onLoginComplete(boolean isOK, String strJsonInfo);
}
