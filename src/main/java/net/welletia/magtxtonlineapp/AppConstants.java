/*
 * Sent-message count at which the app rating prompt first appears.
 */
package net.welletia.magtxtonlineapp;

public interface AppConstants {
    public static final int MAX_MESSAGE_TO_SHOW_RATING = 100;
}
