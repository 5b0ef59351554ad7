/*
 * Calls SDK entry points directly, outside the JS bridge, against a BackendServer while Start
 * plays Android's side. It covers initialize, an admin login, a raw API request, the permission
 * list, a settings value that journey validation reads, starting and stopping recording, and
 * sending logs. Callback results go into an AtomicReference and are waited for through await,
 * which keeps calling start.settle. The hosted login goes through the JS module, so the later
 * calls carry a signed-in user.
 */
package com.rallevio.risk.mobile.telematics.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import backend.BackendServer;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.NativeModule;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.rallevio.risk.telematics.vanguard.sdk.VGDApiService;
import com.rallevio.risk.telematics.vanguard.sdk.VGDJourney;
import com.rallevio.risk.telematics.vanguard.sdk.VGDJourneyManager;
import com.rallevio.risk.telematics.vanguard.sdk.VGDPermissionManager;
import com.rallevio.risk.telematics.vanguard.sdk.VGDSettingsManager;
import com.rallevio.risk.telematics.vanguard.sdk.Vanguard;
import com.rallevio.risk.telematics.vanguard.sdk.enums.VGDJourneyErrorReason;
import com.rallevio.risk.telematics.vanguard.sdk.errors.VGDError;
import com.rallevio.risk.telematics.vanguard.sdk.errors.VGDJourneyError;
import com.rallevio.risk.telematics.vanguard.sdk.model.VGDHttpRequest;
import com.rallevio.risk.telematics.vanguard.sdk.model.VGDHttpResponse;
import com.talvaria.android.vanguard.dataobjects.VGDAuthData;
import com.talvaria.android.vanguard.sdk.SdkHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The SDK's public calls that the app does not make, each called once as a caller would, in the running program. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.ShadowWorkJobScheduler.class)
public class SdkSurfaceTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own Start, with
     * fresh threads and its own printed lines.
     */
    private final Start start = new Start();

    /** Plays Android's part until the listener has answered; the answer is {"", error} for null. */
    private Object[] await(AtomicReference<Object[]> answer) throws Exception {
        // Each settle can itself take up to 30 seconds, so the total wait may run past this
        // deadline by one settle.
        long deadline = System.currentTimeMillis() + 30000;
        while (answer.get() == null && System.currentTimeMillis() < deadline) start.settle(null);
        // Fails with "no answer" instead of handing the caller a null array.
        assertNotNull("no answer", answer.get());
        return answer.get();
    }

    private Object[] initialize(Vanguard vgd, String apiKey, String url) throws Exception {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        // The error is wrapped in an array so that a null error still sets a non-null reference,
        // which is how await tells "answered" from "not yet".
        vgd.initialize(apiKey, url, e -> answer.set(new Object[] {"", e}));
        return await(answer);
    }

    private Object[] adminLogin(Application app, long userId, String password) throws Exception {
        // Saves login driver1, the given password and the user id on the device, then starts the
        // admin login for that user id and waits for its callback.
        VGDAuthData auth = new VGDAuthData("driver1", password);
        auth.setUserId(userId);
        auth.set(app);
        AtomicReference<Object[]> answer = new AtomicReference<>();
        SdkHelper.adminLogin(app, userId, "fleet-7", e -> answer.set(new Object[] {"", e}));
        return await(answer);
    }

    @Test
    public void sdkCallsWorkAgainstTheBackend() throws Exception {
        BackendServer server = BackendServer.start(0);
        try {
            String url = server.getUrl();
            start.run(Collections.emptyList(), url);
            Application app = RuntimeEnvironment.getApplication();
            List<NativeModule> modules = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getNativeModules();
            Vanguard vgd = new Vanguard(app);

            // the deprecated initialize checks the key with the licence server, which refuses it: it is not kept
            VGDError refused = (VGDError) initialize(vgd, "test-api-key-1", url)[1];
            assertEquals("Error 401 checking api key", refused.getErrorMessage());
            assertEquals(SdkSetting.API_KEY.getDefaultValue(), SdkSettingUtil.getStringSetting(app, SdkSetting.API_KEY));

            // client credentials: a wrong secret is refused
            assertEquals("Error 401 getting sdk refresh token", ((VGDError) adminLogin(app, 77, "wrong")[1]).getErrorMessage());
            assertNull(adminLogin(app, 78, "drive123")[1]);

            start.play(modules, "ReactNativeVanguardSdk ralleVioHostedLogin \"driver1\" \"drive123\"");
            AtomicReference<Object[]> answer = new AtomicReference<>();
            // The answer is read right after the call, without await, so this relies on the
            // callback having run before sendSyncronousRequest returns. The body is the server's
            // record for the signed-in driver.
            new VGDApiService(app).sendSyncronousRequest(new VGDHttpRequest(VGDHttpRequest.Method.GET, "driver/user/me",
                    new HashMap<>(), null, 30), (response, error) -> answer.set(new Object[] {response, error}));
            VGDHttpResponse me = (VGDHttpResponse) answer.get()[0];
            assertEquals(200, me.getStatusCode());
            assertTrue(new String(me.getBody()).contains("\"loginId\":\"driver1\""));

            // Denying fine location must put it among the required permissions; it is granted
            // again before recording starts.
            shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            assertTrue(Arrays.asList(new VGDPermissionManager(app).getRequiredPermissions()).contains(Manifest.permission.ACCESS_FINE_LOCATION));
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

            // a minimum distance set through the settings manager is the one the journey validation reads
            VGDSettingsManager settings = new VGDSettingsManager(app);
            settings.setIntegerForKey(VGDSettingsManager.VGDSettingJourneyValidationMinimumDistance, 100000);
            // The value read back is exactly the one just set.
            assertEquals(100000, settings.getIntegerForKey(VGDSettingsManager.VGDSettingJourneyValidationMinimumDistance));

            vgd.startRecording();
            start.settle(null);
            // Twelve fixes, 0.00135° of latitude and 7 seconds apart, make about 150 m per step at
            // roughly 111 km per degree. The 11 steps cover about 1.65 km at about 21 m/s, which
            // matches the speed given.
            for (int i = 0; i < 12; i++) {
                start.play(modules, "gps " + (51.5 + i * 0.00135) + " -0.12 21");
                start.play(modules, "wait 7");
            }
            VGDJourney journey = new VGDJourneyManager(app).getCurrentJourney();
            VGDJourneyError error = new VGDJourneyError();
            // The same journey object fails with DistanceTooShort under the 100000 minimum and
            // passes once the minimum is lowered to 1000, so isValid reads the setting at call
            // time.
            assertFalse(journey.isValid(app, error));
            assertEquals(VGDJourneyErrorReason.DistanceTooShort, error.getError());
            settings.setIntegerForKey(VGDSettingsManager.VGDSettingJourneyValidationMinimumDistance, 1000);
            assertTrue(journey.isValid(app, new VGDJourneyError()));
            vgd.stopRecording();
            start.settle(null);
            // Once stopRecording has settled, there is no current journey.
            assertNull(new VGDJourneyManager(app).getCurrentJourney());

            // Clears the earlier request's pair so that await waits for the sendLogs callback.
            answer.set(null);
            vgd.sendLogs("sdk comment", e -> answer.set(new Object[] {"", e}));
            assertNull(await(answer)[1]);
            // The server keeps the posted log body, and its logDetails.comments field carries the
            // given text.
            assertEquals("sdk comment", server.getStored("device/log").get(0).getAsJsonObject("logDetails").get("comments").getAsString());
        } finally {
            server.stop();
        }
    }
}
