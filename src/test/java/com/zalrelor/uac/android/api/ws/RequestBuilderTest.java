package com.zalrelor.uac.android.api.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalrelor.uac.android.api.ws.RequestBuilder.Requester;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standins.UacServers;

@RunWith(RobolectricTestRunner.class)
public class RequestBuilderTest {

    private static Requester run(Requester request) {
        request.execute();
        return request;
    }

    @Test
    public void everyRequestIsAnsweredByTheAccountServer() throws Exception {
        UacServers servers = new UacServers().serve();
        RequestBuilder builder = RequestBuilder.createInstance();
        builder.setDeviceId("dev1");
        builder.setDeviceModel("model1");

        Requester register = run(builder.buildRegisterRequest("lin@example.com", "secret1", "secret1"));
        assertTrue(register.isOK());
        String uid = register.getString("Uid");
        Requester login = run(builder.buildLoginRequest("lin@example.com", "secret1", "mid1"));
        String sid = login.getString("Sid");
        String openId = login.getString("OpenId");
        Requester token = run(builder.buildRequestTokenRequest("lin@example.com", uid, sid, "app1", "basic"));
        assertEquals(UacServers.TOKEN_LIFE, token.getLong("Expiresin", 0));
        Requester refreshed = run(builder.buildRefreshTokenRequest("app1", token.getString("RefreshToken"), openId));
        assertTrue(run(builder.buildValidateTokenRequest("app1", openId, refreshed.getString("AccessToken"))).isOK());

        Requester[] requests = {
                builder.buildLoginThirdRequest(openId, "qq", "mid1"),
                builder.buildBindThirdRequest(openId, "secret1", "mid1"),
                builder.buildCheckUserBindedRequest(uid),
                builder.buildGetAppInfoRequest("app1"),
                builder.buildGetUserInfoRequest(uid),
                builder.buildChangeUserInfoRequest("{\"nickname\":\"Lin\"}", uid, sid, 1),
                builder.buildCheckAuthRequest(uid, "app1", "basic"),
                builder.buildRequestTokenDirectlyRequest("app1", uid, sid, "key1", "basic"),
                builder.buildAccessTokenRequest("lin@example.com", uid, "email", "app1", "basic", sid),
                builder.buildGetOpenIdRequest("lin@example.com"),
                builder.buildRequestAuthCodeRequest("lin@example.com"),
                builder.buildFindPwdAuthCodeRequest("lin@example.com"),
                builder.buildValidateAuthCodeRequest("lin@example.com", "1234"),
                builder.buildLightRegisterRequest("app1"),
                builder.buildBindPhoneNoRequestAuthCodeRequest("13800000000", uid, sid, "1"),
                builder.buildBindPhoneNoValidateAuthCodeRequest("13800000000", uid, sid, "1", "1234"),
                builder.buildBindPhoneNoRequest("13800000000", uid, sid, "secret1"),
                builder.buildBindEmailRequest("lin@example.com", uid, "13800000000", true, "secret1"),
                builder.buildResetPwdRequest("lin@example.com", "secret1", "1"),
                builder.buildModifyPhotoRequest(uid, sid, "photo"),
                builder.buildChangePasswordRequest(uid, sid, "secret1", "secret2"),
                builder.buildLogoutRequest(uid, sid),
        };
        for (Requester request : requests) {
            request.execute();
            assertTrue(request.getResponse(), request.isOK());
        }
        assertEquals(openId, requests[4].getString("OpenId"));
        assertEquals(27, servers.commands.size());
        for (Map<String, String> command : servers.commands) {
            assertEquals("dev1", command.get("DeviceId"));
            assertEquals("model1", command.get("DeviceModel"));
        }
        assertEquals("{\"nickname\":\"Lin\"}", servers.commands.get(10).get("UserInfo"));
        assertEquals("true", servers.commands.get(22).get("EmailState"));
    }

    @Test
    public void serverAndTransportErrorCodes() throws Exception {
        UacServers servers = new UacServers().serve();
        servers.addUser("lin@example.com", "secret1", "Lin", 0, 0);
        RequestBuilder builder = new RequestBuilder();

        Requester wrongPassword = run(builder.buildLoginRequest("lin@example.com", "secret2", null));
        assertFalse(wrongPassword.isOK());
        assertEquals(1103, wrongPassword.getRcode());
        assertEquals(1102, run(builder.buildLoginRequest("nobody@example.com", "secret1", null)).getRcode());
        assertEquals(2022, run(builder.buildRefreshTokenRequest("app1", "none", "none")).getRcode());

        Requester unreachable = builder.buildGetOpenIdRequest("lin@example.com");
        unreachable.execute("https://unknown.example/");
        assertEquals(3005, unreachable.getRcode());
        Requester notFound = builder.buildGetOpenIdRequest("lin@example.com");
        notFound.execute("http://dev.fox.example/none");
        assertEquals(3002, notFound.getRcode());
    }
}
