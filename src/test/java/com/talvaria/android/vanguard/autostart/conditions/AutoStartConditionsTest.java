/*
 * Checks that AutoStartConditions reports the outcome of the first condition in list order that
 * fails, OK when every condition passes, and NULL when given a null list.
 */
package com.talvaria.android.vanguard.autostart.conditions;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoStartConditionsTest {

    @Test
    public void firstFailingConditionDecides() {
        // AirplaneModeCondition(false) does not fail, so the battery condition fails first and its
        // error beats the GPS error that follows it.
        AutoStartConditions conditions = new AutoStartConditions(Arrays.asList(
                new AirplaneModeCondition(false), new BatteryLevelCondition(false), new GpsCondition(false)));
        assertEquals(Result.ERROR_BATTERY_LEVEL_LOW, conditions.getResult());
        assertEquals(Result.OK, new AutoStartConditions(Arrays.asList(new BatteryLevelCondition(true))).getResult());
        assertEquals(Result.NULL, new AutoStartConditions(null).getResult());
    }
}
