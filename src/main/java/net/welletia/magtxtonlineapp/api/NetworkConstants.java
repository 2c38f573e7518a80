/*
 * Connect and read timeouts, both 5000, that APIHelper applies to its clients.
 */
package net.welletia.magtxtonlineapp.api;

public class NetworkConstants {
	public static final int DEFAULT_NETWORK_TIMEOUT = 5000;
	public static final int DEFAULT_READ_TIMEOUT = 5000;
}
