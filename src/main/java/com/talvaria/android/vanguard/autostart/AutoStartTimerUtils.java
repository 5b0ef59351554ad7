package com.talvaria.android.vanguard.autostart;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.rallevio.risk.mobile.telematics.vanguardshared.utils.LocaleUtils;
import com.talvaria.android.vanguard.sqlite.ProviderAutostartTime;
import com.talvaria.android.vanguard.sqlite.TableHelperAutostartTimes;
import com.talvaria.android.vanguard.users.UserUtils;
import com.talvaria.android.wunelliutilities.ExternalLogger;

import java.text.DecimalFormat;
import java.util.Calendar;

public class AutoStartTimerUtils {

    /**
     * When quiet is true, debug logging is suppressed; scheduling and queries behave the same.
     */
    private boolean quiet = false;

    public AutoStartTimerUtils(boolean quiet) {
        this.quiet = quiet;
    }

    public AutoStartTimerUtils() {
    }

    /**
     * Day flags for the stored bitmask. Monday through Friday gives 1+2+4+8+16 = 31.
     */
    public enum eDayValue {
        MONDAY(1), TUESDAY(2),
        WEDNESDAY(4), THURSDAY(8),
        FRIDAY(16), SATURDAY(32),
        SUNDAY(64);

        private final int bitValue;

        eDayValue(int value) {
            bitValue = value;
        }

        int getValue() {
            return bitValue;
        }
    }

