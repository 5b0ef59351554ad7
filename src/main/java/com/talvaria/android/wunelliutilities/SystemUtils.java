package com.talvaria.android.wunelliutilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.annotation.RequiresApi;

import com.rallevio.risk.mobile.telematics.vanguardshared.utils.LocaleUtils;
import com.talvaria.android.vanguard.R;
import com.talvaria.android.vanguard.appupdate.AppUpdateManager;

import java.util.List;

public class SystemUtils {

    /**
     * Returns indicator signifying if Google Play Services Capabilities are allowed
     * <p>
     * Returns false when the locale country is China.
     *
     * @return true if countryCode not China
     */
    public static boolean canObtainGooglePlayServices() {
        // Uses only the country of the locale from LocaleUtils, not the SIM or network country.
        return (!LocaleUtils.getLocale().getCountry().equals("CN"));
    }

    /**
     * Convert dip units into pixels according to the containing {@code Context} {@code Resources}.
     *
     * @param context Container context for retrieving the screen density.
     * @param dip     Transformating dip from view.
     * @return Converted pixels based on the containing {@code Context} screen density.
     */
    public static int dipToPixels(Context context, int dip) {
        Resources r = context.getResources();
        // applyDimension returns a float and the cast truncates. For example, 3 dip at density
        // 1.75 is 5.25, giving 5.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
    }

    /**
     * Returns the current application's version code if the package named packageName is installed
     *
     * @param context     the application context
     * @param packageName the name of the application
     * @return -1 if application not found else the version code of the current application
     */
    public static int getAppVersion(Context context, String packageName) {
        int version = -1;
        PackageManager pm = context.getPackageManager();

        //Look for the package
        for (ApplicationInfo appInfo : pm.getInstalledApplications(PackageManager.GET_META_DATA)) {
            if (appInfo.packageName.equals(packageName)) {
                // packageName only decides whether a version is returned. The value is always this
                // app's version code from AppUpdateManager.
                version = AppUpdateManager.getCurrentAppVersionCode(context);
            }
        }
        return version;
    }

    /**
     * Returns SDK version from the manifest metadata.
     *
     * @param context     the application context
     *
     * @return The version name from the meta-data, or null if it cannot be read.
     */
    public static String getSdkVersion(Context context) {

        String version = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            // metaData is null when the manifest has no meta-data. The resulting exception is
            // caught and null is returned.
            version = bundle.getString("vanguard_version");
        } catch (Exception e) {
            ExternalLogger.e(context, "SystemUtils", "Failed to load meta-data: " + e.getMessage());
        }
        return version;
    }

    /**
     * Indicator supplying whether airplane mode is active or not.
     *
     * @param context the application context
     * @return true if airplane mode set
     */
    @SuppressLint("NewApi")
    public static boolean isAirplaneModeOn(final Context context) {
        // Settings.Global needs API 17, hence the lint suppression. A missing setting reads as 0,
        // meaning off.
        int airplaneModeUsingSettings = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        return (airplaneModeUsingSettings != 0);
    }

    /**
     * Determines whether na application is on the device or not
     *
     * @param context The application context
     * @param appName The application name/package
     * @return true if application is on device, otherwise false
     */
    public static boolean isAppPresent(Context context, String appName) {
        PackageManager pm = context.getPackageManager();
        boolean isAppPresent = false;
        for (ApplicationInfo appInfo : pm.getInstalledApplications(PackageManager.GET_META_DATA)) {
            if (appInfo.packageName.equals(appName)) {
                isAppPresent = true;
            }
        }
        return isAppPresent;
    }

    /**
     * Determines whether an intent is available on the device
     *
     * @param context The application context
     * @param action The application intent to check
     * @return true if an activity can handle the intent, otherwise false
     */
    public static boolean isIntentAvailable(final Context context, final String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        // MATCH_DEFAULT_ONLY limits results to activities declaring CATEGORY_DEFAULT, which are
        // the ones startActivity can resolve for an implicit intent.
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo.size() > 0;
    }

    /**
     * Tests whether application is signed with the debug key store or not
     *
     * @param context The Application context
     * @return true if signed with debug keystore otherwise false
     */
    public static boolean isUsingDebugKey(Context context) {
        try {
            // API 28 and above request signing certificates, older releases request legacy
            // signatures. The flag chosen here must match the signature source chosen on the inner
            // loop.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? getSigningInfoFlags() : getLegacySignatureFlags());
            boolean isDebuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            for (String sig : context.getResources().getStringArray(R.array.debug_signatures)) {
                for (Signature signature : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? getSigningInfoSignatures(packageInfo) : getLegacySignatures(packageInfo))) {
                    // Both conditions are required: a debug-signed build without FLAG_DEBUGGABLE
                    // returns false. Any exception also returns false.
                    if (signature.toCharsString().equals(sig) && isDebuggable) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            ExternalLogger.ex(context, SystemUtils.class.getSimpleName(), "Exception thrown when determining whether debug keystore used.", e);
            return false;
        }
    }

    /**
     * Scales the given value by the screen density of the containing {@code Context} {@code Resources}.
     *
     * @param context Container context for retrieving the screen density.
     * @param pixels  Value to scale by the {@code Resources} screen density.
     * @return The value multiplied by the screen density.
     */
    public static int pixelsToDip(Context context, int pixels) {
        // Multiplies by density, with the fraction truncated. For example, 10 at density 2.0 gives
        // 20.
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int) ((float) pixels * displayMetrics.density);
    }

    /**
     * Helpers keep the API-gated PackageInfo fields and flags out of the main method body.
     */
    @RequiresApi(api = Build.VERSION_CODES.P)
    private static Signature[] getSigningInfoSignatures(PackageInfo packageInfo) {
        return packageInfo.signingInfo.getApkContentsSigners();
    }

    private static Signature[] getLegacySignatures(PackageInfo packageInfo) {
        return packageInfo.signatures;
    }

    @SuppressWarnings("deprecation")
    @RequiresApi(api = Build.VERSION_CODES.P)
    private static int getSigningInfoFlags() {
        return PackageManager.GET_SIGNING_CERTIFICATES;
    }

    private static int getLegacySignatureFlags() {
        return PackageManager.GET_SIGNATURES;
    }

    public static boolean verifyInstallationSource(Context context) {

        String installationSource = null;
        // API 30 and above use getInstallSourceInfo, whose lookup failure leaves the source
        // unknown. Older releases use getInstallerPackageName.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                installationSource = context.getPackageManager().getInstallSourceInfo(context.getPackageName()).getInstallingPackageName();
            } catch (Exception e) {
                // installation source stays unknown
            }
        } else {
            installationSource = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        }

        // && binds tighter than ||, so a debug-key build passes whatever its installer. A null
        // installer, as with a sideloaded or adb install, passes only through the debug-key check.
        return (installationSource != null && installationSource.startsWith("com.android.vending") || SystemUtils.isUsingDebugKey(context));

    }

}
