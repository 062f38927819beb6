/*
 * Sleeps for ms milliseconds; an interrupt ends it early and is flagged again.
 */
package com.adapter.util;

public class SleepUtil {

	/* 等待 ms 毫秒 */
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
