package com.zalrelor.uac.android.api;

/**
 * An error code, as listed in StringResource, with the message that came with it, if any.
 */
public class ErrInfo {
	private int error = -1;
	private String message = null;

	public ErrInfo(int error) {
		this.error = error;
	}

	/**
	 * With the one-argument constructor the message stays null.
	 */
	public ErrInfo(int error, String message) {
		this.error = error;
		this.message = message;
	}

	public int getError() {
		return error;
	}
}
