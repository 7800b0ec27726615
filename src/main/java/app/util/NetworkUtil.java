/*
 * Reports connectivity through ConnectivityManager. On API 23 and above, getNetworkType reads the
 * active network's capabilities; older versions use NetworkInfo. Any exception, such as a null
 * context, is reported as NONE or false rather than thrown.
 */
package app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public class NetworkUtil {

	public enum NetworkType {
		NONE,
		WIFI,
		MOBILE,
		OTHER
	}

	public static NetworkType getNetworkType() {
		try {
			Context context = AppContext.getContext();
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager == null) {
				return NetworkType.NONE;
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Network network = connectivityManager.getActiveNetwork();
				if (network == null) {
					return NetworkType.NONE;
				}
				NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
				if (capabilities == null) {
					return NetworkType.NONE;
				}
				// Wi-Fi is tested before cellular, so a network carrying both transports is
				// reported as WIFI.
				if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
					return NetworkType.WIFI;
				} else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
					return NetworkType.MOBILE;
				} else {
					return NetworkType.OTHER;
				}
			} else {
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				// A network that is still connecting already counts as available on this path.
				if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
					return NetworkType.NONE;
				}
				int type = networkInfo.getType();
				if (type == ConnectivityManager.TYPE_WIFI) {
					return NetworkType.WIFI;
				} else if (type == ConnectivityManager.TYPE_MOBILE) {
					return NetworkType.MOBILE;
				} else {
					return NetworkType.OTHER;
				}
			}
		} catch (Exception e) {
			return NetworkType.NONE;
		}
	}

	/**
	 * Uses NetworkInfo on every API level, so a connecting network returns true here too.
	 */
	public static boolean isNetworkConnected() {
		try {
			Context context = AppContext.getContext();
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager == null) {
				return false;
			}
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			return networkInfo != null && networkInfo.isConnectedOrConnecting();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Same result as isNetworkConnected.
	 */
	public static boolean isOnline() {
		return isNetworkConnected();
	}
}
