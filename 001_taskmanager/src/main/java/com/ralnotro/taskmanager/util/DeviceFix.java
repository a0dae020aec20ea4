/*
 * Looks up a plural string resource by id and quantity, or, if it is missing, formats the caller's
 * fallback pattern with the same arguments.
 */
package com.ralnotro.taskmanager.util;

import android.content.res.Resources;

public final class DeviceFix {
	public static final String PLURALS_SERVICES = "%d services(s)";
	public static final String PLURALS_PROCESSES = "%d processes(s)";

	/**
	 * The fallback ignores quantity, so formatArgs must carry the count: PLURALS_SERVICES with
	 * argument 3 gives "3 services(s)".
	 */
	public static String getQuantityString(Resources res, String str,
			int id, int quantity, Object... formatArgs) {
		String s;
		try {
			s = res.getQuantityString(id, quantity, formatArgs);
		} catch (Resources.NotFoundException e) {
			/* plural resource missing: fall back to the given format */
			s = String.format(str, formatArgs);
		}
		return s;
	}
}
