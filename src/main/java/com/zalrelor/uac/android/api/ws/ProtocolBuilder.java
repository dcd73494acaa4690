/*
 * Every public builder passes build its command and its name/value pairs in a fixed order. build
 * writes the command, then the pairs through field, then the device id and model, and closes the
 * request. field is the one place where null values drop out, so callers choose which tags appear
 * by passing null. Values are written as their string form, with no other change.
 */
package com.zalrelor.uac.android.api.ws;

/**
 * The account server's request texts: the command, then one tagged field a value in CDATA (a null
 * value is left out), then the device's id and model.
 */
public class ProtocolBuilder {

	/**
	 * fields alternates name and value, so it needs an even count; an odd count reads past the end
	 * and throws. Example: buildLogoutRequest("42", null, "d1", "m1") gives
	 * <Request><Cmd>Logout</Cmd><Uid><![CDATA[42]]></Uid><DeviceId><![CDATA[d1]]></DeviceId><DeviceModel><![CDATA[m1]]></DeviceModel></Request>,
	 * with no Sid tag.
	 */
	private static String build(String command, String deviceId, String deviceModel, Object... fields) {
		StringBuilder sb = new StringBuilder("<Request><Cmd>").append(command).append("</Cmd>");
		for (int i = 0; i < fields.length; i += 2) {
			field(sb, fields[i], fields[i + 1]);
		}
		// The device tags come after the command's own fields in every request, and drop out when
		// null like any other value.
		field(sb, "DeviceId", deviceId);
		field(sb, "DeviceModel", deviceModel);
		return sb.append("</Request>").toString();
	}

	/**
	 * name and value are Objects so ints and booleans pass too; an empty string still yields a
	 * tag, since only null is skipped.
	 */
	private static void field(StringBuilder sb, Object name, Object value) {
		if (value != null) {
			sb.append('<').append(name).append("><![CDATA[").append(value).append("]]></").append(name).append('>');
		}
	}

	public static String buildLoginRequest(String account, String password, String mid, String deviceId, String deviceModel) {
		// Account, Password, Mid in that order; a null mid leaves the Mid tag out.
		return build("Login", deviceId, deviceModel, "Account", account, "Password", password, "Mid", mid);
	}

	public static String buildLoginThirdRequest(String openid, String accountType, String mid, String deviceId, String deviceModel) {
		// Same shape as login, with OpenId and AccountType in place of Account and Password.
		return build("LoginThird", deviceId, deviceModel, "OpenId", openid, "AccountType", accountType, "Mid", mid);
	}

	public static String buildBindThirdRequest(String openid, String password, String mid, String deviceId, String deviceModel) {
		return build("BindThird", deviceId, deviceModel, "OpenId", openid, "Password", password, "Mid", mid);
	}

	public static String buildCheckUserBindedRequest(String uid, String deviceId, String deviceModel) {
		// Uid is the only field before the device tags.
		return build("CheckUserBinded", deviceId, deviceModel, "Uid", uid);
	}

	public static String buildLogoutRequest(String uid, String sid, String deviceId, String deviceModel) {
		// Sid follows Uid, and many session commands below pass the same Uid/Sid pair.
		return build("Logout", deviceId, deviceModel, "Uid", uid, "Sid", sid);
	}

	public static String buildGetAppInfoRequest(String appId, String deviceId, String deviceModel) {
		return build("GetAppInfo", deviceId, deviceModel, "AppId", appId);
	}

	public static String buildGetUserInfoRequest(String uid, String deviceId, String deviceModel) {
		return build("GetUserInfo", deviceId, deviceModel, "Uid", uid);
	}

	public static String buildChangePasswordRequest(String uid, String sid, String oldPassword, String newPassword, String deviceId, String deviceModel) {
		// Both passwords go as given, old before new.
		return build("ChangePassword", deviceId, deviceModel, "Uid", uid, "Sid", sid, "OldPassword", oldPassword, "NewPassword", newPassword);
	}

	public static String buildChangeUserInfoRequest(String userInfo, String uid, String sid, String deviceId, String deviceModel, int modifyType) {
		// modifyType is an int, boxed and never null, so ModifyType is always written; 2 gives
		// <ModifyType><![CDATA[2]]></ModifyType>.
		return build("ChangeUserInfo", deviceId, deviceModel, "UserInfo", userInfo, "Uid", uid, "Sid", sid, "ModifyType", modifyType);
	}

	public static String buildCheckAuthRequest(String uid, String appId, String scope, String deviceId, String deviceModel) {
		return build("CheckAuth", deviceId, deviceModel, "Uid", uid, "AppId", appId, "Scope", scope);
	}

