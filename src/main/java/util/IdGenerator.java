/*
 * Hands out ints from one shared atomic counter starting at 1, so concurrent callers never get the
 * same id.
 */
package util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Notification ids: a new one at each call, unique while the app runs.
 */
public final class IdGenerator {
	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator() {
	}

	public static int getID() {
		return lastId.incrementAndGet();
	}
}