    public void setAutoStartAlarm(Context context) {
        if (!quiet) {
            ExternalLogger.d(context, "autostart", "--Begin settings autostart alarm--");
        }

        Calendar currentCalendar = Calendar.getInstance();

        eDayValue currentDay = getDayOfWeek(currentCalendar.get(Calendar.DAY_OF_WEEK));
        // The hour is not zero-padded, so 09:05 becomes "905" while 14:30 becomes "1430".
        String currentTime = String.valueOf(currentCalendar.get(Calendar.HOUR_OF_DAY))
                + String.format(LocaleUtils.getLocale(), "%02d", currentCalendar.get(Calendar.MINUTE));

        if (!quiet) {
            ExternalLogger.d(context, "autostart", "currentDay:" + currentDay + "currentTime:" + currentTime);
        }

        Cursor cursor = null;
        Calendar timerCalendar = null;
        try {
            cursor = context.getContentResolver().query(ProviderAutostartTime.getAutostartTimeGet(context), TableHelperAutostartTimes.AVAILABLE_COLUMNS, null, null, null);
            if (cursor != null) {
                if (cursor.moveToLast()) {
                    int bitWise;
                    String startDBTime;
                    String endDBTime;

                    do {
                        // Columns: b = day bitmask, c = start time (HHmm), d = end time (HHmm)
                        bitWise = cursor.getInt(cursor.getColumnIndex("b"));
                        startDBTime = cursor.getString(cursor.getColumnIndex("c"));
                        endDBTime = cursor.getString(cursor.getColumnIndex("d"));

                        // Stored times must be at least four characters, with HH at 0-2 and mm at
                        // 2-4; shorter values throw here and the exception is rethrown.
                        int endHours = Integer.parseInt(endDBTime.substring(0, 2));
                        int endMins = Integer.parseInt(endDBTime.substring(2, 4));
                        int startHours = Integer.parseInt(startDBTime.substring(0, 2));
                        int startMins = Integer.parseInt(startDBTime.substring(2, 4));

                        if (!quiet) {
                            ExternalLogger.d(context, "autostart", "timesFromDb start:" + startHours + ":" + startMins + " end:" + endHours + ":" + endMins);
                        }

                        //Determine the day when the start time will be the next occurrence.
                        //Either matching the current day or the next one coming up.
                        timerCalendar = calculateNextTime(context, currentCalendar, timerCalendar, bitWise, endHours, endMins, startHours, startMins);
                        if (timerCalendar != null && !quiet) {
                            ExternalLogger.d(context, "autostart", "TimerTime::" + timerCalendar.get(Calendar.DAY_OF_MONTH) + "-" + timerCalendar.get(Calendar.HOUR_OF_DAY) + ":" + timerCalendar.get(Calendar.MINUTE));
                        }
                    } while (cursor.moveToPrevious());
                }
            }
        } catch (Exception e) {
            ExternalLogger.ex(context, "setAutoStartAlarm", e);
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Request code 424242 with the same intent always resolves to one PendingIntent, so each
        // new alarm replaces the previous one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 424242, new Intent(context, AutoStartReceiver.class), 0);

        if (timerCalendar != null && !quiet) {
            ExternalLogger.d(context, "autostart", "timerCalendar:" + timerCalendar.getTimeInMillis());
        }

        if (timerCalendar != null) {
            scheduleAlarm(context, timerCalendar, pendingIntent);
        } else if (!quiet) {
            //There are no valid times to enable autostart for so we do not need to create a timer.
            ExternalLogger.d(context, "autostart", "No valid autostart times found. Timer not created.");
        }
    }

    private void scheduleAlarm(Context context, Calendar calendar, PendingIntent pendingIntent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // Cancels first so that only one pending autostart alarm exists at a time.
            alarmManager.cancel(pendingIntent);
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);

            if (!quiet) {
                ExternalLogger.d(context, "autostart", "Alarm created");
            }
        }
    }

    private eDayValue getDayOfWeek(int day) {
        switch (day) {
            case Calendar.MONDAY:
                return eDayValue.MONDAY;
            case Calendar.TUESDAY:
                return eDayValue.TUESDAY;
            case Calendar.WEDNESDAY:
                return eDayValue.WEDNESDAY;
            case Calendar.THURSDAY:
                return eDayValue.THURSDAY;
            case Calendar.FRIDAY:
                return eDayValue.FRIDAY;
            case Calendar.SATURDAY:
                return eDayValue.SATURDAY;
            case Calendar.SUNDAY:
                return eDayValue.SUNDAY;
        }
        // Unreachable for the values Calendar returns; callers passing other ints get null.
        return null;
    }

    private boolean isDaySet(int dbDays, eDayValue compare) {
        return (dbDays & compare.getValue()) != 0;
    }

    /**
     * Days ahead from day1 to day2 in the range 0-6. For example, Friday(4) to Monday(0) gives
     * 0-4+7 = 3.
     */
    private int daysBetween(eDayValue day1, eDayValue day2) {
        eDayValue[] values = eDayValue.values();
        if (day1 == day2) {
            return 0;
        }
        int index1 = 0;
        int index2 = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i] == day2) {
                index2 = i;
            }
            if (values[i] == day1) {
                index1 = i;
            }
        }
        if (index2 > index1) {
            return (index1 - index2) * -1;
        }
        return index2 - index1 + 7;
    }

    public void deleteAutostartTime(Context context, int id) {
        context.getContentResolver().delete(ProviderAutostartTime.getAutostartTimeDelete(context), "_id=?", new String[]{String.valueOf(id)});
    }

    public void updateAutostartTime(Context context, int id, int bitwiseTotal, int startHour, int startMinute, int endHour, int endMinute) {
        DecimalFormat format = new DecimalFormat("00");
        ContentValues values = new ContentValues();
        values.put("b", bitwiseTotal);
        values.put("a", UserUtils.getActiveUserId(context));
        values.put("c", format.format(startHour) + format.format(startMinute));
        values.put("d", format.format(endHour) + format.format(endMinute));
        context.getContentResolver().update(ProviderAutostartTime.getAutostartTimeUpdate(context), values, "_id=?", new String[]{String.valueOf(id)});
    }

    public void insertAutostartTime(Context context, int bitwiseTotal, int startHour, int startMinute, int endHour, int endMinute) {
        DecimalFormat format = new DecimalFormat("00");
        ContentValues values = new ContentValues();
        values.put("b", bitwiseTotal);
        values.put("a", UserUtils.getActiveUserId(context));
        values.put("c", format.format(startHour) + format.format(startMinute));
        values.put("d", format.format(endHour) + format.format(endMinute));
        context.getContentResolver().insert(ProviderAutostartTime.getAutostartTimeInsert(context), values);
    }

    public int calculateBitwise(boolean isMonday, boolean isTuesday, boolean isWednesday, boolean isThursday, boolean isFriday, boolean isSaturday, boolean isSunday) {
        int bitWiseTotal = 0;
        if (isMonday) {
            bitWiseTotal += eDayValue.MONDAY.getValue();
        }
        if (isTuesday) {
            bitWiseTotal += eDayValue.TUESDAY.getValue();
        }
        if (isWednesday) {
            bitWiseTotal += eDayValue.WEDNESDAY.getValue();
        }
        if (isThursday) {
            bitWiseTotal += eDayValue.THURSDAY.getValue();
        }
        if (isFriday) {
            bitWiseTotal += eDayValue.FRIDAY.getValue();
        }
        if (isSaturday) {
            bitWiseTotal += eDayValue.SATURDAY.getValue();
        }
        if (isSunday) {
            bitWiseTotal += eDayValue.SUNDAY.getValue();
        }
        return bitWiseTotal;
    }

    /**
     * Returns the first set day on or after startDay within the same week, with no wrap-around. It
     * returns null if none is set.
     */
    public eDayValue getNextDayFromBitwise(eDayValue startDay, int bitwiseTotal) {
        eDayValue[] days = eDayValue.values();
        for (eDayValue day : days) {
            if (isDaySet(bitwiseTotal, day)) {
                if (day.getValue() >= startDay.getValue()) {
                    return day;
                }
            }
        }
        return null;
    }

    /**
     * Using the bitwise value for the next day find the right day ahead of currentDay that the start time should be set for.
     *
     * @param context      Context
     * @param currentTime  Current system time.
     * @param timerTime    Time to return.
     * @param bitWise      The database stored bitwise value that controls autostart scheduling.
     * @param endTimeHr    The hour value of the time to end autostart.
     * @param endTimeMin   The minute value of the time to end autostart.
     * @param startTimeHr  The hour value of the time to start autostart.
     * @param startTimeMin The minute value of the time to start autostart.
     * @return Returns the calculated time.
     */
    private Calendar calculateNextTime(Context context, Calendar currentTime, Calendar timerTime, int bitWise, int endTimeHr, int endTimeMin, int startTimeHr, int startTimeMin) {
        //startCal and endCal are separate calendar objects so that we do not modify currentTime.
        Calendar startCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();
        eDayValue[] days = eDayValue.values();

        eDayValue currentDay = getDayOfWeek(currentTime.get(Calendar.DAY_OF_WEEK));
        if (!quiet) {
            ExternalLogger.d(context, "autostart", "autostart--currentDay:");
        }

        //Start at the end of the week and move back so that the start time is soonest next occurrance etc.
        for (int hit = days.length - 1; hit >= 0; hit--) {

            if (isDaySet(bitWise, days[hit])) {
                int timeUntil = daysBetween(currentDay, days[hit]);

                if (!quiet) {
                    ExternalLogger.d(context, "autostart", "day:" + days[hit] + " is present in the bitwise, next is " + timeUntil + " away");
                }

                endCal.setTimeInMillis(currentTime.getTimeInMillis());
                endCal.add(Calendar.DATE, timeUntil);
                endCal.set(Calendar.HOUR_OF_DAY, endTimeHr);
                endCal.set(Calendar.MINUTE, endTimeMin);
                // The end is set 5 seconds past the minute, so the end alarm fires just after the
                // window closes.
                endCal.set(Calendar.SECOND, 5);

                startCal.setTimeInMillis(currentTime.getTimeInMillis());
                startCal.add(Calendar.DATE, timeUntil);
                startCal.set(Calendar.HOUR_OF_DAY, startTimeHr);
                startCal.set(Calendar.MINUTE, startTimeMin);
                startCal.set(Calendar.SECOND, 0);

                if (timeUntil == 0 && startCal.getTimeInMillis() <= currentTime.getTimeInMillis()
                        && endCal.getTimeInMillis() <= currentTime.getTimeInMillis()) {
                    startCal.add(Calendar.DATE, 7);
                    endCal.add(Calendar.DATE, 7);
                }

                //We have the next day from currentdate. Now we deal with the hours.

                if (timerTime == null) {
                    // A day that is 0 days away whose start and end have already passed
                    // has been moved to next week above.
                    if (startCal.getTimeInMillis() > currentTime.getTimeInMillis()) {
                        //Start cal so we will hit this if on the correct day or when any future hours are set in DB.
                        timerTime = (Calendar) startCal.clone();
                    } else if (endCal.getTimeInMillis() > currentTime.getTimeInMillis()) {
                        //End cal so we will hit this if on the correct day or when any future hours are set in DB.
                        timerTime = (Calendar) endCal.clone();
                    }
                }

                long startCompareMillis = startCal.getTimeInMillis();
                long endCompareMillis = endCal.getTimeInMillis();
                // Zero means there is no candidate yet, so the comparisons below cannot replace a
                // null timerTime.
                long timerTimeMillis = 0;
                if (timerTime != null) {
                    timerTimeMillis = timerTime.getTimeInMillis();
                }

                //if current time is less than the start time
                if (startCal.getTimeInMillis() > currentTime.getTimeInMillis()) {
                    //If startTimer is less than timerTime we want to move the starttime back to the current day.
                    if (timerTimeMillis > startCompareMillis) {
                        timerTime = (Calendar) startCal.clone();
                    }
                }

                //if current time is less than the end time
                if (endCal.getTimeInMillis() > currentTime.getTimeInMillis()) {
                    // Whichever future boundary, start or end, comes sooner wins, so the alarm
                    // fires at the next window edge.
                    if (timerTimeMillis > endCompareMillis) {
                        timerTime = (Calendar) endCal.clone();
                    }
                }
            }
        }
        return timerTime;
    }

    public boolean isAutostartCurrentlyActive(Context context) {
        AutoStartTimerUtils autoStartTimerUtils = new AutoStartTimerUtils();
        Calendar currentCal = Calendar.getInstance();
        int currentDayOfWeek = currentCal.get(Calendar.DAY_OF_WEEK);
        int currentHour = currentCal.get(Calendar.HOUR_OF_DAY);
        int currentMinute = currentCal.get(Calendar.MINUTE);
        String currentHourAndMinute = currentHour + String.format(LocaleUtils.getLocale(), "%02d", currentMinute);
        if (!quiet) {
            ExternalLogger.d(context, "autostart", "current:" + currentHourAndMinute);
        }
        boolean isActive = false;
        Cursor cursor = null;
        // The current day's flag is used in an SQL bitwise AND; if it were unknown, 0 would match
        // no row.
        String bitSelection = "(b&" + ((autoStartTimerUtils.getDayOfWeek(currentDayOfWeek) != null) ? autoStartTimerUtils.getDayOfWeek(currentDayOfWeek).getValue() : 0) + ")";
        // The text times are compared numerically. The hour has no padding, so 0905 and "905" both
        // become 905, and the end time is exclusive.
        String timeSelection = " AND CAST(c as int) <=?  AND CAST(d as int) >?";
        String finalSelection = bitSelection + timeSelection;
        String[] selectionArgs = new String[]{currentHourAndMinute, currentHourAndMinute};
        if (!quiet) {
            ExternalLogger.d(context, "autostart", "selection:" + finalSelection);
        }
        try {
            cursor = context.getContentResolver().query(ProviderAutostartTime.getAutostartTimeGet(context), TableHelperAutostartTimes.AVAILABLE_COLUMNS, finalSelection, selectionArgs, null);
            if (cursor != null) {
                // Autostart is active if at least one row covers the current day and time.
                if (cursor.getCount() > 0) {
                    isActive = true;
                }
            }
        } catch (Exception e) {
            ExternalLogger.ex(context, "AsyncTaskReportInvalid", e);
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isActive;
    }
}
