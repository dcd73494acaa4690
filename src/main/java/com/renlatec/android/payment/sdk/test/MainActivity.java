/*
 * Initialises the payment SDK singleton for the live environment, requests a login with a callback
 * that ignores the result, then closes the activity.
 */
package com.renlatec.android.payment.sdk.test;

import android.app.Activity;
import android.os.Bundle;

import com.renlatec.android.payment.sdk.RenlatecPayment;
import com.renlatec.android.payment.sdk.LoginCallback;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RenlatecPayment.getInstance().init(MainActivity.this, RenlatecPayment.Environment.LIVE, true, null, null, null);
        RenlatecPayment.getInstance().login(this, new LoginCallback() {
            
            @Override
            public void onLoginComplete(boolean isSuccess, String resultString) {
            }
        }, true);
        // Runs as soon as login returns, without waiting for the callback.
        finish();
    }
    
}
