/*
 * Signs in from JS in three ways, then checks what reached the BackendServer and what the device
 * keeps. The Before and After methods give each test its own server. run launches the app in a
 * fresh Start, plays the given lines and returns only what that Start printed. last reads the
 * newest body the server stored under a path. A second run in the same test launches the app again
 * over the device data the first run left.
 */
package com.rallevio.risk.mobile.telematics.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import backend.BackendServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talvaria.android.vanguard.dataobjects.VGDAuthData;
import com.talvaria.android.vanguard.dataobjects.VGDUser;
import com.talvaria.android.vanguard.devices.DeviceUtils;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.vanguard.users.UserUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** Signing in from JS: the hosted login, a session from a refresh token, the device registration. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.ShadowWorkJobScheduler.class)
public class SessionTest {

    /**
     * Initializes the SDK with a test key; {url} becomes the server's URL when Start plays the
     * line.
     */
    private static final String INIT = "ReactNativeVanguardSdk initializeVGD {\"apiKey\": \"test-api-key-1\", \"openDashboardURL\": \"{url}\"}";

    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private List<String> run(String... lines) throws Exception {
        Start start = new Start();
        start.run(Arrays.asList(lines), server.getUrl());
        return start.printed;
    }

    /**
     * Throws IndexOutOfBoundsException when nothing has been stored under the path.
     */
    private JsonObject last(String path) {
        List<JsonObject> stored = server.getStored(path);
        return stored.get(stored.size() - 1);
    }

    @Test
    public void hostedLoginRejectsAWrongPasswordThenRunsTheInitialTasks() throws Exception {
        // A server-side value of 90, which the initial tasks after the successful login fetch; it
        // is checked below as the minimum journey time in seconds.
        server.putSetting(null, "minjourneyduration", "90");
        List<String> printed = run(INIT,
                "ReactNativeVanguardSdk ralleVioHostedLogin \"driver1\" \"wrong-password\"",
                "ReactNativeVanguardSdk ralleVioHostedLogin \"driver1\" \"drive123\"");

        // Start prints a rejection as its code and then its message, here VGDError-1 and Invalid
        // Credentials. The second login still resolves with null after that failure.
        assertTrue(printed.contains("ReactNativeVanguardSdk.ralleVioHostedLogin reject VGDError-1 Invalid Credentials"));
        assertTrue(printed.contains("ReactNativeVanguardSdk.ralleVioHostedLogin resolve null"));
        // user information, settings and device reached the server with the new token
        assertEquals("driver1", last("user/me").get("storedForUser").getAsString());
        assertEquals("driver1", UserUtils.getAuth(context, -1L).getLogin());
        assertEquals("driver1", last("devices/current/settings").get("storedForUser").getAsString());
        assertEquals(90, SettingsUtils.getMinimumJourneyTimeSeconds(context));
        assertEquals("driver1", last("device/update").get("storedForUser").getAsString());
    }

    @Test
    public void userSessionStartsFromAGivenRefreshTokenAndLaterFromTheStoredOne() throws Exception {
        // the refresh token that a sign-in outside the app hands to JS
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + "/oauth2/v1/token").openConnection();
        // setDoOutput makes this a POST. The body is a form-encoded password grant for driver2,
        // and its JSON reply holds the refresh_token passed to startUserSession.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write("grant_type=password&username=driver2&password=drive456".getBytes(StandardCharsets.UTF_8));
        }
        String token = JsonParser.parseString(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject().get("refresh_token").getAsString();

        List<String> printed = run(INIT, "ReactNativeVanguardSdk startUserSession \"" + token + "\"");
        assertTrue(printed.contains("ReactNativeVanguardSdk.startUserSession resolve null"));
        // The device update after startUserSession was stored for driver2, the user the token was
        // issued to.
        assertEquals("driver2", last("device/update").get("storedForUser").getAsString());
        VGDAuthData auth = UserUtils.getAuth(context, -1L);
        // the server's refresh grant replaced the given token
        assertNotEquals(token, auth.getRefreshToken());

        // when the app comes back to the front the access token has expired
        VGDUser user = UserUtils.getActiveUser(context);
        // An expiry date of 0 marks the access token as expired, and saving the user keeps that
        // for the next launch.
        user.getAuthData().setTokenExpireDate(0L);
        UserUtils.updateUserOnDevice(context, user);
        // Counted before the relaunch, so the last check proves at least one settings call came
        // after it.
        int settingsCalls = server.getStored("devices/current/settings").size();
        // A relaunch without INIT and with an empty token, so the session has to come from the
        // stored refresh token.
        printed = run("ReactNativeVanguardSdk startUserSession \"\"");

        assertTrue(printed.contains("ReactNativeVanguardSdk.startUserSession resolve null"));
        // the calls after it were let in with an access token refreshed from the stored refresh token
        assertNotEquals(auth.getAccessToken(), UserUtils.getAuth(context, -1L).getAccessToken());
        assertNotEquals(auth.getRefreshToken(), UserUtils.getAuth(context, -1L).getRefreshToken());
        assertTrue(server.getStored("devices/current/settings").size() > settingsCalls);
    }

    @Test
    public void registerDeviceSendsTheDeviceProfile() throws Exception {
        List<String> printed = run(INIT,
                "ReactNativeVanguardSdk ralleVioHostedLogin \"driver1\" \"drive123\"",
                "ReactNativeVanguardSdk registerDevice");

        assertTrue(printed.contains("ReactNativeVanguardSdk.registerDevice resolve Success registering the device"));
        List<JsonObject> stored = server.getStored("device/update");
        // One device/update comes from the login's initial tasks and the second from
        // registerDevice, so the profile checked is the one at index 1.
        assertEquals(2, stored.size());
        JsonObject profile = stored.get(1);
        // The profile must match what the app reads on the running device: its device id, the OS
        // name, the model and the release.
        assertEquals(DeviceUtils.getDeviceID(context), profile.get("deviceid").getAsString());
        assertEquals("Android", profile.get("os").getAsString());
        assertEquals(Build.MODEL, profile.get("model").getAsString());
        assertEquals(Build.VERSION.RELEASE, profile.get("firmware").getAsString());
    }
}
