package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-ins for the user-account SDK's servers, sharing one store of apps, users, sessions and
 * tokens:
 * <ul>
 * <li>the account server, usermgr.example over HTTPS: one command a request, Base64 of gzip of
 * tagged text both ways, answered with an RtnCode. It knows its apps and their keys; registers
 * users, logs them in and out, and changes their passwords, info and photos; binds phone numbers,
 * e-mail addresses and third-party openids to them; issues the auth codes that a text message
 * would carry ({@link #authCodes}) and accepts only those; and grants, refreshes and validates
 * tokens;</li>
 * <li>the API host, api.example over HTTPS: plain JSON with rtn_code; a call with a valid token
 * for its app gets its user and the values it sent;</li>
 * <li>the service host, service.example over HTTPS: gzip JSON with rtncode and rtnmsg; user info
 * and scores for the user of a valid token for its app or of a uid and sid, and an app's exchange
 * rate;</li>
 * <li>the stat host, passport.example over HTTPS: keeps the reports it receives in {@link #stats}.</li>
 * </ul>
 * The login pages are the run's: it asks {@link #grant} for the token that a page hands on.
 */
public class UacServers {
	public static class User {
		public final String uid;
		public final String openId;
		public final String account;
		String password;
		public String nickname;
		public final int totalScore;
		public final int exchangedScore;
		public String sid = null;
		/** What ChangeUserInfo and ModifyPhoto were last sent. */
		String userInfo = null;
		String images = null;
		String mid = null;
		String phoneNo = null;
		String email = null;
		String thirdOpenId = null;

		User(String uid, String account, String password, String nickname, int totalScore, int exchangedScore) {
			this.uid = uid;
			this.openId = "open" + uid;
			this.account = account;
			this.password = password;
			this.nickname = nickname;
			this.totalScore = totalScore;
			this.exchangedScore = exchangedScore;
		}
	}

	public static class Grant {
		public final String appId;
		public final String openId;
		public final String accessToken = UUID.randomUUID().toString();
		public final String refreshToken = UUID.randomUUID().toString();
		public final long expiresIn;
		final long expiresAt;

		Grant(String appId, String openId, long expiresIn) {
			this.appId = appId;
			this.openId = openId;
			this.expiresIn = expiresIn;
			this.expiresAt = System.currentTimeMillis() + expiresIn;
		}

		/** Whether this is a live token of that user for that app. */
		boolean live(String openId, String appId) {
			return this.openId.equals(openId) && this.appId.equals(appId) && expiresAt > System.currentTimeMillis();
		}
	}

	/** How long the tokens that the account server grants live, in milliseconds. */
	public static final long TOKEN_LIFE = 7200000;
	private static final Pattern FIELD = Pattern.compile("<(\\w+)><!\\[CDATA\\[(.*?)\\]\\]></\\1>", Pattern.DOTALL);

	/** The reports the stat host received: "info" or "error", a space, then the report's text. */
	public final List<String> stats = Collections.synchronizedList(new ArrayList<String>());
	/** The commands the account server received, with their fields. */
	public final List<Map<String, String>> commands = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/** The auth codes sent, as a text message carries them: by account or phone number. */
	public final Map<String, String> authCodes = new ConcurrentHashMap<String, String>();

	private final Map<String, String> appKeys = new ConcurrentHashMap<String, String>();
	private final Map<String, Integer> exchangeRates = new ConcurrentHashMap<String, Integer>();
	private final Map<String, User> users = new ConcurrentHashMap<String, User>();
	private final Map<String, Grant> grants = new ConcurrentHashMap<String, Grant>();
	private final Random random = new Random();
	private int nextUid = 1000;

	public UacServers serve() throws Exception {
		for (final String host : new String[] { "usermgr.example", "api.example", "service.example", "passport.example" }) {
			Hosts.serve(host, new HttpHandler() {
				@Override
				public void handle(HttpExchange exchange) throws IOException {
					if ("usermgr.example".equals(host)) {
						account(exchange);
					} else if ("api.example".equals(host)) {
						api(exchange);
					} else if ("service.example".equals(host)) {
						service(exchange);
					} else {
						stat(exchange);
					}
				}
			});
		}
		return this;
	}

	public void addApp(String appId, String appKey, int exchangeRate) {
		appKeys.put(appId, appKey);
		exchangeRates.put(appId, exchangeRate);
	}

	public synchronized User addUser(String account, String password, String nickname, int totalScore, int exchangedScore) {
		User user = new User(String.valueOf(nextUid++), account, password, nickname, totalScore, exchangedScore);
		users.put(user.uid, user);
		return user;
	}

	/** What a login page does: grants the user's token for the app. */
	public Grant grant(String appId, User user, long expiresIn) {
		Grant grant = new Grant(appId, user.openId, expiresIn);
		grants.put(grant.accessToken, grant);
		return grant;
	}

	/** Takes back every token of the user. */
	public void revoke(User user) {
		for (Iterator<Grant> it = grants.values().iterator(); it.hasNext(); ) {
			if (it.next().openId.equals(user.openId)) {
				it.remove();
			}
		}
	}

	/**
	 * The user whose "Uid", "OpenId", "Mid" (the device it last logged in on), "ThirdOpenId" or
	 * "Account" (its account, or the phone number or e-mail address bound to it) is the value.
	 */
	private User user(String key, String value) {
		for (User user : users.values()) {
			if (value != null && ("Account".equals(key) ? value.equals(user.account) || value.equals(user.phoneNo) || value.equals(user.email)
					: value.equals("Uid".equals(key) ? user.uid : "OpenId".equals(key) ? user.openId : "Mid".equals(key) ? user.mid : user.thirdOpenId))) {
				return user;
			}
		}
		return null;
	}

	/** The user of a live token granted to the app, or null. */
	private User tokenUser(String accessToken, String openId, String appId) {
		Grant grant = accessToken == null ? null : grants.get(accessToken);
		return grant != null && grant.live(openId, appId) ? user("OpenId", openId) : null;
	}

	/** A live token of the user for the app. */
	private boolean granted(User user, String appId) {
		for (Grant grant : grants.values()) {
			if (grant.live(user.openId, appId)) {
				return true;
			}
		}
		return false;
	}

	private void account(HttpExchange exchange) throws IOException {
		String request = new String(ungz(Base64.getMimeDecoder().decode(Hosts.read(exchange.getRequestBody()))), "UTF-8");
		Map<String, String> in = new HashMap<String, String>();
		in.put("Cmd", request.replaceFirst("(?s).*<Cmd>(\\w+)</Cmd>.*", "$1"));
		for (Matcher m = FIELD.matcher(request); m.find(); ) {
			in.put(m.group(1), m.group(2));
		}
		commands.add(in);
		Map<String, Object> out = new HashMap<String, Object>();
		out.put("RtnCode", command(in, out));
		StringBuilder response = new StringBuilder("<Response>");
		for (Map.Entry<String, Object> field : out.entrySet()) {
			if (field.getValue() != null) {
				response.append('<').append(field.getKey()).append('>').append(field.getValue()).append("</").append(field.getKey()).append('>');
			}
		}
		byte[] body = Base64.getEncoder().encode(gz(response.append("</Response>").toString().getBytes("UTF-8")));
		Hosts.answer(exchange, 200, body);
	}

	private synchronized int command(Map<String, String> in, Map<String, Object> out) {
		String cmd = in.get("Cmd");
		User user = in.containsKey("Uid") ? user("Uid", in.get("Uid")) : user("Account", in.get("Account"));
		String appKey = in.containsKey("AppId") ? appKeys.get(in.get("AppId")) : "";
		if (appKey == null) {
			return 2008;
		} else if ("RequestTokenDirectly".equals(cmd) && !appKey.equals(in.get("AppKey"))) {
			return 2009;
		} else if ("GetAppInfo".equals(cmd)) {
			return 0;
		}
		if ("Register".equals(cmd) || "LightRegister".equals(cmd)) {
			if (user != null) {
				return 1101;
			}
			String account = in.containsKey("Account") ? in.get("Account") : "CT" + nextUid;
			String password = in.containsKey("Password") ? in.get("Password") : UUID.randomUUID().toString().substring(0, 8);
			user = addUser(account, password, account, 0, 0);
			out.put("Uid", user.uid);
			out.put("Account", account);
			out.put("Password", password);
			return 0;
		}
		if ("RefreshToken".equals(cmd) || "ValidateToken".equals(cmd)) {
			String appId = "RefreshToken".equals(cmd) ? in.get("AppId") : in.get("Account");
			for (Grant grant : grants.values()) {
				if (grant.appId.equals(appId) && grant.openId.equals(in.get("OpenId"))) {
					if ("ValidateToken".equals(cmd) && grant.accessToken.equals(in.get("AccessToken"))) {
						return grant.expiresAt > System.currentTimeMillis() ? 0 : 2014;
					}
					if ("RefreshToken".equals(cmd) && grant.refreshToken.equals(in.get("RefreshToken"))) {
						grants.remove(grant.accessToken);
						putGrant(out, grant(appId, user("OpenId", grant.openId), TOKEN_LIFE));
						return 0;
					}
				}
			}
			return "RefreshToken".equals(cmd) ? 2022 : 2013;
		}
		if ("LoginThird".equals(cmd) || "BindThird".equals(cmd)) {
			// The third party's openid, bound to the user that last logged in on the device (Mid)
			User bound = user("ThirdOpenId", in.get("OpenId"));
			if ("LoginThird".equals(cmd)) {
				return bound == null ? 1102 : login(bound, in, out);
			}
			user = user("Mid", in.get("Mid"));
			if (user == null || user.sid == null) {
				return 1107;
			} else if (!user.password.equals(in.get("Password"))) {
				return 1103;
			} else if (bound != null) {
				return 1186;
			}
			user.thirdOpenId = in.get("OpenId");
			return 0;
		}
		if (user == null) {
			return 1102;
		}
		if ("Login".equals(cmd)) {
			return user.password.equals(in.get("Password")) ? login(user, in, out) : 1103;
		}
		if (in.containsKey("Sid") && !in.get("Sid").equals(user.sid)) {
			return 1163;
		}
		if ("Logout".equals(cmd)) {
			user.sid = null;
		} else if ("ChangePassword".equals(cmd)) {
			if (!user.password.equals(in.get("OldPassword"))) {
				return 1112;
			}
			user.password = in.get("NewPassword");
		} else if ("ResetPwd".equals(cmd)) {
			user.password = in.get("Password");
		} else if (cmd.startsWith("RequestToken") || "AccessToken".equals(cmd)) {
			if (user.sid == null || !user.sid.equals(in.containsKey("Sid") ? in.get("Sid") : in.get("AuthToken"))) {
				return 1107;
			}
			putGrant(out, grant(in.get("AppId"), user, TOKEN_LIFE));
		} else if ("CheckAuth".equals(cmd)) {
			return granted(user, in.get("AppId")) ? 0 : 1155;
		} else if ("CheckUserBinded".equals(cmd)) {
			out.put("Binded", user.thirdOpenId == null ? 0 : 1);
		} else if ("GetUserInfo".equals(cmd) || "GetOpenId".equals(cmd)) {
			out.put("Account", user.account);
			out.put("NickName", user.nickname);
			out.put("OpenId", user.openId);
			out.put("UserInfo", user.userInfo);
			out.put("Images", user.images);
		} else if ("ChangeUserInfo".equals(cmd)) {
			try {
				user.nickname = new JSONObject(in.get("UserInfo")).optString("nickname", user.nickname);
			} catch (JSONException e) {
				return 1116;
			}
			user.userInfo = in.get("UserInfo");
		} else if ("ModifyPhoto".equals(cmd)) {
			user.images = in.get("Images");
		} else if ("RequestAuthCode".equals(cmd) || "FindPwdAuthCode".equals(cmd) || "BindPhoneNoRequestAuthCode".equals(cmd)) {
			authCodes.put(in.containsKey("PhoneNo") ? in.get("PhoneNo") : in.get("Account"), String.format("%06d", random.nextInt(1000000)));
		} else if ("ValidateAuthCode".equals(cmd) || "BindPhoneNoValidateAuthCode".equals(cmd)) {
			return authCodes.remove(in.containsKey("PhoneNo") ? in.get("PhoneNo") : in.get("Account"), in.get("AuthCode")) ? 0 : 1133;
		} else if ("BindPhoneNo".equals(cmd) || "BindEmail".equals(cmd)) {
			User other = user("Account", in.containsKey("Email") ? in.get("Email") : in.get("PhoneNo"));
			if (!user.password.equals(in.get("Password"))) {
				return 1103;
			} else if (other != null && other != user) {
				return 1128;
			} else if ("BindEmail".equals(cmd)) {
				user.email = in.get("Email");
			} else {
				user.phoneNo = in.get("PhoneNo");
			}
		} else {
			return 1;
		}
		return 0;
	}

	private static int login(User user, Map<String, String> in, Map<String, Object> out) {
		user.sid = UUID.randomUUID().toString();
		user.mid = in.get("Mid");
		out.put("Uid", user.uid);
		out.put("Sid", user.sid);
		out.put("OpenId", user.openId);
		return 0;
	}

	private static void putGrant(Map<String, Object> out, Grant grant) {
		out.put("OpenId", grant.openId);
		out.put("AccessToken", grant.accessToken);
		out.put("RefreshToken", grant.refreshToken);
		out.put("Expiresin", grant.expiresIn);
	}

	private void api(HttpExchange exchange) throws IOException {
		Map<String, String> in = Hosts.fields(exchange.getRequestURI().getRawQuery());
		JSONObject out = new JSONObject();
		try {
			readBody(exchange, in);
			User user = tokenUser(in.get("access_token"), in.get("openid"), in.get("oauth_consumer_key"));
			if (user == null) {
				out.put("rtn_code", "2013");
			} else {
				for (Map.Entry<String, String> value : in.entrySet()) {
					out.put(value.getKey(), value.getValue());
				}
				out.put("rtn_code", "0").put("path", exchange.getRequestURI().getPath()).put("nickname", user.nickname);
			}
		} catch (JSONException e) {
			out = new JSONObject(Collections.singletonMap("rtn_code", "4001"));
		}
		Hosts.answer(exchange, 200, out.toString().getBytes("UTF-8"));
	}

	/** The values of a POST's gzip JSON body. */
	private static void readBody(HttpExchange exchange, Map<String, String> in) throws IOException, JSONException {
		if ("POST".equals(exchange.getRequestMethod())) {
			JSONObject body = new JSONObject(new String(ungz(Hosts.read(exchange.getRequestBody())), "UTF-8"));
			for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
				String key = keys.next();
				in.put(key, body.getString(key));
			}
		}
	}

	private void service(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().replaceFirst("^/uac/api/m/", "");
		Map<String, String> in = Hosts.fields(exchange.getRequestURI().getRawQuery());
		JSONObject out = new JSONObject();
		try {
			readBody(exchange, in);
			User user = in.containsKey("uid") ? user("Uid", in.get("uid")) : tokenUser(in.get("access_token"), in.get("openid"), in.get("appid"));
			if (in.containsKey("uid") && (user == null || user.sid == null || !user.sid.equals(in.get("sid")))) {
				out.put("rtncode", 2035).put("rtnmsg", "illegal uid or sid");
			} else if ("score/get_exchange_rate".equals(path)) {
				Integer rate = exchangeRates.get(String.valueOf(in.get("appid")));
				out.put("rtncode", rate == null ? 2008 : 0).put("exchange_rate", String.valueOf(rate));
			} else if (user == null) {
				out.put("rtncode", 2013).put("rtnmsg", "illegal access token");
			} else if ("user/get_basic_user_info".equals(path) || "user/get_detail_user_info".equals(path)) {
				out.put("rtncode", 0).put("nickname", user.nickname);
				if (path.contains("detail")) {
					out.put("account", user.account).put("openid", user.openId);
				}
			} else if ("score/get_total_score".equals(path) || "score/get_detail_score_info".equals(path)) {
				out.put("rtncode", 0).put("total_score", String.valueOf(user.totalScore));
				if (path.contains("detail")) {
					out.put("exchanged_score", String.valueOf(user.exchangedScore))
							.put("exchangable_score", String.valueOf(user.totalScore - user.exchangedScore));
				}
			} else {
				Hosts.answer(exchange, 404, new byte[0]);
				return;
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		Hosts.answer(exchange, 200, gz(out.toString().getBytes("UTF-8")));
	}

	private void stat(HttpExchange exchange) throws IOException {
		if (!(exchange instanceof HttpsExchange)) {
			Hosts.answer(exchange, 404, new byte[0]);
			return;
		}
		String level = exchange.getRequestURI().getPath().replaceFirst(".*/", "");
		stats.add(level + " " + new String(ungz(Hosts.read(exchange.getRequestBody())), "UTF-8"));
		Hosts.answer(exchange, 200, gz(new byte[0]));
	}

	static byte[] gz(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(data);
		gzip.close();
		return out.toByteArray();
	}

	static byte[] ungz(byte[] data) throws IOException {
		return Hosts.read(new GZIPInputStream(new ByteArrayInputStream(data)));
	}
}
