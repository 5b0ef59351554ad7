/*
 * Static helpers that read and write the badges content provider by badge ID, by journey ID or by
 * achieved state. A further helper copies a "badge" count from a data map into the badge
 * notification value. Each query opens a cursor, logs and rethrows any exception, and closes the
 * cursor in finally. getBadgeProgress reads the by-ID rows that the background badge sync fills,
 * using progress column c and levels column d.
 */
package com.talvaria.android.vanguard.badges;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Pair;

import com.talvaria.android.vanguard.journeys.pending.BadgeNotificationUtils;
import com.talvaria.android.vanguard.sqlite.ProviderBadges;
import com.talvaria.android.wunelliutilities.ExternalLogger;

import java.util.Map;

public class BadgeUtils
{
	/**
	 * For a given badge ID, return the user's badge progress.
	 * @param context The calling Context.
	 * @param badgeID The ID of the required badge.
	 * @return A Pair consisting of
	 * <ul>
	 * <li>
	 * first: The user's progress on this badge.
	 * <li>
	 * second: The corresponding badge level.
	 * </ul>
	 */
	public static Pair<Integer, Integer> getBadgeProgress(Context context, int badgeID)
	{
		Cursor cursor = null;

		//Default values (0 / 100) in case of errors:

		Pair<Integer, Integer> result = new Pair<>(0, 100);

		try
		{
			cursor = context.getContentResolver().query(
					Uri.parse(ProviderBadges.getBadgesGetById(context) + "/" + badgeID),
					null, null, null, null);
			if (cursor != null)
			{
				// No row for this ID, or a null cursor, leaves the default pair unchanged.
				if (cursor.moveToFirst())
				{
					// Stored progress is a double rounded to the nearest int, for example 42.6
					// gives 43.
					int progress = (int) Math
							.round(cursor.getDouble(cursor.getColumnIndex("c")));

					String levels = cursor
							.getString(cursor.getColumnIndex("d"));

					// The levels text must parse as one number, for example "100.0" gives 100.
					// Text that does not parse throws NumberFormatException, which the catch below
					// logs and rethrows.
					int levelsInt = (int) Math.round(Double.parseDouble(levels));

					result = new Pair<>(progress,levelsInt);
				}
			}
		}
		catch (Exception e)
		{
			ExternalLogger.ex(context, "getBadgeProgress", e);
			throw e;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return result;
	}

	/**
	 * Acts only when the unconfirmed-journeys badge notification setting is enabled and the data
	 * map has a non-null "badge" entry. A non-numeric value is logged and leaves the notification
	 * value unchanged.
	 */
	public static void handleAction(Context context, Map<String, String> data)
	{
		if (BadgeNotificationUtils.isBadgeNotificationUnconfirmedJourneysEnabled(context))
		{
			int count = 0;

			if (!(data == null || !data.containsKey("badge") || data.get("badge") == null))
			{
				try
				{
					count = Integer.parseInt(
							data.get("badge") != null ? data.get("badge") : "0");
					BadgeNotificationUtils.setBadgeNotificationValue(context, count);
					ExternalLogger.i(context, "PendingTrips:" + count);
				}
				catch (Exception e)
				{
					ExternalLogger.e(context, "PendingTrips:" + e.getMessage());
				}
			}
		}
	}

	public static int getBadgeCountForJourneyID(Context context, long journeyID)
	{
		Cursor cursor = null;

		try
		{
			cursor = context.getContentResolver().query(
					Uri.parse(ProviderBadges.getBadgeGetByJourneyId(context) + "/" + journeyID),
					null, null, null, null);

			// A null cursor counts as 0 rows. Returning from inside try still runs finally, so the
			// cursor is closed.
			return cursor != null ? cursor.getCount() : 0;
		}
		catch (Exception e)
		{
			ExternalLogger.ex(context, "getBadgeCountForJourneyID", e);
			throw e;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Returns null when the query yields no cursor. Otherwise it returns an array sized to the row
	 * count and filled from column a, so zero rows give an empty array.
	 */
	public static int[] getBadgeArrayForJourneyID(Context context, long journeyID)
	{
		Cursor cursor = null;
		int[] result = null;

		try
		{
			cursor = context.getContentResolver().query(
					Uri.parse(ProviderBadges.getBadgeGetByJourneyId(context) + "/" + journeyID),
					null, null, null, null);

			if (cursor != null)
			{
				result = new int[cursor.getCount()];

				if(cursor.moveToFirst())
				{
					while(!cursor.isAfterLast())
					{
						// The cursor position is the array index, so slot i holds row i's value.
						result[cursor.getPosition()] = cursor.getInt(
								cursor.getColumnIndex("a"));

						cursor.moveToNext();
					}
				}
			}
		}
		catch (Exception e)
		{
			ExternalLogger.ex(context, "getBadgeArrayForJourneyID",e);
			throw e;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return result;
	}

	/**
	 * True when the achieved URI for this badge returns at least one row; a null cursor gives
	 * false.
	 */
	public static boolean isBadgeAchieved(Context context, int badgeID)
	{
		boolean result = false;
		Cursor cursor = null;

		try
		{
			cursor = context.getContentResolver().query(
					Uri.parse(ProviderBadges.getBadgeGetAchieved(context) + "/" + badgeID),
					null, null, null, null);

			if (cursor != null)
			{
				if(cursor.getCount() > 0)
					result = true;
			}
		}
		catch (Exception e)
		{
			ExternalLogger.ex(context, "isBadgeAchieved", e);
			throw e;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		return result;
	}

	/**
	 * No ID and no selection are given, so column i is set to 1 on every row the achieved URI
	 * matches.
	 */
	public static void setAllBadgesAutoShareComplete(Context context)
	{
		ContentValues values = new ContentValues();
		values.put("i", 1);

		context.getContentResolver().update(
				ProviderBadges.getBadgeGetAchieved(context), values, null, null);
	}

	/**
	 * Sets columns i and h to 1 on one badge's row. Returns false when no row matched the ID.
	 */
	public static boolean setBadgeAutoShared(Context context, int badgeID)
	{
		ContentValues values = new ContentValues();
		values.put("i", 1);
		values.put("h", 1);

		return context.getContentResolver().update(
				Uri.parse(ProviderBadges.getBadgesGetById(context) + "/" + badgeID),
				values, null, null) >= 1;
	}
}
