/*
 * Helpers for tests that use a MockWebServer as their backend. takeRequest fails the test if no
 * request arrives within five seconds. parts reads the fields of a multipart body, and idleUntil
 * pumps the main looper until a condition holds.
 */
package net.belvano.client4android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** A test's own backend, and waiting for its answers on the main looper. */
public final class TestSupport {
	/**
	 * Group 1 is the quoted field name. The part's other header lines are skipped up to the blank
	 * line, and group 2 is the value up to the next CRLF, so a value holding a carriage return
	 * does not match.
	 */
	private static final Pattern PART = Pattern.compile("name=\"([^\"]+)\"\r\n(?:[^\r\n]+\r\n)*\r\n([^\r]*)\r\n");

	private TestSupport() {
	}

	public static RecordedRequest takeRequest(MockWebServer server) throws InterruptedException {
		RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
		assertTrue("no request", request != null);
		return request;
	}

	/** The parts of a multipart request. */
	public static Map<String, String> parts(RecordedRequest request) {
		Map<String, String> parts = new HashMap<>();
		// readUtf8 drains the body buffer, so a second call on the same request gives an empty
		// map.
		Matcher matcher = PART.matcher(request.getBody().readUtf8());
		while (matcher.find()) {
			parts.put(matcher.group(1), matcher.group(2));
		}
		return parts;
	}

	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// This runs at most 500 rounds of 10 ms, about five seconds. Each sleep lets worker
		// threads post their results to the main looper before idle runs them.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", done.getAsBoolean());
	}
}
