package com.talvaria.android.vanguard.settings;

import static org.junit.Assert.assertEquals;

import backend.BackendServer;
import com.rallevio.risk.mobile.telematics.driver.Start;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.ShadowWorkJobScheduler.class)
public class SettingsPingTest {

    /**
     * The server's new ping interval comes with the settings update after login; its broadcast
     * makes the app ping at once and arm the alarm for that interval, whose receiver pings again.
     */
    @Test
    public void serverIntervalIsFetchedAppliedAndPingedOnItsAlarm() throws Exception {
        BackendServer server = BackendServer.start(0);
        try {
            server.putSetting(null, "sendsettingspingintervalsecs", "600");
            Start start = new Start();
            start.run(Arrays.asList(
                    "ReactNativeVanguardSdk initializeVGD {\"apiKey\": \"test-api-key-1\", \"openDashboardURL\": \"{url}\"}",
                    "ReactNativeVanguardSdk ralleVioHostedLogin \"driver1\" \"drive123\"",
                    "wait 601",
                    "wait 1"), server.getUrl()); // a ping waits 30 s for the network fix that never comes here
            assertEquals(600, SdkSettingUtil.getLongSetting(RuntimeEnvironment.getApplication(), SdkSetting.VGDSettingsSendSettingsPingIntervalSecs));
            System.out.println("PINGS " + server.getStored("devices/current/events/settingsping"));
            assertEquals(2, server.getStored("devices/current/events/settingsping").size());
        } finally {
            server.stop();
        }
    }
}
