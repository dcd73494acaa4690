/*
 * Empty base class; the bridge object in the payment activity extends it.
 */
package com.renlatec.android.payment.sdk;

public class KeepIt {

}
