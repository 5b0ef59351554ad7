package com.talvaria.android.vanguard.system;

import android.content.Context;
import android.os.Debug;

import androidx.fragment.app.FragmentManager;

import com.talvaria.android.vanguard.R;
import com.talvaria.android.vanguard.settings.SettingsUtils;
import com.talvaria.android.wunelliui.dialogs.WDialogAlert;
import com.talvaria.android.wunelliutilities.ExternalLogger;
import com.talvaria.android.wunelliutilities.RootCheck;
import com.talvaria.android.wunelliutilities.SystemUtils;

/**
 * Tools to obtain information about the device.
 */
public class Detect
{
	public interface DetectListener
	{
		void onDialogClosed();
	}

	/**
	 * Runs the environment check and, on failure, shows the invalid-app dialog; the listener fires
	 * only when that dialog closes, so it is never called when the check passes.
	 */
	public static boolean checkApp(Context context, FragmentManager fragmentManager, final DetectListener dialogListener)
	{
		boolean ok = checkApp(context);
		if (!ok)
		{
			showAppInvalidDialog(context, fragmentManager, dialogListener);
		}
		return ok;
	}

	/**
	 * Check if the app was installed from Google Play.
	 */
	public static boolean isGooglePlayInstalled(Context context)
	{
		return SystemUtils.verifyInstallationSource(context);
	}

	/**
	 * Creates and displays a alert dialog explaining to the user that the app cannot run properly.
	 * @param context The context
	 * @param fragmentManager The FragmentManager from the calling Activity or Fragment.
	 */
	public static void showAppInvalidDialog(Context context, FragmentManager fragmentManager, final DetectListener dialogListener)
	{
		WDialogAlert alert = WDialogAlert.newInstance("alert_application_validation_fail",
													  context.getString(R.string.dialogalert_appvalidationfail_title),
													  context.getString(R.string.dialogalert_appvalidationfail_message),
													  true);
		alert.setListener(new WDialogAlert.IAlertDialogListener()
		{
			@Override
			public void onAlertDialogClosed(String dialogTag, boolean dontShowAgain)
			{
				// The listener is optional, so closing the dialog with a null listener does
				// nothing further.
				if (dialogListener != null)
				{
					dialogListener.onDialogClosed();
				}
			}
		});
		alert.show(fragmentManager, "alert_application_validation_fail");
	}

	/**
	 * Check for app environment issues like root and an attached debugger.
	 * @param context The context
	 * @return True if the environment is ok.
	 */
	public static boolean checkApp(Context context)
	{
		// Checks run only when verification is enabled in settings and the build is not signed
		// with the debug key; otherwise the environment is always reported as ok.
		if (SettingsUtils.getAppVerificationEnabled(context) && !SystemUtils.isUsingDebugKey(context))
		{
			// A missing store install is only logged and never fails the check.
			if (!Detect.isGooglePlayInstalled(context))
			{
				ExternalLogger.e(context, "Detect", "Error the application was not installed from the play store.");
			}

			// Root is tested before the debugger, so a rooted device with a debugger attached logs
			// only the root message.
			if (new RootCheck().isDeviceRooted())
			{
				ExternalLogger.e(context, "Detect", "Error the application failed environment check");
				return false;
			}
			else if (Debug.isDebuggerConnected())
			{
				ExternalLogger.e(context, "Detect", "Error the application has a debugger attached");
				return false;
			}
		}
		return true;
	}

}
