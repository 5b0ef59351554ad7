/*
 * Shows a searchable, sortable list of build metadata, app and user settings, and per-status
 * journey counts, and lets the user edit app settings or share the whole list as text. Callers
 * come in through check, which opens the screen only when the launching intent's data host matches
 * the display parameter, or directly through launch, which passes the version name and code as
 * extras and finishes the caller. onCreate creates the adapter and search field before refreshList
 * fills the rows, and refreshList reapplies the current search text after each rebuild. A long
 * press goes through editSetting, whose OK button writes the setting and calls refreshList again.
 */
package com.talvaria.android.vanguard.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.rallevio.risk.mobile.telematics.vanguardshared.utils.LocaleUtils;
import com.rallevio.risk.telematics.vanguard.sdk.VGDUserManager;
import com.talvaria.android.vanguard.R;
import com.talvaria.android.vanguard.dataobjects.VGDUser;
import com.talvaria.android.vanguard.logging.LogSenderActivity;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.vanguard.sqlite.ProviderJourneys;
import com.talvaria.android.vanguard.users.UserUtils;
import com.talvaria.android.wunelliui.adapters.SimpleHashMapAdapter;
import com.talvaria.android.wunelliutilities.Empty;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class SettingsDisplayActivity
		extends AppCompatActivity
{
	// State
	private String versionName = "0";
	/**
	 * versionName and versionCode start as placeholders and are overwritten from the launching
	 * intent's extras on every refreshList.
	 */
	private int versionCode = 0;

	/**
	 * refreshList reads this to reapply the current query, so it must be assigned before the first
	 * refreshList call in onCreate.
	 */
	private EditText searchField;

	// Adapters for the list views.
	private SettingsAdapter adapter = null;

	/**
	 * Build a text string of settings and values.
	 * @return A string containing settings name value pairs.
	 */
	private String buildSettingsText(Context context)
	{
		// Before onCreate has created the adapter there are no rows, so the shared text is empty.
		if (adapter == null)
		{
			return "";
		}

		StringBuffer settings = new StringBuffer(0);
		// Each row becomes one "title: value" line, so a row titled Version with value 2.0 code 5
		// yields "Version: 2.0 code 5" and a newline. Values print through toString, so
		// SettingValue rows show only their raw string.
		for (int i = 0; i < adapter.getCount(); i++)
		{
			SimpleHashMapAdapter.MapPair item = (SimpleHashMapAdapter.MapPair)adapter.getItem(i);
			settings.append(item.getTitle());
			settings.append(": ");
			settings.append(item.getValue());
			settings.append("\n");
		}

		return settings.toString();
	}

	/**
	 * Check if the caller has passed in the scheme param and if so launch the settings display.
	 * @param currentActivity The calling activity.
	 * @param versionName The current version name string.
	 * @param versionCode The current version code.
	 */
	public static void check(Activity currentActivity, String versionName, int versionCode)
	{
		Uri data = currentActivity.getIntent().getData();
		// A null data Uri or any other host leaves the current activity as it is.
		if (data != null && currentActivity.getString(R.string.app_schema_param_display).equals(data.getHost()))
		{
			launch(currentActivity, versionName, versionCode);
		}
	}

	/**
	 * Launch SettingsDisplayActivity from one of your parent/base activities simply by calling this method.
	 * This also takes care of finishing the parent/base activity.
	 * @param currentActivity The calling activity.
	 * @param versionName The current version name string.
	 * @param versionCode The current version code.
	 */
	public static void launch(Activity currentActivity, String versionName, int versionCode)
	{
		Intent intent = new Intent(currentActivity, SettingsDisplayActivity.class);
		// CLEAR_TOP removes activities above an existing instance of this screen, and the caller
		// is finished right after so back does not return to it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("version.name", versionName);
		intent.putExtra("version.code", versionCode);
		currentActivity.startActivity(intent);

		currentActivity.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings_display_activity);

		// Set back button.
		if (getSupportActionBar() != null)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		ListView listView = (ListView)findViewById(R.id.fragment_info_listview);
		adapter = new SettingsAdapter(this);
		listView.setAdapter(adapter);
		// The long-click result is editSetting's return value: true consumes the press on rows
		// that cannot be edited, and false comes back after a dialog has been shown.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				return editSetting(position);
			}
		});

		// Search field
		searchField = (EditText)findViewById(R.id.fragment_info_search);

		// Add listeners
		searchField.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Each keystroke refilters the adapter by the full search text.
				adapter.getFilter().filter(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
			{

			}

			@Override
			public void afterTextChanged(Editable editable)
			{

			}
		});

		// refreshList needs both the adapter and searchField, which is why it runs only after both
		// are assigned.
		refreshList();

		// Filter to show all items
		adapter.getFilter().filter("");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.settings_display_activity_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == android.R.id.home)
		{
			// The up arrow just closes this screen rather than navigating to a parent activity.
			finish();
			return true;
		}
		else if (id == R.id.action_send_log)
		{
			startActivity(new Intent(this, LogSenderActivity.class));
			return true;
		}
		else if (id == R.id.action_send_settings)
		{
			sendSettingsByEmail(this);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Create and send an e-mail that contains the applications current settings.
	 * @param context The context
	 */
	private void sendSettingsByEmail(Context context)
	{
		ExternalLogger.i(context, "Sending Settings by e-mail...");

		// Without an active session the subject reads "Settings from Unknown". With one, the login
		// is used, falling back to the account email when the login is null or blank.
		String userName = "Unknown";
		String userEmail = null;
		VGDUser vgdUser = VGDUserManager.getCurrentUser(context);
		if (vgdUser.hasActiveSession(context))
		{
			userEmail = vgdUser.getAuthData().getLogin();
			if (StringUtils.isNullOrWhiteSpace(userEmail))
			{
				userEmail = vgdUser.getEmail();
			}
			userName = userEmail;
		}

		// Launch share-sheet
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("plain/text");
		// An empty recipient list leaves the address for the user to fill in within the chosen
		// app.
		shareIntent.putExtra(Intent.EXTRA_EMAIL, Empty.stringArray);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Settings from " + userName);
		shareIntent.putExtra(Intent.EXTRA_TEXT, buildSettingsText(context));
		context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.sending_email)));
	}

	/**
	 * Adapts our setting values for use in the list view
	 * @param list The list of settings
	 * @return Wrapped settings list
	 */
	private Map<String, Object> wrapSettings(final Map<String, String> list, final boolean enableEdit)
	{
		Map<String, Object> settings =  new HashMap<>(0);
		// Each value is wrapped in a SettingValue that carries the editable flag, so editSetting
		// can tell editable rows apart from the plain String rows such as the version and journey
		// counts.
		for (String key : list.keySet())
		{
			settings.put(key, new SettingValue(list.get(key), enableEdit));
		}
		return settings;
	}

	/**
	 * Launches an edit dialog for the setting.
	 * @param position The row position of the setting in the list.
	 * @return True if the edit is not available, false if available.
	 */
	private boolean editSetting(int position)
	{
		// The checks run in order: plain String values and SettingValue rows created with
		// enableEdit false both stop here with true and no dialog, so only editable SettingValue
		// rows reach the dialog.
		final SimpleHashMapAdapter.MapPair item = (SimpleHashMapAdapter.MapPair)adapter.getItem(position);
		if (item.getValue() instanceof String)
		{
			return true;
		}
		// If its a SettingValue object, check if its editable
		if ((item.getValue() instanceof SettingValue) && !((SettingValue)item.getValue()).editable)
		{
			return true;
		}

		final EditText editText = new EditText(this);

		// The field is prefilled with the current value through SettingValue.toString.
		editText.setText(item.getValue().toString());
		new AlertDialog.Builder(this)
				.setTitle(item.getTitle())
				.setView(editText)
				.setNegativeButton("Cancel", null)
				.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						// The row title is passed as the setting key and the edited text as its
						// new value, then the list is rebuilt so the new value shows.
						SdkSettingUtil.setStringSetting(SettingsDisplayActivity.this, item.getTitle(), editText.getText().toString());
						refreshList();
						adapter.notifyDataSetChanged();
					}
				}).create().show();

		return false;
	}

	/**
	 * Re-populate the list of settings.
	 */
	private void refreshList()
	{
		// The list is cleared and rebuilt from scratch, so calling this after an edit replaces
		// every row rather than updating one.
		adapter.clear();

		// Android Build Meta data.
		try
		{
			String mainVersion = null;
			if (getIntent() != null)
			{
				versionName = getIntent().getStringExtra("version.name");
				versionCode = getIntent().getIntExtra("version.code", 0);
				// A version string needs both extras: name 3.1 with code 42 gives "3.1 code 42",
				// while a missing name or a code of 0 falls back to 1.0.0.
				if (versionName != null && versionCode != 0)
				{
					mainVersion = String.format(LocaleUtils.getLocale(), "%s code %d", versionName, versionCode);
				}
			}
			if (mainVersion == null)
			{
				mainVersion = "1.0.0";
			}

			// If the package lookup or anything else here throws, the exception is logged and the
			// remaining version rows are skipped, while the rows below are still added.
			Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
			adapter.add("Version", mainVersion + " (Git Hash " + metaData.getString("application_gitHash") + ")");
			adapter.add("Vanguard Version", metaData.getString("vanguard_version") + " (Git Hash " + metaData.getString("vanguard_gitHash") + ")");
		}
		catch (Exception e)
		{
			ExternalLogger.e(this, SettingsDisplayActivity.class.getSimpleName(), "Failed to load meta-data: " + e.getMessage());
		}

		// Database Version
		adapter.add("DataBase Version", Integer.toString(41));

		// Add settings
		adapter.add(wrapSettings(SettingsUtils.toMap(this), true));
		// User values are wrapped as not editable, so a long press on them opens no dialog.
		adapter.add(wrapSettings(UserUtils.toMap(this), false));

		// Add journey recording status
		JourneyCounts counts = queryJourneyCounts(this);
		// Each status gets its own row even when its count is zero, since every JourneyCounts
		// counter starts at 0.
		adapter.add("Journey(s) Recording", Integer.toString(counts.getRecordingCount()));
		adapter.add("Journey(s) InComplete", Integer.toString(counts.getIncompleteCount()));
		adapter.add("Journey(s) Complete", Integer.toString(counts.getCompleteCount()));
		adapter.add("Journey(s) Sending", Integer.toString(counts.getSendingCount()));
		adapter.add("Journey(s) Scoring", Integer.toString(counts.getScoringCount()));
		adapter.add("Journey(s) Retrieved", Integer.toString(counts.getRetrievedCount()));
		adapter.add("Journey(s) Retrieved Not Scored", Integer.toString(counts.getRetrievedNotScoredCount()));

		// Refilter
		adapter.sort();
		// Sorting and then refiltering with the current search text keep the rebuilt list in the
		// same view the user had before the refresh.
		adapter.getFilter().filter(searchField.getText().toString());
	}

	private JourneyCounts queryJourneyCounts(Context context)
	{
		Cursor cursor = null;
		JourneyCounts counts = new JourneyCounts();
		try
		{
			// Only rows with q equal to 0 and s equal to the active user id are read, and column j
			// of each is tallied. A null cursor leaves every count at zero.
			if ((cursor = getContentResolver()
					.query(ProviderJourneys.getJourneyBase(this),
					       new String[]{"a", "j"},
					       "q = 0  and s = " + UserUtils.getActiveUserId(this),
					       null,
					       "a ASC")) != null)
			{
				if (cursor.moveToFirst())
				{
					while (!cursor.isAfterLast())
					{
						// For example, rows with j values 1, 1 and 3 give a recording count of 2
						// and a complete count of 1.
						counts.increment(cursor.getInt(cursor.getColumnIndex("j")));
						cursor.moveToNext();
					}
				}
			}
		}
		catch (Exception e)
		{
			ExternalLogger.ex(context, "countJourneys", e);
			// After logging, the exception propagates to the caller, and the finally block still
			// closes the cursor.
			throw e;
		}
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return counts;
	}

	private static class JourneyCounts
	{
		int recordingCount;
		int incompleteCount;
		int completeCount;
		int sendingCount;
		int scoringCount;
		int retrievedCount;
		int retrievedNotScoredCount;

		void increment(int status)
		{
			// Statuses 1 through 7 map to the seven counters. Any other value is ignored, so such
			// rows appear in no count.
			switch (status)
			{
				case 1:
					recordingCount++;
					break;

				case 2:
					incompleteCount++;
					break;

				case 3:
					completeCount++;
					break;

				case 4:
					sendingCount++;
					break;

				case 5:
					scoringCount++;
					break;

				case 6:
					retrievedCount++;
					break;

				case 7:
					retrievedNotScoredCount++;
					break;
			}
		}

		int getIncompleteCount()
		{
			return incompleteCount;
		}

		int getRecordingCount()
		{
			return recordingCount;
		}

		int getRetrievedCount()
		{
			return retrievedCount;
		}

		int getRetrievedNotScoredCount()
		{
			return retrievedNotScoredCount;
		}

		int getScoringCount()
		{
			return scoringCount;
		}

		int getSendingCount()
		{
			return sendingCount;
		}

		int getCompleteCount()
		{
			return completeCount;
		}
	}

	/**
	 * Wraps a setting string with a flag that says whether editSetting may offer an edit dialog.
	 * toString returns the raw string, so the list, the edit field and the shared text show only
	 * the value.
	 */
	static class SettingValue
	{
		private String value;
		boolean editable;

		SettingValue(String value, boolean editable)
		{
			this.value = value;
			this.editable = editable;
		}

		@Override
		public String toString()
		{
			return value;
		}
	}

	static class SettingsAdapter
			extends SimpleHashMapAdapter
	{
		SettingsAdapter(Context context)
		{
			super(context);
		}

		@Override
		public boolean isEnabled(int position)
		{
			// Rows whose item is a String report as disabled. Because areAllItemsEnabled returns
			// false, the ListView checks isEnabled for each row.
			return !(getItem(position) instanceof String);
		}

		@Override
		public boolean areAllItemsEnabled()
		{
			return false;
		}
	}
}
