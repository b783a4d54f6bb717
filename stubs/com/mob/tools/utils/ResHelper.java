package com.mob.tools.utils;

import java.text.SimpleDateFormat;

/** Stand-in for the host framework's parsing helpers. */
public class ResHelper {
	public static int parseInt(String value) {
		return Integer.parseInt(value);
	}

	public static long parseLong(String value) {
		return Long.parseLong(value);
	}

	/** Parses "yyyy-MM-dd HH:mm:ss" into milliseconds. */
	public static long strToDate(String value) throws Throwable {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value).getTime();
	}
}
