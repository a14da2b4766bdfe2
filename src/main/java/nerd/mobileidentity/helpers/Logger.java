/*
 * log accepts a message and does nothing with it, so helper log calls produce no output.
 */
package nerd.mobileidentity.helpers;

public class Logger {
	public static void log(String msg) {
	}
}
