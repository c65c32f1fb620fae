package com.talsafen.sfly;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.talsafen.sfly.stub.backend.Backend;
import com.talsafen.sfly.utils.ServerApi;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: starts the backend stand-in on a free loopback port, points the app's server setting
 * at it, and lets the app's background threads and main looper run until a condition holds.
 */
public final class TestServer {

	private TestServer() {
	}

	public static void start() throws Exception {
		Backend.start(0);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(ServerApi.KEY_SERVER_URL, Backend.baseUrl()).commit();
	}

	/** Runs the main looper until the condition holds or 10 s pass; answers the condition. */
	public static boolean await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() >= end) {
				return false;
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		return true;
	}

	/** Lets background work and the main looper run for the given time. */
	public static void settle(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		await(() -> System.currentTimeMillis() >= end);
	}
}