	public static String buildRequestTokenRequest(String account, String uid, String sid, String appId, String scope, String deviceId, String deviceModel) {
		// Account leads here, while the direct variant below starts with AppId and adds AppKey.
		return build("RequestToken", deviceId, deviceModel, "Account", account, "Uid", uid, "Sid", sid, "AppId", appId, "Scope", scope);
	}

	public static String buildRequestTokenDirectlyRequest(String appId, String uid, String sid, String appKey, String scope, String deviceId, String deviceModel) {
		return build("RequestTokenDirectly", deviceId, deviceModel, "AppId", appId, "Uid", uid, "Sid", sid, "AppKey", appKey, "Scope", scope);
	}

	public static String buildAccessTokenRequest(String account, String uid, String accountType, String appId, String scope, String authToken, String deviceId, String deviceModel) {
		// AuthToken comes last, after the five other fields.
		return build("AccessToken", deviceId, deviceModel, "Account", account, "Uid", uid, "AccountType", accountType, "AppId", appId, "Scope", scope, "AuthToken", authToken);
	}

	public static String buildRefreshTokenRequest(String appId, String refreshToken, String openId, String deviceId, String deviceModel) {
		return build("RefreshToken", deviceId, deviceModel, "AppId", appId, "RefreshToken", refreshToken, "OpenId", openId);
	}

	public static String buildValidateTokenRequest(String account, String openId, String accessToken, String deviceId, String deviceModel) {
		return build("ValidateToken", deviceId, deviceModel, "Account", account, "OpenId", openId, "AccessToken", accessToken);
	}

	public static String buildGetOpenIdRequest(String account, String deviceId, String deviceModel) {
		return build("GetOpenId", deviceId, deviceModel, "Account", account);
	}

	public static String buildRequestAuthCodeRequest(String account, String deviceId, String deviceModel) {
		return build("RequestAuthCode", deviceId, deviceModel, "Account", account);
	}

	public static String buildFindPwdAuthCodeRequest(String account, String deviceId, String deviceModel) {
		return build("FindPwdAuthCode", deviceId, deviceModel, "Account", account);
	}

	public static String buildValidateAuthCodeRequest(String account, String authCode, String deviceId, String deviceModel) {
		return build("ValidateAuthCode", deviceId, deviceModel, "Account", account, "AuthCode", authCode);
	}

	public static String buildLightRegisterRequest(String appId, String deviceId, String deviceModel) {
		return build("LightRegister", deviceId, deviceModel, "AppId", appId);
	}

	public static String buildRegisterRequest(String username, String password, String falsePassword, String deviceId, String deviceModel) {
		// The username goes under the Account tag, followed by Password and FalsePassword.
		return build("Register", deviceId, deviceModel, "Account", username, "Password", password, "FalsePassword", falsePassword);
	}

	public static String buildBindPhoneNoRequestAuthCodeRequest(String phoneNo, String uid, String sid, String type, String deviceId, String deviceModel) {
		return build("BindPhoneNoRequestAuthCode", deviceId, deviceModel, "PhoneNo", phoneNo, "Uid", uid, "Sid", sid, "Type", type);
	}

	public static String buildBindPhoneNoValidateAuthCodeRequest(String phoneNo, String uid, String sid, String type, String authCode, String deviceId, String deviceModel) {
		// The same four fields as the request above, plus AuthCode at the end.
		return build("BindPhoneNoValidateAuthCode", deviceId, deviceModel, "PhoneNo", phoneNo, "Uid", uid, "Sid", sid, "Type", type, "AuthCode", authCode);
	}

	public static String buildBindPhoneNoRequest(String phoneNo, String uid, String sid, String password, String deviceId, String deviceModel) {
		return build("BindPhoneNo", deviceId, deviceModel, "PhoneNo", phoneNo, "Uid", uid, "Sid", sid, "Password", password);
	}

	public static String buildBindEmailRequest(String email, String uid, String phoneNo, boolean emailState, String password, String deviceId, String deviceModel) {
		// emailState is a boolean, always written as true or false, between PhoneNo and Password.
		return build("BindEmail", deviceId, deviceModel, "Email", email, "Uid", uid, "PhoneNo", phoneNo, "EmailState", emailState, "Password", password);
	}

	public static String buildResetPwdRequest(String account, String password, String userType, String deviceId, String deviceModel) {
		return build("ResetPwd", deviceId, deviceModel, "Account", account, "Password", password, "UserType", userType);
	}

	public static String buildModifyPhotoRequest(String uid, String sid, String images, String deviceId, String deviceModel) {
		// Images goes in as one string, after Uid and Sid.
		return build("ModifyPhoto", deviceId, deviceModel, "Uid", uid, "Sid", sid, "Images", images);
	}
}
