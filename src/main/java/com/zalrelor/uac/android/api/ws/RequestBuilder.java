/*
 * Builds requests for a user-account service and sends them over HTTP. RequestBuilder keeps a
 * device id and model and hands them, with each call's arguments, to ProtocolBuilder, which
 * returns the request text. Each build method wraps that text in a Requester. A Requester's
 * execute methods encode the text, post it through HTTPTransporter, and record a result code and
 * the decoded response from the listener callback. Callers then read isOK, getRcode and the tag
 * accessors, which use the fields written by execute, so their results mean something only after
 * execute has run.
 */
package com.zalrelor.uac.android.api.ws;

import com.zalrelor.uac.android.common.util.Base64;
import com.zalrelor.uac.android.common.util.LOG;
import com.zalrelor.uac.android.common.util.ZipUtils;
import com.zalrelor.uac.android.common.ws.HTTPTransporter;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class RequestBuilder {
	private static final String TAG = "RequestBuilder";
    /**
     * Both fields start null and are read when a build method runs, not when the request is sent.
     * Set them before building: a Requester built earlier keeps whatever values were already
     * written into its request text.
     */
    private String deviceId = null;
    private String deviceModel = null;
    
	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	/**
	 * Returns a fresh builder on each call, so device settings made on one instance do not carry
	 * over to another.
	 */
	public static RequestBuilder createInstance() {
		return (new RequestBuilder());
	}

	/**
	 * Every build method has this shape: it passes its arguments plus deviceId and deviceModel to
	 * the matching ProtocolBuilder method and wraps the returned string unsent. Nothing goes over
	 * the network until execute is called.
	 */
	public Requester buildLoginRequest(String account, String password,
			String mid) {
		String request = ProtocolBuilder.buildLoginRequest(account, password,
				mid, deviceId,deviceModel);
		return (new Requester(request));
	}
	
	public Requester buildLoginThirdRequest(String openid, String accountType,
			String mid) {
		String request = ProtocolBuilder.buildLoginThirdRequest(openid, accountType,
				mid, deviceId,deviceModel);
		return (new Requester(request));
	}
	
	public Requester buildBindThirdRequest(String openid, String password,
			String mid) {
		String request = ProtocolBuilder.buildBindThirdRequest(openid, password,
				mid, deviceId,deviceModel);
		return (new Requester(request));
	}

	public Requester buildCheckUserBindedRequest(String uid) {
		String request = ProtocolBuilder.buildCheckUserBindedRequest(uid,
				deviceId,deviceModel);
		return (new Requester(request));
	}

	public Requester buildLogoutRequest(String uid, String sid) {
		String request = ProtocolBuilder.buildLogoutRequest(uid, sid, deviceId,deviceModel);
		return (new Requester(request));
	}

	public Requester buildGetAppInfoRequest(String appId) {
		String request = ProtocolBuilder.buildGetAppInfoRequest(appId,
				deviceId,deviceModel);
		return (new Requester(request));
	}

	public Requester buildGetUserInfoRequest(String uid) {
		String request = ProtocolBuilder.buildGetUserInfoRequest(uid, deviceId,deviceModel);
		return (new Requester(request));
	}

	public Requester buildChangePasswordRequest(String uid, String sid,
			String old_password, String new_password) {
		String request = ProtocolBuilder.buildChangePasswordRequest(uid, sid,
				old_password, new_password, deviceId,deviceModel);
		return (new Requester(request));
	}

	/**
	 * Here the device fields are passed before the extra modifyType argument, unlike the other
	 * builders, so the order must match ProtocolBuilder's parameter list.
	 */
	public Requester buildChangeUserInfoRequest(String userInfo, String uid,
			String sid, int modifyType) {
		String request = ProtocolBuilder.buildChangeUserInfoRequest(userInfo,
				uid, sid, deviceId,deviceModel,modifyType);
		return (new Requester(request));
	}

	public Requester buildCheckAuthRequest(String uid, String appId,
			String scope) {
		String request = ProtocolBuilder.buildCheckAuthRequest(uid, appId,
				scope, deviceId,deviceModel);
		return (new Requester(request));
	}

	public Requester buildRequestTokenRequest(String account, String uid,
			String sid, String appId, String scope) {
		String request = ProtocolBuilder.buildRequestTokenRequest(account, uid,
				sid, appId, scope, deviceId,deviceModel);
		return (new Requester(request));
	}
	
	public Requester buildRequestTokenDirectlyRequest(String appid, String uid,
			String sid, String appKey, String scope) {
		String request = ProtocolBuilder.buildRequestTokenDirectlyRequest(appid, uid,
				sid, appKey, scope, deviceId, deviceModel);
		return (new Requester(request));
	}

	public Requester buildAccessTokenRequest(String account, String uid,
			String accountType, String appId, String scope, String authtoken) {
		String request = ProtocolBuilder.buildAccessTokenRequest(account, uid,
				accountType, appId, scope, authtoken, deviceId,deviceModel);
		return (new Requester(request));
	}

	public Requester buildRefreshTokenRequest(String appId,
			String refreshToken, String openId) {
		String request = ProtocolBuilder.buildRefreshTokenRequest(appId,
				refreshToken, openId, deviceId,deviceModel);
		return (new Requester(request));
	}

	public Requester buildValidateTokenRequest(String account, String openId,
			String accessToken) {
		String request = ProtocolBuilder.buildValidateTokenRequest(account,
				openId, accessToken, deviceId,deviceModel);
		return (new Requester(request));
	}

	public Requester buildGetOpenIdRequest(String account) {
		String request = ProtocolBuilder.buildGetOpenIdRequest(account,
				deviceId,deviceModel);
		return (new Requester(request));
	}

	public Requester buildRequestAuthCodeRequest(String account) {
		String request = ProtocolBuilder.buildRequestAuthCodeRequest(account,
				deviceId,deviceModel);
		return (new Requester(request));
	}
	
	public Requester buildFindPwdAuthCodeRequest(String account) {
		String request = ProtocolBuilder.buildFindPwdAuthCodeRequest(account,deviceId,deviceModel);
		return (new Requester(request));
	}

	public Requester buildValidateAuthCodeRequest(String account, String authCode) {
		String request = ProtocolBuilder.buildValidateAuthCodeRequest(account,
				authCode, deviceId, deviceModel);
		return (new Requester(request));
	}

	public Requester buildLightRegisterRequest(String appId) {
		String request = ProtocolBuilder.buildLightRegisterRequest(appId, deviceId,deviceModel);
		return (new Requester(request));
	}
	
	public Requester buildRegisterRequest(String username,
			String password, String false_pwd) {
		String request = ProtocolBuilder.buildRegisterRequest(username,
				password, false_pwd, deviceId,deviceModel);
		return (new Requester(request));
	}

	public Requester buildBindPhoneNoRequestAuthCodeRequest(String bindPhoneNo,
			String uid, String sid, String type) {
		String request = ProtocolBuilder.buildBindPhoneNoRequestAuthCodeRequest(
				bindPhoneNo, uid, sid, type, deviceId,deviceModel);
		return (new Requester(request));
	}
	
	public Requester buildBindPhoneNoValidateAuthCodeRequest(String bindPhoneNo,
			String uid, String sid, String type,String authCode) {
		String request = ProtocolBuilder.buildBindPhoneNoValidateAuthCodeRequest(
				bindPhoneNo, uid, sid, type,authCode, deviceId,deviceModel);
		return (new Requester(request));
	}

	public Requester buildBindPhoneNoRequest(String phoneNo, String uid,
			String bindSid, String password) {
		String request = ProtocolBuilder.buildBindPhoneNoRequest(phoneNo, uid,
				bindSid, password, deviceId,deviceModel);
		return (new Requester(request));
	}

	public Requester buildBindEmailRequest(String email, String uid,
			String bindPhoneNo, boolean emailstate, String password) {
		String request = ProtocolBuilder.buildBindEmailRequest(email, uid,
				bindPhoneNo, emailstate, password, deviceId,deviceModel);
		return (new Requester(request));
	}

	public Requester buildResetPwdRequest(String account, String password,
			String userType) {
		String request = ProtocolBuilder.buildResetPwdRequest(account, password,
				userType, deviceId,deviceModel);
		return (new Requester(request));
	}
	
	public Requester buildModifyPhotoRequest(String uid, String sid,
			String images) {
		String request = ProtocolBuilder.buildModifyPhotoRequest(uid, sid,
				images, deviceId,deviceModel);
		return (new Requester(request));
	}
	
    public static class Requester {
        private String request = null;
        /**
         * Zero means success. execute stores the transport's code here, or a local code of 3000
         * when post returns false or 3004 when encoding fails; it stays 0 until execute runs.
         */
        private int rcode = 0;
        /**
         * Set only when the transport reports code 0 and decoding succeeds; otherwise it stays
         * null, which getRcode reports as 3002.
         */
        private String response = null;
        
        public Requester(String req) {
            this.request = req;
        }
        
        /**
         * Posts the request to the fixed service address. The body is the gzip-then-Base64 form of
         * the request text, and a successful reply is expected in the same form and reversed by
         * decodeUnzip.
         */
        public void execute(){
            HTTPTransporter httpTransporter = HTTPTransporter.createTransporter();
            Map<String, String> header = new HashMap<String, String>();
            header.put("Accept-Encoding","gzip");
            header.put("Content-Type", "application/octet-stream");
            header.put("Charset", "UTF-8");
            
            byte[] fill = zipEncode(this.request);
            // Without a body there is nothing to send, so the method stops with 3004 and response
            // stays null.
            if (fill == null) {
                LOG.e(TAG, "request zip and encode failed");
                this.rcode = 3004;
                return;
            }
            
            boolean result = httpTransporter.post("https://usermgr.example/UserManage/usermgrnewprofilter/", header, fill, new HTTPTransporter.OnRequestListener() {
                @Override
                public void onRequest(int rcode, byte[] rep) {
                    // The listener's rcode parameter shadows the field, hence the qualified
                    // Requester.this.
                    Requester.this.rcode = rcode;
                    
                    if (Requester.this.rcode == 0) {
                        Requester.this.response = decodeUnzip(rep);
                    }
                }
            });
            // A false return overrides any code the listener may have stored, so the caller sees
            // 3000.
            if(!result){
                this.rcode = 3000;
            }
        }
        
        /**
         * Works like execute() but posts to a caller-supplied address; the encoding and error
         * codes are the same.
         */
        public void execute(String url){
            HTTPTransporter httpTransporter = HTTPTransporter.createTransporter();
            Map<String, String> header = new HashMap<String, String>();
            header.put("Accept-Encoding","gzip");
            header.put("Content-Type", "application/octet-stream");
            header.put("Charset", "UTF-8");
            
            byte[] fill = zipEncode(this.request);
            if (fill == null) {
                LOG.e(TAG, "request zip and encode failed");
                this.rcode = 3004;
                return;
            }
            
            boolean result = httpTransporter.post(url, header, fill, new HTTPTransporter.OnRequestListener() {
                @Override
                public void onRequest(int rcode, byte[] rep) {
                    Requester.this.rcode = rcode;
                    
                    if (Requester.this.rcode == 0) {
                        Requester.this.response = decodeUnzip(rep);
                    }
                }
            });
            if(!result){
                this.rcode = 3000;
            }
        }
        
        /**
         * Sends caller-supplied bytes unchanged and reads the reply as plain UTF-8 text, with no
         * Base64 or gzip step on either side.
         */
        public void execute(String url, byte[] fill){
            HTTPTransporter httpTransporter = HTTPTransporter.createTransporter();
            Map<String, String> header = new HashMap<String, String>();
            header.put("Accept-Encoding","gzip");
            header.put("Content-Type", "application/octet-stream");
            header.put("Charset", "UTF-8");
            // Unlike the other overloads, no code is set here, so rcode keeps its prior value. On
            // a fresh Requester that leaves 0 with a null response, which getRcode reports as 3002
            // and isOK as false.
            if (fill == null) {
                LOG.e(TAG, "fill is null");
                return;
            }
            
            boolean result = httpTransporter.post(url, header, fill, new HTTPTransporter.OnRequestListener() {
                @Override
				public void onRequest(int rcode, byte[] rep) {
					Requester.this.rcode = rcode;

					if (Requester.this.rcode == 0) {
						try {
							Requester.this.response = new String(rep, "UTF-8");
						} catch (UnsupportedEncodingException e) {
							LOG.e(TAG, "byte to string error!" + e.getMessage());
						}
					}
				}
            });
            if(!result){
                this.rcode = 3000;
            }
        }
        
        /**
         * The && order matters: getInt is reached only once response is known to be non-null,
         * because getString dereferences it. A reply with no RtnCode tag counts as success,
         * because the default passed in is 0.
         */
        public boolean isOK() {
            return ((this.rcode == 0) && (this.response != null) &&
                    (getInt("RtnCode", 0) == 0));
        }
        
        public int getRcode() {
            // A nonzero transport or local code (for example 3000 or 3004) takes priority; a
            // missing response is 3002; otherwise the server's RtnCode is reported, defaulting to 0
            // when it is absent or not numeric.
            return ((this.rcode != 0) ? this.rcode : (this.response == null) ? 3002 :
                (getInt("RtnCode", 0)));
        }
        
        /**
         * Returns fault when the tag is missing (getString gives null and Integer.valueOf throws)
         * or when its text is not a plain decimal int. For example, <RtnCode>12</RtnCode> gives
         * 12, while <RtnCode> 12</RtnCode> gives fault because the space is kept. Requires a
         * non-null response.
         */
        public int getInt(String name, int fault) {
            int value = fault;
            
            String s = getString(name);
            try {
                value = Integer.valueOf(s);
            } catch (Exception e) {
                LOG.e(TAG, "[key:" + name + "][value:" + s + "] get int failed(Exception)", e);
            }
            
            return value;
        }
        
        /**
         * Follows the same rules as getInt but parses a long, so a value beyond the int range,
         * such as 3000000000, is read correctly here.
         */
        public long getLong(String name, long fault) {
            long value = fault;
            
            String s = getString(name);
            try {
                value = Long.valueOf(s);
            } catch (Exception e) {
                LOG.e(TAG, "[key:" + name + "][value:" + s + "] get long failed(Exception)", e);
            }
            
            return value;
        }
        
        /**
         * Returns the decoded text, or null if execute has not run or did not succeed.
         */
        public String getResponse() {
            return this.response;
        }
        
        /**
         * Returns the text between the first matching open and close tags, or null when either tag
         * is absent.
         */
        public String getString(String name) {
            // response must be non-null here; a null response makes indexOf throw
            // NullPointerException.
            String string = null;
            
            String key = "<" + name + ">";
            String _key = "</" + name + ">";
            String ckey = "<" + name + "><![CDATA[";
            String _ckey = "]]></" + name + ">";

            // The CDATA form is tried first so its markers are stripped. For
            // <Name><![CDATA[a<b]]></Name> the result is a<b, whereas the plain form would return
            // the whole CDATA wrapper.
            int i = response.indexOf(ckey);
            if (i >= 0) {
                i += ckey.length();
                // The closing marker is searched from the start of the text, not from i. A closing
                // tag that occurs before the opening one gives j < i and a null result, while an
                // empty element such as <Name></Name> gives j == i and an empty string.
                int j = response.indexOf(_ckey);
                string = (j >= i) ? response.substring(i, j) : null;
            } else {
                i = response.indexOf(key);
                if (i >= 0) {
                    i += key.length();
                    int j = response.indexOf(_key);
                    string = (j >= i) ? response.substring(i, j) : null;
                }
            }
            
            return string;
        }
        
        /**
         * 将字符串转换为压缩后的数据
         */
        private byte[] zipEncode(String value) {
            // Any failure is caught and yields null, including a null input whose getBytes call
            // throws NullPointerException; execute turns that null into code 3004.
            byte[] body = null;
            
            try {
                // 使用utf-8编码进行转换
                byte[] bytes = value.getBytes("UTF-8");
                // utf-8编码得到的字节数组进行gzip压缩
                byte[] zip = ZipUtils.gz(bytes);
                // 对gzip结果进行base64编码
                body = Base64.encodeBase64(zip);
            } catch (UnsupportedEncodingException e) {
                LOG.e(TAG, "gzip and encode failed" +
                        "(UnsupportedEncodingException)", e);
            } catch (Exception e) {
                LOG.e(TAG, "gzip and encode failed(Exception)", e);
            }

            return body;
        }
        
        private String decodeUnzip(byte[] value) {
            String response = null;
            
            // Reverses zipEncode: Base64 decode, gunzip, then UTF-8 text. Any exception leaves the
            // result null. A reply with transport code 0 but an undecodable body therefore ends
            // with rcode 0 and a null response, which getRcode reports as 3002.
            try {
                byte[] decode = Base64.decodeBase64(value);
                byte[] unzip = ZipUtils.ungz(decode);
                response = new String(unzip, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                LOG.e(TAG, "[value:" + value + "] decode and ungzip failed" +
                        "(UnsupportedEncodingException)", e);
            } catch (Exception e) {
                LOG.e(TAG, "[value:" + value + "] decode and ungzip failed(Exception)", e);
            }
            
            return response;
        }
    }
}
