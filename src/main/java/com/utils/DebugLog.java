package com.utils;

/** Logger whose output is switched off. */
public class DebugLog {
	/**
	 * Callers still build their argument strings even though nothing is written.
	 */
	public static void log(String txt) {
	}

	public static void logWithTag(String tag, String txt) {
	}
}
