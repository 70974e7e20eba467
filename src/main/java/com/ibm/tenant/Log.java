package com.ibm.tenant;

import java.io.PrintStream;

/**
 * The daemon's debug log. Lines are written only when debug is enabled.
 */
class Log {
	private static PrintStream out = System.out;
	private static PrintStream err = System.err;

	static void setOut(PrintStream stream) {
		out = stream;
	}

	static void setErr(PrintStream stream) {
		err = stream;
	}

	static void debug(String message) {
		if (TenantGlobals.isDebugEnabled()) {
			out.println(message);
		}
	}
}
