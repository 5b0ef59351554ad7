package com.talvaria.android.vanguard.appupdate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.view.ViewGroup;

import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;
import androidx.lifecycle.LifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;
import com.tingyik90.snackprogressbar.SnackProgressBar;
import com.tingyik90.snackprogressbar.SnackProgressBarManager;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.vanguard.system.Detect;
import com.talvaria.android.vanguard.utils.HTTPUtils;
import com.talvaria.android.vanguard.utils.TaskRunner;
import com.talvaria.android.vanguard.webservicepojo.VersionCheckResponse;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.HTTPLogger;
import com.talvaria.android.wunelliutilities.MathUtils;
import com.talvaria.android.wunelliutilities.StringUtils;
import com.talvaria.android.wunelliutilities.SystemUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class AppUpdateManager {

	public static final String KEY_ERROR = "key_error";

	private String distributionPageUrl;
	private String directDownloadUrl;
	private String apkFilePath;
	private boolean updateAvailable = false;
	private boolean uninstallRequired = false;
	private String updateWarningMessage;
	private String newVersionNumber;

	/** Whether or not it was possible to setup the update mechanism to download and install the new APK */
	private boolean selfInstallAvailable = false;

	private final Context context;

	@SuppressWarnings("SpellCheckingInspection")
	public AppUpdateManager(Context context) {
		this.context = context;
		if (context.getExternalCacheDir() != null) {
			selfInstallAvailable = true;
			apkFilePath = context.getExternalCacheDir().getAbsolutePath() + "/" + SdkSettingUtil.getStringSetting(context, SdkSetting.DISTRO_APPNAME) + ".apk";
			deleteOldApk();
		}
		checkForUpdate();
	}

	@SuppressWarnings("deprecation")
	public static int getAppVersionCode(Context context) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
	}

	/**
	 * Get app version code (API 28+)
	 * @param context The context
	 * @return The app version code
	 * @throws PackageManager.NameNotFoundException Unable to get version
	 */
	@RequiresApi(api = Build.VERSION_CODES.P)
	public static int getAppVersionCodeP(Context context) throws PackageManager.NameNotFoundException {
		return (int) context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
	}

	/**
	 * Get app version name
	 * @param context The context
	 * @return The app version name
	 */
	public static String getCurrentAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			ExternalLogger.ex(context, "AppUpdateManager", "Unable to get version name", e);
		}

		return "";
	}

	/**
	 * Get app version code
	 * @param context The context
	 * @return The app version code
	 */
	public static int getCurrentAppVersionCode(Context context) {
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
				return getAppVersionCode(context);
			} else {
				return getAppVersionCodeP(context);
			}
		} catch (PackageManager.NameNotFoundException e) {
			ExternalLogger.ex(context, "AppUpdateManager", "Unable to get version code", e);
		}

		return 0;
	}

	/**
	 * Download the APK of the new version from its URL and prompt the user to install it
	 * @param activity The Activity class of the calling context (needed to enable displaying the progress bar)
	 * @see #directDownloadUrl
	 */
	public void downloadNewVersionAndInstall(Activity activity) {
		if (selfInstallAvailable) {
			new ApkDownloadTask(activity).execute();
		}
	}

	/**
	 * Get the app update distribution page URL
	 * @return The URL to an HTML page containing information about the new app update, or null if no update available
	 */
	public String getDistributionPageURL() {
		return distributionPageUrl;
	}

	/**
	 * Get the new version number from the VanGuard version check response
	 * @return The version number to indicate to the user, or null if no update available
	 */
	public String getNewVersionNumber() {
		return newVersionNumber;
	}

	/**
	 * Get the update warning message to be displayed to the user in a confirm dialog
	 * @return The warning message from the VanGuard version check response, or an empty string if no warning message is included
	 */
	public String getUpdateWarningMessage() {
		return updateWarningMessage;
	}

	/**
	 * Returns whether it was possible to setup the auto-install of the new APK file
	 * @return See description
	 */
	public boolean isSelfInstallAvailable() {
		return selfInstallAvailable;
	}

	/**
	 * Returns whether a full app uninstall is required as part of the update
	 * @return See description
	 */
	public boolean isUninstallRequired() {
		return uninstallRequired;
	}

	/**
	 * Return whether an app update is available
	 * @return See description
	 */
	public boolean isUpdateAvailable() {
		return updateAvailable;
	}

	/**
	 * Open the app update distribution page URL
	 */
	public void launchAppUpdateURL() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(distributionPageUrl));
		context.startActivity(intent);
	}

	/**
	 * Clean up the old downloaded APK
	 */
	private void deleteOldApk() {
		if (apkFilePath == null) {
			return;
		}

		File file = new File(apkFilePath);
		if (file.exists()) {
			if (file.delete()) {
				ExternalLogger.v(context, "AppUpdateManager", "Log file deleted from " + file.getAbsolutePath());
			} else {
				ExternalLogger.w(context, "AppUpdateManager", "Unable to delete log file at " + file.getAbsolutePath());
			}
		}
	}

	/**
	 * Perform a version check to see if an update is available
	 */
	private void checkForUpdate() {
	    if (SystemUtils.isUsingDebugKey(context) || !Detect.checkApp(context)) {
            // Only check release-signed builds that pass the app check
            return;
        }

		String appName = SdkSettingUtil.getStringSetting(context, SdkSetting.DISTRO_APPNAME);
		if (StringUtils.isNullOrWhiteSpace(appName)) {
			// No distro name found so just return
			return;
		}
		VersionCheckResponse versionCheckResponse = requestVersionCheck(context, appName, getCurrentAppVersion(context));

		if (versionCheckResponse != null) {
			updateWarningMessage = "";
			distributionPageUrl = versionCheckResponse.getLink();
			directDownloadUrl = versionCheckResponse.getDirectLink();
			newVersionNumber = versionCheckResponse.getVersion();

			if (!StringUtils.isNullOrWhiteSpace(versionCheckResponse.getWarning())) {
				updateWarningMessage = versionCheckResponse.getWarning();

				if (versionCheckResponse.getWarning().toLowerCase(Locale.UK).contains("uninstall")) {
					uninstallRequired = true;
				}
			}

			updateAvailable = true;
			ExternalLogger.i(context, "AppUpdateManager", String.format("App update to %s available at %s. Uninstall %s required.", newVersionNumber, distributionPageUrl, uninstallRequired ? "is" : "not"));
		}
	}

	/**
	 * Inner class to download the new version APK file and prompt the user to install it
	 */
	@SuppressLint("StaticFieldLeak")
	private class ApkDownloadTask extends TaskRunner<Void, String, Boolean> {

		private PowerManager.WakeLock wakeLock;
		private final Activity activity;
		private SnackProgressBarManager progressBarManager;
		private SnackProgressBar progressBar;

		@SuppressLint("NewApi")
		ApkDownloadTask(Activity activity) {
			this.activity = activity;
			ViewGroup view = activity.findViewById(android.R.id.content);
			ViewGroup parentLayout = (ViewGroup) view.getChildAt(0);
			progressBarManager = new SnackProgressBarManager(parentLayout, (LifecycleOwner) activity);
			progressBarManager.setTextSize(14).setMessageMaxLines(2);
			progressBar = new SnackProgressBar(200, "Downloading new version")
					.setShowProgressPercentage(true)
					.setIsIndeterminate(true)
					.setAllowUserInput(true)
					.setSwipeToDismiss(true);
		}

		@Override
		@SuppressLint("InvalidWakeLockTag")
		protected void onPreExecute() {
			super.onPreExecute();
			ExternalLogger.i(context, "AppUpdateManager", "Starting download of new APK file from " + directDownloadUrl);
			// take CPU lock to prevent CPU from going off if the user presses the power button during download
			PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			if (powerManager != null) {
				wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
				wakeLock.acquire();
			}

			if (!activity.isFinishing()) {
				progressBarManager.show(progressBar, SnackProgressBarManager.LENGTH_INDEFINITE);
			}
		}

		@Override
		protected void onProgressUpdate(String... progressMessageAndValue) {
			super.onProgressUpdate(progressMessageAndValue);
			if (progressMessageAndValue[0].equals("")) {
				progressBar.setIsIndeterminate(false).setProgressMax(100);
				progressBarManager.setProgress(Integer.parseInt(progressMessageAndValue[1]));
			} else {
				progressBar.setMessage(progressMessageAndValue[0]);
			}
		}

		@SuppressWarnings("resource")
		@Override
		protected Boolean doInBackground(Void... arg0) {
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			try {
				URL url = new URL(directDownloadUrl);
				connection = (HttpURLConnection) url.openConnection();
				connection.connect();

				// expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					ExternalLogger.w(context, "AppUpdateManager", "APK download failure - Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
					return false;
				}

				// this will be useful to display download percentage
				// might be -1: server did not report the length
				int fileLength = connection.getContentLength();
				double fileLengthMB = fileLength / 1000000.0d;

				publishProgress("Downloading new version (" + MathUtils.RoundDouble(fileLengthMB, 1) + "MB)", "");

				// download the file
				input = connection.getInputStream();
				output = new FileOutputStream(apkFilePath);

				byte[] data = new byte[4096];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					// allow cancelling with Back button
					if (isCancelled()) {
						input.close();
						Intent intent = new Intent(BROADCAST_DOWNLOAD_CANCELLED);
						LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
						return false;
					}
					total += count;
					// publishing the progress
					if (fileLength > 0) {
						publishProgress("", String.valueOf((int) (total * 100 / fileLength)));
					}
					output.write(data, 0, count);
				}

				// Download complete
				try {
					output.close();
					input.close();
				} catch (IOException ignored) { }
				connection.disconnect();

				return true;
			} catch (Exception e) {
				ExternalLogger.ex(context, "AppUpdateManager", "Exception while downloading new app APK", e);
				Intent intent = new Intent(BROADCAST_DOWNLOAD_CANCELLED);
				intent.putExtra(KEY_ERROR, true);
				LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
				return false;
			} finally {
				try {
					if (output != null) {
						output.close();
					}

					if (input != null) {
						input.close();
					}
				} catch (IOException ignored) { }

				if (connection != null) {
					connection.disconnect();
				}
			}
		}

		@Override
		protected void onPostExecute(Boolean fileDownloadSuccess) {
			wakeLock.release();
			progressBarManager.dismiss();
			if (fileDownloadSuccess) {
				ExternalLogger.i(context, "AppUpdateManager", "Successfully downloaded update APK - triggering install intent");
				// launch the intent to install the APK - the user will see the standard Android dialogue to install the APK
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(apkFilePath)), "application/vnd.android.package-archive");
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				context.startActivity(intent);
			}
		}

	}

	public static final String BROADCAST_DOWNLOAD_CANCELLED = "com.talvaria.android.vanguard.BROADCAST_DOWNLOAD_CANCELLED";

	@SuppressLint("DefaultLocale")
	private VersionCheckResponse requestVersionCheck(Context context, String appName, String version) {
		try {
			if (HTTPUtils.isHTTPConnectionPossible(context, false)) {
				String availabilityURL = StringUtils.removeTrailingSlash(SettingsUtils.getServiceBaseUrl(context));
				String location;
				if (availabilityURL.contains("smartphones.appvendor.example")) {
					location = String.format("https://smartphones.appvendor.example/apps/%1$s/android/current?version=%2$s", appName, version);
				} else if (availabilityURL.contains("aus.appvendor.example")) {
                    location = String.format("https://smartphones.appvendor.example/apps/%1$s/android/current?version=%2$s", appName, version);
                } else {
					location = String.format("https://smartphones.appvendor.example/builds/alpha/%1$s/android/current?version=%2$s", appName, version);
				}

				InputStream json = HTTPUtils.processGETRequest(context, location, false, false).getStream();

				String responseAsString = HTTPUtils.convertStreamToString(json);
				HTTPLogger.logResult(context, SettingsUtils.getHttpLogger(context), responseAsString);

				if (!responseAsString.isEmpty()) {
					// There is a response, so parse it
					return new Gson().fromJson(responseAsString, VersionCheckResponse.class);
				}
			}

			// Either no connection possible, or no version check response
			return null;
		} catch (Exception e) {
			ExternalLogger.ex(context, "AppUpdateManager", "Error while checking version", e);
		}

		return null;
	}

}
