package com.renlatec.android.payment.sdk;

/**
 * Called on a background thread, once per recorded result, or once as cancelled.
 */
public interface PaymentCallback {
	/**
	 * @param isOK
	 *            是否支付成功
	 * @param strJsonInfo
	 *            支付结果的JSON字符串
	 */
	public void doCallback(boolean isOK, String strJsonInfo);
}
