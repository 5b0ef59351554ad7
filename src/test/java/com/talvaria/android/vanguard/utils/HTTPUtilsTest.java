/*
 * An in-process HttpServer on a free local port records each request's headers and body. It
 * answers with the status and body that the test has put in fields beforehand. Each test registers
 * a user through addUser, drives one client path, and then inspects what the server captured.
 * Because the handler reads status and answer on its own thread, both must be set before the
 * request is made. Received headers and body are overwritten on every request, so assertions
 * always see the latest one.
 */
package com.talvaria.android.vanguard.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.rallevio.risk.telematics.vanguard.sdk.model.VGDHttpPostRequest;
import com.rallevio.risk.telematics.vanguard.sdk.model.VGDHttpTaskResult;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.talvaria.android.vanguard.dataobjects.VGDUser;
import com.talvaria.android.vanguard.journeys.pending.AsyncTaskGetUnconfirmedJourneys;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.vanguard.users.UserUtils;
import com.talvaria.android.wunelliutilities.HTTPRequestResult;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Both HTTP stacks against a server on 127.0.0.1: the headers and authorization they send, and
 * what they make of a failed status.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HTTPUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String url;
    /**
     * Written by the server handler on its thread and read by the test after the client call
     * returns.
     */
    private Headers received;
    private String receivedBody;
    private int status;
    private String answer;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context matches every path, so each endpoint the tests call reaches this
        // handler.
        server.createContext("/", exchange -> {
            received = exchange.getRequestHeaders();
            receivedBody = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
            // Answer must be non-null before any request, or the handler fails here.
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The real port is known only after binding, so the URL is built from the server's
        // address.
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        android.provider.Settings.Secure.putString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1");
        // The API key set here is what the tests expect back in the X-Api-Key header.
        SdkSettingUtil.setStringSetting(context, SdkSetting.API_KEY, "key-1");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Registers a user whose token T, access guid G and access token A are fixed. The access token
     * expires one hour (3600000 ms) from now. The oauth2 flag picks the authorization scheme the
     * tests expect: Basic over T:G when false, Bearer A when true.
     */
    private void addUser(boolean oauth2) {
        SettingsUtils.setOAuthMigrationState(context, -1);
        SdkSettingUtil.setBooleanSetting(context, SdkSetting.ENABLE_OAUTH2, oauth2);
        VGDUser user = new VGDUser(null);
        user.getAuthData().setUserToken("T");
        user.getAuthData().setAccessGuid("G");
        user.getAuthData().setAccessToken("A");
        user.getAuthData().setTokenExpireDate(System.currentTimeMillis() + 3600000L);
        UserUtils.addUserToDevice(context, user);
    }

    @Test
    public void httpUtilsSendsRestApiHeadersAndKeepsTheBodyOfAFailure() throws Exception {
        addUser(false);
        status = 401;
        answer = "{\"resultcode\":0}";
        // A 401 must come back as a normal result, not an exception, with its status and response
        // body intact.
        HTTPRequestResult result = HTTPUtils.processJSONRequest(context, url + "/driver/user/sync", false, false, "{\"stats\":[1]}", true);

        assertNull(result.getException());
        assertEquals(401, result.getStatusCode());
        assertEquals(answer, HTTPUtils.convertStreamToString(result.getStream()));
        assertEquals("{\"stats\":[1]}", receivedBody);
        // NO_WRAP keeps Base64 from appending a line break, which would not match the header
        // value.
        assertEquals("Basic " + Base64.encodeToString("T:G".getBytes(), Base64.NO_WRAP), received.getFirst("Authorization"));
        assertEquals("key-1", received.getFirst("X-Api-Key"));
        assertEquals("1.0", received.getFirst("X-API-Version"));
        assertEquals(HTTPUtils.getCustomUserAgent(context), received.getFirst("User-Agent"));

        // the password grant of the OAuth2 login: a form, no authorization
        status = 400;
        // The token request is sent as a url-encoded form, so the single parameter arrives as
        // "grant_type=password".
        result = HTTPUtils.processPOSTRequest(context, url + "/oauth2/v1/token", new HashMap<>(Collections.singletonMap("grant_type", "password")),
                new HashMap<>(Collections.singletonMap("accept", "application/json")), false, false);
        assertEquals(400, result.getStatusCode());
        assertEquals("grant_type=password", receivedBody);
        assertEquals("application/x-www-form-urlencoded", received.getFirst("Content-Type"));
        // Although a user is registered, the token request carries no Authorization header.
        assertNull(received.getFirst("Authorization"));
    }

    @Test
    public void restApiSendsTheBearerTokenAndADeactivatingAnswerRemovesTheUser() {
        addUser(true);
        status = 403;
        answer = "{\"resultcode\":-27}";
        VGDHttpTaskResult result = RestApi.call(context, new VGDHttpPostRequest(url + "/driver/upload",
                new HashMap<>(Collections.singletonMap("Content-Type", "application/zip")), new byte[] {1, 2}), true, null);

        assertEquals(403, result.getResponse().getStatusCode());
        assertEquals("Bearer A", received.getFirst("Authorization"));
        assertEquals("key-1", received.getFirst("X-Api-Key"));
        // With a 403 and result code -27, the user is removed and no active user remains (-1).
        assertEquals(-1, UserUtils.getActiveUserId(context));
    }

    @Test
    public void unconfirmedJourneysAnswerWithoutNotificationsIsNoCrash() throws Exception {
        addUser(false);
        // Points the task's base URL at the local server, so its request lands in the handler.
        SdkSettingUtil.setStringSetting(context, SdkSetting.BASE_SERVICE_URL, url);
        SdkSettingUtil.setBooleanSetting(context, SdkSetting.ENABLE_BADGE_NOTIFICATION_UNCONFIRMED_JOURNEYS, true);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Gives the active network the internet capability, so code that checks connectivity sees
        // the device as online.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), internet);
        status = 200;
        // An empty object has no notification data. The test only requires that handling it does
        // not crash and that the server was reached.
        answer = "{}";
        new AsyncTaskGetUnconfirmedJourneys(context).execute();
        shadowOf(Looper.getMainLooper()).idle();
        // wait until the background part posts its result to the main looper, then run it
        for (int i = 0; i < 250 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // A non-null value shows the task's request reached the server.
        assertNotNull(received);
    }
}
