package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the payment server's sign-in, at the payment SDK's domain. It knows the games (id
 * and private key) and the users that signed in on its login page, and answers POST
 * /users/auto_signin_mobile: a form signed with the game's key for a user it knows, with that
 * user's token, gets stat 1 and the user's data; any other gets stat 0. It takes no payments: only
 * the payment page reports one.
 */
public class PaymentServer implements HttpHandler {
	private final Map<String, String> keys = new ConcurrentHashMap<String, String>();
	/** uid: { mobile, token } */
	private final Map<String, String[]> users = new ConcurrentHashMap<String, String[]>();

	public void addGame(String gameId, String privateKey) {
		keys.put(gameId, privateKey);
	}

	/** What the login page does: signs the user in and gives the token that it hands to the SDK. */
	public String signIn(String uid, String mobile) {
		String token = UUID.randomUUID().toString();
		users.put(uid, new String[] { mobile, token });
		return token;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod()) || !"/users/auto_signin_mobile".equals(exchange.getRequestURI().getPath())) {
			Hosts.answer(exchange, 404, new byte[0]);
			return;
		}
		Map<String, String> form = Hosts.fields(new String(Hosts.read(exchange.getRequestBody()), "UTF-8"));
		String key = keys.get(String.valueOf(form.get("appId")));
		String uid = form.get("uid");
		String[] user = uid == null ? null : users.get(uid);
		String sign = form.get("accessToken");
		JSONObject json = new JSONObject();
		try {
			if (key != null && user != null && user[0].equals(form.get("mobileNbr")) && user[1].equals(form.get("sToken"))
					&& sha1(key + form.get("reqTime") + ":" + form.get("appId") + ":" + uid + ":" + user[0] + ":" + user[1]).equals(sign)) {
				json.put("stat", 1).put("notes", "signed in").put("uid", uid).put("mobileNbr", user[0]).put("sToken", user[1]);
			} else {
				json.put("stat", 0).put("notes", "auto sign-in refused");
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		Hosts.answer(exchange, 200, json.toString().getBytes("UTF-8"));
	}

	private static String sha1(String text) throws IOException {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
