/*
 * Each test plays a script of JS module calls through a fresh Start against its own backend, then
 * checks the lines Start printed and what the backend stored. A promise answer is printed as
 * module.method, resolve or reject, then the value, and answers() parses such values back into
 * JSON. The settings test then reads the same settings through the SDK's own readers to show that
 * the JS setters reached them.
 */
package com.rallevio.risk.mobile.telematics.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import backend.BackendServer;
import com.google.gson.JsonObject;
import com.talvaria.android.vanguard.autostart.conditions.AutoStartConditionsProvider;
import com.talvaria.android.vanguard.autostart.conditions.BatchSettings;
import com.talvaria.android.vanguard.settings.SettingsUtils;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/** JS calls to the SDK and JWT modules that answer at once: logs, API requests, settings, JWT. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.ShadowWorkJobScheduler.class)
public class ModuleCallsTest {

    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        // A new backend per test, stopped after it, so getStored sees only this test's requests.
        server = BackendServer.start(0);
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    /** Plays the lines after initialize and sign-in; returns what was printed. */
    private List<String> play(String... lines) throws Exception {
        // Every script begins with initialize and sign-in, so the calls under test run as a
        // signed-in driver; a new Start per call keeps printed to this script alone.
        List<String> script = new ArrayList<>(Arrays.asList(
                "ReactNativeVanguardSdk initializeVGD {\"apiKey\": \"test-api-key-1\", \"openDashboardURL\": \"{url}\"}",
                "ReactNativeVanguardSdk ralleVioHostedLogin \"driver1\" \"drive123\""));
        script.addAll(Arrays.asList(lines));
        Start start = new Start();
        start.run(script, server.getUrl());
        return start.printed;
    }

    /** The JSON that the promises of the lines printed with this prefix resolved with. */
    private static List<JSONObject> answers(List<String> printed, String prefix) throws Exception {
        List<JSONObject> answers = new ArrayList<>();
        for (String line : printed) {
            // Only lines with the exact prefix count, and the rest of each must be a JSON object
            // or the JSONObject constructor throws; order follows printed, so index 0 is the first
            // call's answer.
            if (line.startsWith(prefix)) answers.add(new JSONObject(line.substring(prefix.length())));
        }
        return answers;
    }

    /** sendLogs posts the zipped logs with the comment; apiServiceRequest answers JSON, binary and error. */
    @Test
    public void sendLogsThenApiServiceRequests() throws Exception {
        List<String> printed = play("ReactNativeVanguardSdk sendLogs \"app froze\"",
                "ReactNativeVanguardSdk apiServiceRequest \"driver/user/me\" \"GET\" \"1.0\" {} \"\"",
                "ReactNativeVanguardSdk apiServiceRequest \"driver/device/log\" \"GET\" \"1.0\" {} \"\"",
                "ReactNativeVanguardSdk apiServiceRequest \"driver/no/such/call\" \"GET\" \"1.0\" {} \"\"");
        assertTrue(printed.contains("ReactNativeVanguardSdk.sendLogs resolve true"));
        List<JsonObject> logs = server.getStored("device/log");
        assertEquals(1, logs.size());
        assertEquals("app froze", logs.get(0).getAsJsonObject("logDetails").get("comments").getAsString());
        assertTrue(logs.get(0).get("logFile").getAsString().endsWith(".zip"));

        // Three calls give three answers in script order: user/me, device/log, then the unknown
        // path.
        List<JSONObject> answers = answers(printed, "ReactNativeVanguardSdk.apiServiceRequest resolve ");
        assertEquals(3, answers.size());
        assertEquals(200, answers.get(0).getInt("statusCode"));
        assertEquals("driver1", answers.get(0).getJSONObject("response").getString("loginId"));
        // the log file that sendLogs posted, as Base64 text
        byte[] zip = Base64.getMimeDecoder().decode(answers.get(1).getString("response"));
        // The decoded bytes must match the posted logFileSize and begin with PK, the ZIP
        // signature; ISO-8859-1 maps each byte to one char, so the check is byte-exact.
        assertEquals(logs.get(0).get("logFileSize").getAsInt(), zip.length);
        assertEquals("PK", new String(zip, 0, 2, "ISO-8859-1"));
        // The unknown path resolves rather than rejects, with status 404 and a JSON body.
        assertEquals(404, answers.get(2).getInt("statusCode"));
        assertEquals("Not found", answers.get(2).getJSONObject("response").getString("resultmessage"));
    }

    /** What JS sets is what the battery check, autostart, uploads and recording read; the plain calls resolve. */
    @Test
    public void settingsReachTheirReaders() throws Exception {
        List<String> printed = play(
                "ReactNativeVanguardSdk setBatteryThreshold 50",
                "ReactNativeVanguardSdk getBatteryThreshold",
                "ReactNativeVanguardSdk setUploadOnWifiOnly true",
                "ReactNativeVanguardSdk getUploadOnWifiOnly",
                "ReactNativeVanguardSdk setAutostartDisabledOnWifi true",
                "ReactNativeVanguardSdk getAutostartDisabledOnWifi",
                "ReactNativeVanguardSdk setConfiguration {\"kVGDConfigurationTripCollectionEnabled\": false}",
                "ReactNativeVanguardSdk getDeviceManufacturer",
                "ReactNativeVanguardSdk stopForegroundService",
                "ReactNativeVanguardSdk stopDetectors",
                "ReactNativeVanguardSdk unRegisterSettingsChangedBroadcastReceiver");
        // containsAll ignores order and other lines; the boolean settings come back as 1, not
        // true.
        assertTrue(printed.containsAll(Arrays.asList(
                "ReactNativeVanguardSdk.getBatteryThreshold resolve 50",
                "ReactNativeVanguardSdk.getUploadOnWifiOnly resolve 1",
                "ReactNativeVanguardSdk.getAutostartDisabledOnWifi resolve 1",
                "ReactNativeVanguardSdk.getDeviceManufacturer resolve robolectric",
                "ReactNativeVanguardSdk.stopForegroundService resolve true",
                "ReactNativeVanguardSdk.stopDetectors resolve true",
                "ReactNativeVanguardSdk.unRegisterSettingsChangedBroadcastReceiver resolve true")));

        Application app = RuntimeEnvironment.getApplication();
        // Sticky, so a reader that registers for battery changes afterwards still gets it; 40 of
        // 100 is 40 %, under the threshold of 50 set above, so isBatteryLevelLow must be true.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // The settings are fetched after the script ran, so they carry what JS set.
        AutoStartConditionsProvider autostart = new AutoStartConditionsProvider(app, new BatchSettings().fetchSettings(app));
        assertTrue(autostart.isBatteryLevelLow(app));
        assertTrue(autostart.getDisableAutoStartOnWifi(app));
        // Recording counts as disabled because trip collection was switched off through
        // setConfiguration.
        assertTrue(autostart.getIsRecordingDisabled(app));
        assertTrue(SettingsUtils.getJourneyUploadUseWifiOnly(app));
    }

    /** A token signed with the caller's key gives its claims; one signed with another key is rejected. */
    @Test
    public void jwtDecodeChecksTheSignature() throws Exception {
        // A 2048-bit RSA pair: the public key reaches JS as Base64 of its X.509 encoding and the
        // private key signs the genuine token.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair key = generator.generateKeyPair();
        String publicKey = Base64.getEncoder().encodeToString(key.getPublic().getEncoded());
        String token = Jwts.builder().setSubject("driver1").claim("role", "owner")
                .signWith(SignatureAlgorithm.RS256, key.getPrivate()).compact();
        // Same claims, signed with the private key of a second, unrelated pair, so only the
        // signature differs.
        String forged = Jwts.builder().setSubject("driver1").claim("role", "owner")
                .signWith(SignatureAlgorithm.RS256, generator.generateKeyPair().getPrivate()).compact();
        Start start = new Start();
        start.run(Arrays.asList(
                "RNLntdJwt decode {\"publicKey\": \"" + publicKey + "\"} \"" + token + "\" 0",
                "RNLntdJwt decode {\"publicKey\": \"" + publicKey + "\"} \"" + forged + "\" 0"), server.getUrl());
        // get(0) is the genuine token's claims; the forged one gives no resolve line.
        JSONObject claims = answers(start.printed, "RNLntdJwt.decode resolve ").get(0);
        assertEquals("driver1", claims.getString("sub"));
        assertEquals("owner", claims.getString("role"));
        // The forged token's reject is the last printed line and names jjwt's SignatureException.
        assertTrue(start.printed.get(start.printed.size() - 1).startsWith("RNLntdJwt.decode reject io.jsonwebtoken.SignatureException"));
    }
}
