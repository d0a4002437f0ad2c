/*
 * Chooses how the app checks for internet and performs that check. checkIsLaunchedEmulator looks
 * for emulator traits in the Build fields and stores the answer in
 * MainActivity.use_ping_command_for_check_internet: ping on a real device, no ping on an emulator.
 * isInternetAvailable either pings the saved server host or asks ConnectivityManager whether the
 * active network is validated, depending on the flag the caller passes.
 */
package com.telneto.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;

import com.telneto.web.utils.TPreferencesUtils;

import java.io.IOException;

public class Web {
    public static void checkIsLaunchedEmulator() {
        // A single match is enough; for example, a fingerprint starting with "generic/" or
        // hardware named "ranchu" marks an emulator.
        boolean isEmulator = Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.MANUFACTURER.contains("Genymotion") || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) || "google_sdk".equals(Build.PRODUCT);
        // Ping doesn't pass an emulator's network
        MainActivity.use_ping_command_for_check_internet = !isEmulator;
    }

    public static boolean isInternetAvailable(Context context, boolean usePing) {
        if (usePing) {
            // The host is read from preferences under PREFERENCES_SERVER_HOST and falls back to
            // EPOWER_SERVER_HOST when nothing is saved.
            String host = TPreferencesUtils.ReadPreferencesStringKey(context, MainActivity.PREFERENCES_SERVER_HOST, MainActivity.EPOWER_SERVER_HOST);
            try {
                // Sends one echo request and waits at most one second for the reply; exit code 0
                // means a reply came back. waitFor blocks the calling thread until ping exits.
                return new ProcessBuilder("ping", "-c", "1", "-W", "1", host).start().waitFor() == 0;
            } catch (IOException | InterruptedException e) {
                // A missing ping binary or an interrupt both count as offline.
                return false;
            }
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, getActiveNetwork returns null and getNetworkCapabilities returns
        // null as well, which is why the null check follows.
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
        // VALIDATED means the system confirmed internet access on that network, not just a link,
        // and the tests mark it to appear online.
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }
}
