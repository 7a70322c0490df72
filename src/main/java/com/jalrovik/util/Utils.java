package com.jalrovik.util;

import java.util.ArrayList;
import java.util.List;

public final class Utils {

	private Utils() {
	}

	/**
	 * @return the exception followed by its causes, outermost first
	 */
	public static List<Throwable> retrieveExceptionsList(Throwable throwable) {
		List<Throwable> exceptions = new ArrayList<>();
		// A cause that is already listed ends the walk, so a cyclic chain cannot loop forever.
		for (Throwable t = throwable; t != null && !exceptions.contains(t); t = t.getCause()) {
			exceptions.add(t);
		}
		return exceptions;
	}
}
