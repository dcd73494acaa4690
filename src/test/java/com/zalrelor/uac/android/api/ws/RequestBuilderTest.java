/*
 * Runs the RequestBuilder requests against the local account servers from UacServers and checks
 * the answers those servers derive from their own state. Each request is built, executed by run
 * and then read through isOK, getRcode and the typed getters. Ids such as Uid, Sid and OpenId are
 * taken from one answer and fed into the next, so the order of calls in the first test matters:
 * register before login, an auth code before its validation, a bind before a login that needs it.
 * The second test checks the rcodes for refused input and for transport failures when a request is
 * sent to another URL.
 */
package com.zalrelor.uac.android.api.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrelor.uac.android.api.ws.RequestBuilder.Requester;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.Hosts;
import standins.UacServers;

@RunWith(RobolectricTestRunner.class)
public class RequestBuilderTest {

    /**
     * Executes the request synchronously and returns it, so its result can be read in the same
     * expression.
     */
    private static Requester run(Requester request) {
        request.execute();
        return request;
    }

    @Test
    public void everyRequestIsAnsweredByTheAccountServerFromItsState() throws Exception {
        UacServers servers = new UacServers().serve();
        // Registers app1 with key1; app ids and keys not added here are refused.
        servers.addApp("app1", "key1", 0);
        RequestBuilder builder = RequestBuilder.createInstance();
        // The device id and model set on the builder are checked at the end against every command
        // the server recorded.
        builder.setDeviceId("dev1");
        builder.setDeviceModel("model1");

        Requester register = run(builder.buildRegisterRequest("lin@example.com", "secret1", "secret1"));
        assertTrue(register.isOK());
        String uid = register.getString("Uid");
        Requester login = run(builder.buildLoginRequest("lin@example.com", "secret1", "mid1"));
        String sid = login.getString("Sid");
        String openId = login.getString("OpenId");
        Requester token = run(builder.buildRequestTokenRequest("lin@example.com", uid, sid, "app1", "basic"));
        // Expiresin is read as a long; the 0 is the default for a missing field.
        assertEquals(UacServers.TOKEN_LIFE, token.getLong("Expiresin", 0));
        Requester refreshed = run(builder.buildRefreshTokenRequest("app1", token.getString("RefreshToken"), openId));
        assertTrue(run(builder.buildValidateTokenRequest("app1", openId, refreshed.getString("AccessToken"))).isOK());
        assertEquals(openId, run(builder.buildGetOpenIdRequest("lin@example.com")).getString("OpenId"));
        assertTrue(run(builder.buildAccessTokenRequest("lin@example.com", uid, "email", "app1", "basic", sid)).isOK());
        // A light registration creates an account whose name starts with CT, the prefix
        // isTemporaryAccount treats as temporary.
        assertTrue(run(builder.buildLightRegisterRequest("app1")).getString("Account").startsWith("CT"));

        // Apps: known ids and keys only
        assertTrue(run(builder.buildGetAppInfoRequest("app1")).isOK());
        // 2008 is the rcode for an unknown app id, and 2009 is the rcode for a known id with the
        // wrong key.
        assertEquals(2008, run(builder.buildGetAppInfoRequest("app2")).getRcode());
        assertTrue(run(builder.buildCheckAuthRequest(uid, "app1", "basic")).isOK());
        assertEquals(2008, run(builder.buildCheckAuthRequest(uid, "app2", "basic")).getRcode());
        assertTrue(run(builder.buildRequestTokenDirectlyRequest("app1", uid, sid, "key1", "basic")).isOK());
        assertEquals(2009, run(builder.buildRequestTokenDirectlyRequest("app1", uid, sid, "key2", "basic")).getRcode());

        // Auth codes as a text message carries them; a new password after one
        assertTrue(run(builder.buildFindPwdAuthCodeRequest("lin@example.com")).isOK());
        // authCodes maps each account to the code the server last sent it. A wrong code gives
        // 1133, and the recorded one passes.
        assertEquals(1133, run(builder.buildValidateAuthCodeRequest("lin@example.com", "wrong")).getRcode());
        assertTrue(run(builder.buildValidateAuthCodeRequest("lin@example.com", servers.authCodes.get("lin@example.com"))).isOK());
        assertTrue(run(builder.buildRequestAuthCodeRequest("lin@example.com")).isOK());
        assertTrue(run(builder.buildValidateAuthCodeRequest("lin@example.com", servers.authCodes.get("lin@example.com"))).isOK());
        // After the reset, the old password gives 1103 on login, and a fresh login is needed for a
        // valid Sid.
        assertTrue(run(builder.buildResetPwdRequest("lin@example.com", "secret2", "1")).isOK());
        assertEquals(1103, run(builder.buildLoginRequest("lin@example.com", "secret1", "mid1")).getRcode());
        sid = run(builder.buildLoginRequest("lin@example.com", "secret2", "mid1")).getString("Sid");

        // A phone number and an e-mail address to log in with
        assertTrue(run(builder.buildBindPhoneNoRequestAuthCodeRequest("13800000000", uid, sid, "1")).isOK());
        assertEquals(1133, run(builder.buildBindPhoneNoValidateAuthCodeRequest("13800000000", uid, sid, "1", "wrong")).getRcode());
        assertTrue(run(builder.buildBindPhoneNoValidateAuthCodeRequest("13800000000", uid, sid, "1", servers.authCodes.get("13800000000"))).isOK());
        // Binding the phone also checks the account password, so the old password gives 1103.
        assertEquals(1103, run(builder.buildBindPhoneNoRequest("13800000000", uid, sid, "secret1")).getRcode());
        assertTrue(run(builder.buildBindPhoneNoRequest("13800000000", uid, sid, "secret2")).isOK());
        assertTrue(run(builder.buildBindEmailRequest("lin2@example.com", uid, "13800000000", true, "secret2")).isOK());
        // The bound phone number then logs into the same Uid.
        assertEquals(uid, run(builder.buildLoginRequest("13800000000", "secret2", "mid1")).getString("Uid"));
        sid = run(builder.buildLoginRequest("lin2@example.com", "secret2", "mid1")).getString("Sid");

        // A third party's openid, bound on the device the user logged in on
        assertEquals("0", run(builder.buildCheckUserBindedRequest(uid)).getString("Binded"));
        // 1102 is returned for an openid not yet bound to any user. Once it is bound with the
        // current password, it logs in, and Binded turns from "0" to "1".
        assertEquals(1102, run(builder.buildLoginThirdRequest("qq1", "qq", "mid2")).getRcode());
        assertEquals(1103, run(builder.buildBindThirdRequest("qq1", "secret1", "mid1")).getRcode());
        assertTrue(run(builder.buildBindThirdRequest("qq1", "secret2", "mid1")).isOK());
        assertEquals("1", run(builder.buildCheckUserBindedRequest(uid)).getString("Binded"));
        sid = run(builder.buildLoginThirdRequest("qq1", "qq", "mid2")).getString("Sid");

        // User info and photo
        assertTrue(run(builder.buildChangeUserInfoRequest("{\"nickname\":\"Lin\"}", uid, sid, 1)).isOK());
        assertTrue(run(builder.buildModifyPhotoRequest(uid, sid, "photo1")).isOK());
        Requester info = run(builder.buildGetUserInfoRequest(uid));
        assertEquals("Lin", info.getString("NickName"));
        assertEquals("photo1", info.getString("Images"));

        // 1112 is returned when the old password given to the change-password request is wrong.
        assertEquals(1112, run(builder.buildChangePasswordRequest(uid, sid, "secret1", "secret3")).getRcode());
        assertTrue(run(builder.buildChangePasswordRequest(uid, sid, "secret2", "secret3")).isOK());
        assertTrue(run(builder.buildLogoutRequest(uid, sid)).isOK());
        // After logout the Sid is refused with 1163. A login with a null third argument still
        // succeeds.
        assertEquals(1163, run(builder.buildModifyPhotoRequest(uid, sid, "photo2")).getRcode());
        assertTrue(run(builder.buildLoginRequest("lin@example.com", "secret3", null)).isOK());

        // Collects the distinct Cmd names the server saw, while checking that every command
        // carried dev1 and model1.
        Set<String> names = new HashSet<String>();
        for (Map<String, String> command : servers.commands) {
            names.add(command.get("Cmd"));
            assertEquals("dev1", command.get("DeviceId"));
            assertEquals("model1", command.get("DeviceModel"));
        }
        // The 27 distinct names match the 27 build methods called above, so each method sends its
        // own Cmd.
        assertEquals(27, names.size());
    }

