/*
 * Stand-in for the maker's logging library (com.noblemaster.lib), which cannot be had: writes to
 * the standard streams.
 */
package com.noblemaster.lib.base.log;

public final class Log {

	private Log() {
	}

	public static void out(String message) {
		System.out.println(message);
	}

	public static void err(String message) {
		System.err.println(message);
	}

}
