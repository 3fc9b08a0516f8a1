/*
 * Static connectivity queries backed by ConnectivityManager. init keeps the application context
 * rather than the caller's, so the static field does not hold on to an Activity. Before init runs,
 * every check answers true.
 */
package com.mivorio.dev614087.app1006563;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks without a Context at the call site. The application context is handed over
 * by init; until then the network counts as available.
 */
public final class NetworkState {
	private static Context context;

	private NetworkState() {
	}

	static void init(final Context context) {
		NetworkState.context = context.getApplicationContext();
	}

	public static boolean isAvailable() {
		if (null == context) {
			return true;
		}
		final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo info = null != manager ? manager.getActiveNetworkInfo() : null;
		// No active network gives false, and so does a network that is present but not yet
		// connected.
		return null != info && info.isConnected();
	}

	/**
	 * Cached files are kept and used on an unmetered (Wi-Fi) connection.
	 */
	public static boolean isCacheAllowed() {
		if (null == context) {
			return true;
		}
		final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Needs a connected network that the platform does not report as metered; a missing
		// ConnectivityManager gives false.
		return isAvailable() && null != manager && !manager.isActiveNetworkMetered();
	}

	public static boolean isDownloadAllowed() {
		return isAvailable();
	}
}
