package cloud.lornevia.quransudaisalshuraim;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks without a Context argument. The screens and the services call init
 * when they are created, which keeps the application context for the connectivity checks.
 */
public final class NetworkUtils {
    private static Context appContext;

    private NetworkUtils() {
    }

    public static void init(Context context) {
        // Keeps the application context, not the caller's, so a screen passed in is not held after
        // it is destroyed.
        appContext = context.getApplicationContext();
    }

    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = activeNetwork();
        // Only the active network counts. Wi-Fi that is connected but not active returns false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static NetworkInfo activeNetwork() {
        // init must have run first, because appContext is null until then.
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }
}
