/*
 * Runs in the background to fetch badge definitions and per-badge progress from the service's
 * /badges/get endpoint and copy them into the badges content provider. doInBackground builds a
 * GetBadgesRequest and picks its latest-timestamp value from whether any local badge rows exist.
 * It posts the request as JSON, then updates each definition's row by badge ID, or inserts one for
 * the active user when no row matched. Progress rows are updated after that. The saved definition
 * timestamp moves forward only when no insert failed. onPostExecute then calls the listener
 * without the Boolean result.
 */
package com.talvaria.android.vanguard.badges;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.Gson;
import com.rallevio.risk.mobile.telematics.vanguardshared.utils.LocaleUtils;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.vanguard.sqlite.ProviderBadges;
import com.talvaria.android.vanguard.users.UserUtils;
import com.talvaria.android.vanguard.utils.HTTPUtils;
import com.talvaria.android.vanguard.utils.TaskRunner;
import com.talvaria.android.vanguard.webservicepojo.GetBadgesRequest;
import com.talvaria.android.vanguard.webservicepojo.GetBadgesResponse;
import com.talvaria.android.wunelliutilities.ConversionUtils;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.HTTPLogger;
import com.talvaria.android.wunelliutilities.HTTPRequestResult;
import com.talvaria.android.wunelliutilities.StringUtils;

import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;

public class AsyncTaskGetAllBadges extends TaskRunner<Void, Void, Boolean>
{
	private static final String TAG = AsyncTaskGetAllBadges.class.getSimpleName();

	public static final int SERVICE_CODE = 496129;

	/**
	 * Callers learn only that a run ended, not whether it succeeded. The callback is skipped when
	 * the listener is null or the context reference is empty.
	 */
	public interface Callback
	{
		void onComplete();
	}

	private final Callback listener;
	private final WeakReference<Context> contextRef;

	public AsyncTaskGetAllBadges(Context context, Callback listener)
	{
		this.listener = listener;
		// The application context is stored instead of the one passed in, so an Activity handed to
		// the constructor is not kept alive by this task.
		this.contextRef = new WeakReference<>(context.getApplicationContext());
	}

