package com.talvaria.android.wunelliutilities;

import java.util.Calendar;
import java.util.Random;

public class CalendarUtils {

    private static final Random random = new Random();

    /**
     * A time today picked at random between startHour:00 and endHour:00 (end excluded). The day is
     * not moved forward, so the result may already have passed.
     */
    public static Calendar GetRandomCalendar(int startHour, int endHour) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, startHour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The offset runs from 0 to span minus 1 minutes, e.g. hours 9 to 17 give 0..479; an empty
        // or reversed range gives exactly startHour:00.
        calendar.add(Calendar.MINUTE, random.nextInt(Math.max(1, (endHour - startHour) * 60)));
        return calendar;
    }
}