    @Test
    public void serverAndTransportErrorCodes() throws Exception {
        UacServers servers = new UacServers().serve();
        servers.addApp("app1", "key1", 0);
        servers.addUser("lin@example.com", "secret1", "Lin", 0, 0);
        // Built with the constructor and with no device fields set, unlike createInstance above.
        RequestBuilder builder = new RequestBuilder();

        Requester wrongPassword = run(builder.buildLoginRequest("lin@example.com", "secret2", null));
        assertFalse(wrongPassword.isOK());
        assertEquals(1103, wrongPassword.getRcode());
        // 1102 is returned for an unknown account, and 2022 for a refresh token the server never
        // issued.
        assertEquals(1102, run(builder.buildLoginRequest("nobody@example.com", "secret1", null)).getRcode());
        assertEquals(2022, run(builder.buildRefreshTokenRequest("app1", "none", "none")).getRcode());

        Requester unreachable = builder.buildGetOpenIdRequest("lin@example.com");
        // execute with a URL sends the request to that address instead of the default one; an
        // unreachable host gives 3005.
        unreachable.execute("https://unknown.example/");
        assertEquals(3005, unreachable.getRcode());
        Requester notFound = builder.buildGetOpenIdRequest("lin@example.com");
        notFound.execute("http://dev.fox.example/none");
        // A path the host does not serve gives 3002.
        assertEquals(3002, notFound.getRcode());
        // Answers every request to this host with the four bytes "<Rt>", a body that is not a
        // complete reply.
        Hosts.serve("rc.fox.example", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write("<Rt>".getBytes("UTF-8"));
            exchange.close();
        });
        Requester garbled = builder.buildGetOpenIdRequest("lin@example.com");
        garbled.execute("http://rc.fox.example/garbled");
        // A reply that cannot be read fails with the same 3002.
        assertFalse(garbled.isOK());
        assertEquals(3002, garbled.getRcode());
    }
}
