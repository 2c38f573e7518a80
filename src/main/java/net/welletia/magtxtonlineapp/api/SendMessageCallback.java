/*
 * Callback contract that reports a send's outcome as response text or error text.
 */
package net.welletia.magtxtonlineapp.api;

public interface SendMessageCallback {
	void onSuccess(String response);

	void onFailure(String err);
}
