/*
 * Base server address; the server.url system property overrides the default.
 */
package net.welletia.magtxtonlineapp.api;

public class APIConstants {
	public static final String SERVER_URL = System.getProperty("server.url", "http://www.textapp.example/");
}
