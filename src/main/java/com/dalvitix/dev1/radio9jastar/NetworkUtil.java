/*
 * Checks the device's network interfaces directly and keeps no state.
 */
package com.dalvitix.dev1.radio9jastar;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public final class NetworkUtil {
	private NetworkUtil() {
	}

	// True when a network interface other than the loopback one is up.
	public static boolean isAvailable() {
		try {
			// A SocketException from listing the interfaces or from isUp ends the scan with false,
			// even if a later interface is up.
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
				if (networkInterface.isUp() && !networkInterface.isLoopback())
					return true;
		} catch (SocketException ignored) {
		}
		return false;
	}
}