	@Override
	protected Boolean doInBackground(Void... params)
	{
		ExternalLogger.v(contextRef.get(), TAG, "AsyncTaskGetAllBadges started");
		boolean result = false;

		GetBadgesRequest getBadgesRequest = new GetBadgesRequest();

		// With OAuth2 enabled the token field is left unset; otherwise the active user's token
		// goes in the request body.
		if(!UserUtils.isOAuth2Enable(contextRef.get()))
			getBadgesRequest.setUsertoken(UserUtils.getActiveUserToken(contextRef.get()));

		Cursor cursor = null;

		try
		{

			cursor = contextRef.get().getContentResolver().query(
					ProviderBadges.getBadgeGetAll(contextRef.get()),
					null, null, null, null);

			// An empty table or a null cursor sends "0" instead of the saved definition timestamp,
			// so the request does not depend on a timestamp whose rows are gone. Otherwise the
			// stored epoch value is converted to a UTC string.
			if((cursor != null ? cursor.getCount() : 0) == 0)
				getBadgesRequest.setLatestBadgeTimestamp("0");
			else
				getBadgesRequest.setLatestBadgeTimestamp(
			ConversionUtils.EpochToUtc(SettingsUtils.getBadgeDefinitionTimestamp(contextRef.get())));
		}
		catch (Exception e)
		{
			ExternalLogger.ex(contextRef.get(), TAG, e);
			throw e;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}

		Gson gson = new Gson();
		String inputJson = gson.toJson(getBadgesRequest);

		// The request is sent only if serialization gave non-blank text and a connection is
		// possible; otherwise the method returns false.
		if (!StringUtils.isNullOrWhiteSpace(inputJson) && HTTPUtils.isHTTPConnectionPossible(contextRef.get(), false))
		{
			String tripsDownloadUrl =
					SettingsUtils.getServiceBaseUrl(contextRef.get()) + "/badges/get";
			HTTPRequestResult httpResult = HTTPUtils.processJSONRequest(contextRef.get(), tripsDownloadUrl, false, false, inputJson, true);
			// result becomes true only for a 200 response whose body parses with resultcode 1. A
			// transport exception, any other status or any other result code returns false without
			// touching the database.
			if (httpResult != null && httpResult.getException() == null)
			{
				if (httpResult.getStatusCode() == HttpURLConnection.HTTP_OK)
				{
					String outputJsonString =
							StringUtils.convertStreamToString(contextRef.get(), httpResult.getStream(), "UTF-8");

					HTTPLogger.logResult(contextRef.get(), SettingsUtils.getHttpLogger(contextRef.get()), outputJsonString);

					GetBadgesResponse response = gson.fromJson(outputJsonString, GetBadgesResponse.class);

					if (response != null && response.getResultcode() == 1)
					{
						boolean success = true;

						if(response.getBadgeDefinitions() != null)
						{
							ExternalLogger.v(contextRef.get(), TAG,
									String.format(LocaleUtils.getLocale(),"Updating %d badge definitions...",
									response.getBadgeDefinitions().size()));

							// One ContentValues is reused and cleared per definition, so columns
							// set for the previous badge, such as the insert-only a and k, never
							// leak into the next update.
							ContentValues values = new ContentValues();

							for(GetBadgesResponse.BadgeDefinition def : response.getBadgeDefinitions())
							{
								values.clear();

								// The list of level values is stored as a single comma-separated
								// string.
								values.put("d",
										StringUtils.joinDoubleListWithSeparator(def.getBadgeLevels(), ","));

								values.put("l", def.getBadgeType());

								// A missing dependency list is written as an empty string rather
								// than left unset, so an update also clears any old dependencies.
								if(def.getBadgeDependencies() != null)
									values.put("e",
											StringUtils.joinIntegerListWithSeparator(def.getBadgeDependencies(), ","));
								else
									values.put("e", "");

								// A null isImperial is stored as null; true and false map to 1 and
								// 0.
								values.put("b", def.getIsImperial() == null ? null :
										(def.getIsImperial()? 1 : 0));

								// The badge ID is appended to the by-ID URI, so the update targets
								// only that badge. A count below 1 sends control to the insert
								// branch.
								if(contextRef.get().getContentResolver().update(
										Uri.parse(
												ProviderBadges.getBadgesGetById(contextRef.get())
														+ "/" + def.getBadgeID()),values,null,null) < 1)
								{
									// No existing row for this badge: insert it for the active user.
									values.put("a", def.getBadgeID());
									values.put("l", def.getBadgeType());

									// The new row belongs to whichever user is active at insert
									// time. Rows that already exist keep their owner, because the
									// update path never writes column k.
									int activeUserId = UserUtils.getActiveUserId(contextRef.get());

									values.put("k", activeUserId);

									if(contextRef.get().getContentResolver().insert(
											ProviderBadges.getBadgesNew(contextRef.get()), values) == null)
									{
										ExternalLogger.e(contextRef.get(), TAG,
												String.format(LocaleUtils.getLocale(),
														"Error updating badge ID %d definition for user ID %d",
														def.getBadgeID(), activeUserId));
										// A failed insert does not stop the loop, and later badges
										// are still processed. The definition timestamp is then
										// not saved, so the next run sends the older timestamp
										// again.
										success = false;
									}
									else
										ExternalLogger.v(contextRef.get(), TAG,
												String.format(LocaleUtils.getLocale(),
														"Updated badge ID %d definition for user ID %d",
														def.getBadgeID(), activeUserId));

								}
								else
									ExternalLogger.v(contextRef.get(), TAG,
											String.format(LocaleUtils.getLocale(),
													"Updated badge ID %d definition",
													def.getBadgeID()));

							}

							//Database updated - set the badge timestamp.

							if(success)
							{
								// The server string is parsed with a millisecond pattern into
								// epoch form. The next run turns it back into UTC text with
								// EpochToUtc.
								if(response.getBadgeDefinitionsTimestamp() != null)
									SettingsUtils.setBadgeDefinitionTimestamp(contextRef.get(),
											ConversionUtils.UTCToEpoch(contextRef.get(),
													response.getBadgeDefinitionsTimestamp(),
													"yyyy-MM-dd'T'HH:mm:ss.SSS"));
							}
						}

						// Update the badge progress for every returned badge

						if(response.getBadgeProgress() != null)
						{
							// Progress is applied by update only, and the row count is ignored, so
							// progress for a badge with no local row changes nothing.
							ContentValues values = new ContentValues();

							for(GetBadgesResponse.BadgeProgress p : response.getBadgeProgress())
							{
								values.clear();

								values.put("c",
										p.getProgress());

								values.put("f", p.getLastLevelJourneyID());

								// Column g is written only when an achieved time is present, so a
								// blank value leaves any earlier stored time in place.
								if(!StringUtils.isNullOrWhiteSpace(p.getLastLevelAchievedDTM()))
									values.put("g",
											ConversionUtils.UTCToEpoch(contextRef.get(),
													p.getLastLevelAchievedDTM(), "yyyy-MM-dd'T'HH:mm:ss.SSS"));

								contextRef.get().getContentResolver().update(
										Uri.parse(
												ProviderBadges.getBadgesGetById(contextRef.get())
														+ "/" + p.getBadgeID()),values,null,null);
							}
						}

						// This is reached even if some definition inserts failed; such a failure
						// only keeps the saved timestamp from advancing.
						result = true;
					}
				}
			}
		}

		return result;
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		if(contextRef.get() != null && listener != null)
			listener.onComplete();
	}
}
