/*
 * Declares the contract for asynchronous user profile queries: callers pass an OnUserInfoListener,
 * and the outcome arrives later either as a Bundle through onResult or as an ErrInfo through
 * onError. UserParams holds the Bundle keys for reading profile fields, grouped into basic and
 * detail keys.
 */
package com.zalrelor.uac.android.api.user;

import android.os.Bundle;

import com.zalrelor.uac.android.api.ErrInfo;

/**
 * interface for user info.
 */
public interface UserInfo {

	/**
	 * info listener for user functions
	 */
	public interface OnUserInfoListener {
		/**
		 * In CoolUserInfo, info is never null, because only a non-null Bundle response reaches
		 * this callback; read its fields with the UserParams keys.
		 */
		void onResult(Bundle info);

		/**
		 * Receives both transport errors and the 3002 code used when the response is not a Bundle.
		 */
		void onError(ErrInfo err);
	}

	/**
	 * get user basic information.
	 */
	public int getBasicUserInfo(OnUserInfoListener listener);

	/**
	 * get user detail information.
	 */
	public int getDetailUserInfo(OnUserInfoListener listener);

	/**
	 * Several string values differ from the constant names, for example KEY_GENDER is "sex",
	 * KEY_SIGNATURE is "mood" and KEY_AVATAR_URL is "headIconUrl", so use the constants rather
	 * than guessing literals.
	 */
	public static class UserParams {
		/** userinfo basic key */
		public static final String KEY_NICKNAME = "nickname";
		public static final String KEY_AVATAR_URL = "headIconUrl";
		public static final String KEY_AVATAR_HD_URL = "highDefUrl";
		public static final String KEY_GENDER = "sex";
		public static final String KEY_FULLNAME = "fullname";
		public static final String KEY_CAREER = "career";
		public static final String KEY_ADDRESS = "address";
		public static final String KEY_CITY = "city";
		public static final String KEY_POSTCODE = "postcode";
		public static final String KEY_EDUCATION = "education";
		public static final String KEY_AGE = "age";
		public static final String KEY_SIGNATURE = "mood";
		public static final String KEY_BIND_PHONE = "phoneBinded";
		public static final String KEY_BIND_EMAIL = "emailBinded";
		public static final String KEY_BIND_QQ = "qqBinded";
		public static final String KEY_BIND_MSN = "msnBinded";
		public static final String KEY_BIND_SINAWEIBO = "sinaWeiboBinded";

		/** userinfo detail key */
		public static final String KEY_BIRTHDAY = "birthday";
		public static final String KEY_GRADUATED_UNIVERSITY = "graduatedUniversity";
		public static final String KEY_COMPANY = "company";
		public static final String KEY_POSITION = "position";
	}

}
