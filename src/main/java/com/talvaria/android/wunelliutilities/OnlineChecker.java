/*
 * Decides whether the device can reach the internet by running one ping to a configured address
 * and, only if that fails, opening an HTTP connection to a configured URL. Both addresses come
 * from SdkSettingUtil settings. Every failure on either path is swallowed and reported as not
 * online.
 */
package com.talvaria.android.wunelliutilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSetting;
import com.rallevio.risk.mobile.telematics.vanguardshared.settings.SdkSettingUtil;

import java.net.HttpURLConnection;
import java.net.URL;

public class OnlineChecker {

    /**
     * Used as the HTTP connect timeout, in milliseconds.
     */
    private static int PingTimeoutMS = 3000;
    /**
     * Filled in with String.format; -c 1 sends a single echo request, so the check costs one round
     * trip.
     */
    private static String PingCommand = "/system/bin/ping -c 1 %s";


    public boolean isOnline(Context context) {

        boolean result = isPingReachable(context);

        if (!result)
            result = isHttpReachable(context);

        return result;
    }

    /**
     * Skips the network call unless the active network uses a cellular, Wi-Fi, Ethernet or VPN
     * transport and the system reports it as both internet-capable and validated. Any exception,
     * including a malformed URL setting, leaves the result false.
     */
    private boolean isHttpReachable(Context context) {

        boolean result = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());

        if (networkCapabilities != null && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))) {

            if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {

                HttpURLConnection urlConnection = null;

                try {

                    String urlAddress = SdkSettingUtil.getStringSetting(context, SdkSetting.ONLINE_CHECK_HTTP_ADDRESS);
                    URL url = new URL(urlAddress);

                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setConnectTimeout(PingTimeoutMS);
                    urlConnection.connect();

                    // Reached only once connect() returns without throwing; no response is read or
                    // checked.
                    result = true;

                } catch (Exception ex) {
                    // nothing to do here
                } finally {
                    // Runs whether or not connect succeeded, so the connection is always released.
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }

            }
        }

        return result;

    }

    /**
     * Runs the system ping binary and treats exit code 0 as reachable. waitFor blocks the calling
     * thread until the process ends.
     */
    private boolean isPingReachable(Context context) {

        boolean result = false;

        Runtime runtime = Runtime.getRuntime();

        try {

            String address = SdkSettingUtil.getStringSetting(context, SdkSetting.ONLINE_CHECK_PING_ADDRESS);
            Process ipprocess = runtime.exec(String.format(PingCommand, address));
            int exitValue = ipprocess.waitFor();

            result = (exitValue == 0);

        } catch (Exception e) {
            // nothing to do here
        }

        return result;

    }


}
