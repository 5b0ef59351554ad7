package com.rallevio.risk.mobile.telematics.driver;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Start.ShadowWorkJobScheduler.class)
public class StartTest {

    /**
     * The Application starts (its settings pass the must-override check), MainActivity shows its
     * verification dialog, and JS reaches the SDK module through the packages once it has resumed.
     */
    @Test
    public void startsBehindVerificationDialogAndAnswersJs() throws Exception {
        Start start = new Start();
        start.run(Arrays.asList(
                "ReactNativeVanguardSdk initializeVGD {\"apiKey\": \"key\", \"openDashboardURL\": \"{url}\"}"),
                "http://127.0.0.1:9");
        assertTrue(start.printed.contains("dialog Verification Failed"));
        assertTrue(start.printed.contains("ReactNativeVanguardSdk.initializeVGD resolve null"));
    }
}
