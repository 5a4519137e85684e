package com.teamdev.filewatch;

import java.lang.reflect.Field;

/**
 * Test helper: lets tests begin behind the license check by marking Bootstrap's check as passed
 * through LicenseBase's own 24-hour cache, and clears that mark again.
 */
public final class LicenseCheck {
	private LicenseCheck() {
	}

	public static void markPassed() {
		setLastCheckTime(System.currentTimeMillis());
	}

	public static void clear() {
		// Time 0 is far older than the 24-hour cache, so the next create runs the full check.
		setLastCheckTime(0);
	}

	private static void setLastCheckTime(long time) {
		try {
			Field instance = Bootstrap.class.getDeclaredField("instance");
			instance.setAccessible(true);
			Field lastCheckTime = LicenseBase.class.getDeclaredField("lastCheckTime");
			lastCheckTime.setAccessible(true);
			// instance is a static field, hence get(null); lastCheckTime is declared in
			// LicenseBase, so that class's Field is used.
			lastCheckTime.setLong(instance.get(null), time);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
