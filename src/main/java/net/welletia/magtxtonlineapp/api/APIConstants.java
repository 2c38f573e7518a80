package net.welletia.magtxtonlineapp.api;

public class APIConstants {
	public static final String SERVER_URL = "http://www.textapp.example/";
}
