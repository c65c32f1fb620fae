/*
 * Keeps per-error counters in one flat int array, where each slot combines an error type with an
 * 8-bit sub-index. incrementCounter bumps a Java-side slot. collectCounters pulls a second array
 * from native code, turns every non-zero slot of both arrays into an ErrorCount (native slots
 * first), clears the Java counters and returns the list. All state is static, so every caller
 * shares the same counters.
 */
package com.talsafen.sfly.vpn;

import java.util.ArrayList;
import java.util.List;

public class ErrorStorage {
	public enum ErrorType {
		EMPTY_ID,
		TUN_PASS_UDP_TO_CONTROL,
		
		TUN_UNKNOWN_PACKET,
		TUN_SOCKET_FAILED,
		TUN_CONNECT_FAILED,
		TUN_UNKNOWN_TCP_PACKET,
		TUN_WRITE_FAILED,
		TUN_WRITE_UNCOMPLETE,
		TUN_SELECT_FAILED,
		TUN_READ_FAILED,
		
		UDP_SOCKET_FAILED,
		UDP_BIND_FAILED,
		UDP_CACHE_ENTRY_ALLOC_FAILED,
		UDP_PROTECT_FAILED,
		UDP_REMOTE_RECV_FAILED,
		UDP_REMOTE_BUILD_UDP_FAILED,
		UDP_CTRL_RECV_FAILED,
		UDP_CTRL_RECV_UNKNOWN,
		UDP_INVALID_SOCK_DETECTED,
		UDP_INVALID_LENGTH_PACKET,
		UDP_SENDTO_FAILED,
		UDP_WRITE_TO_TUN_FAILED,
		UDP_WRITE_TO_TUN_UNCOMPLETE,
		UDP_SELECT_FAILED,
		
		TCP_SERVER_CRITICAL_EXCEPTION,
		TCP_SERVER_BIND_FAILED,
		TCP_SERVER_ACCEPT_UNEXPECTED_CLOSE,
		TCP_SERVER_ACCEPT_FAILED,
		TCP_SERVER_SESSION_START_FAILED,
		TCP_SERVER_SOCKET_CLOSE_FAILED,
		TCP_SERVER_REOPEN,
		TCP_SERVER_TOO_MANY_EXCEPTIONS,
		
		TCP_SESSION_SOCKET_CLOSE_FAILED,
		TCP_SESSION_TERMINATE_FAILED,
		TCP_SESSION_PROTECT_FAILED,
		TCP_SESSION_REMOTE_CONNECT_FAILED,
		TCP_SESSION_REMOTE_CONNECT_EXCEPTION,
		TCP_SESSION_IDLE_TIMEOUT,
		TCP_SESSION_PUMP_EXCEPTION,
		TCP_SESSION_TOO_MANY_EMPTY_WRITES,
		
		WATCHDOG_THREAD_CHECK_FAILED,
		WATCHDOG_THREAD_JOIN_FAILED,
		WATCHDOG_MAX_ERRORS_EXCEEDED,
		WATCHDOG_CRITICAL_EXCEPTION,
		WATCHDOG_START_FAILED,
		WATCHDOG_CLOSE_FAILED,
		
		APP_IDENTIFIER_UNKNOWN_PORT,
		
		HTTP_HANDLER_OUTPUT_OVERFLOW,
		HTTP_HANDLER_ALREADY_PROXIED,
		INVALID_PACKET,
		
		MAX_ERROR_TYPE
	}
	
	/**
	 * One non-zero slot, decoded back into its type and sub-index, with the count at collection
	 * time.
	 */
	public static class ErrorCount {
		public ErrorType type;
		public int index;
		public int count;
		public ErrorCount(ErrorType type, int index, int count) {
			this.type = type;
			this.index = index;
			this.count = count;
		}
	}
	
	/**
	 * 64 types times 256 sub-indices. The 6-bit mask on the ordinal in incrementCounter keeps
	 * every packed index inside these 16384 slots.
	 */
	private static int[] counters = new int[1024 * 16];
	/**
	 * Filled by the native updateNativeCounters call during collectCounters; nothing in this class
	 * clears it.
	 */
	private static int[] nativeCounters = new int[1024 * 16];
	/**
	 * Replaced by a new list on every collectCounters call, so a list returned earlier is not
	 * changed by later collections.
	 */
	private static ArrayList<ErrorCount> collected;
	private static native void updateNativeCounters(int[] nativeCounters);
	private static final ErrorType[] errorTypes = ErrorType.values();
	
	private static void appendCounters(List<ErrorCount> dest, int[] counters) {
		for (int i=0; i<counters.length; i++) {
			// Zero slots are skipped. Slot 812 decodes to errorTypes[3] with sub-index 44, the
			// reverse of the packing in incrementCounter.
			if (counters[i] != 0)
				dest.add(
						new ErrorCount(
								errorTypes[i >> 8],
								i & 0xFF,
								counters[i]
										));
		}
	}
	
	public static void addSample(ErrorType type, byte[] data) {
	}
	
	private static void resetCounters() {
		for (int i=0; i<counters.length; i++)
			counters[i] = 0;
	}
	
	public static List<ErrorCount> collectCounters() {
		collected = new ArrayList<ErrorCount>();
		// Native counters are read first, so they come before the Java ones in the returned list.
		updateNativeCounters(nativeCounters);
		appendCounters(collected, nativeCounters);
		appendCounters(collected, counters);
		// Only the Java counters are cleared, and only after both arrays have been read.
		resetCounters();
		return collected;
	}
	
	public static int incrementCounter(ErrorType type) {
		return incrementCounter(type, 0);
	}
	
	public static int incrementCounter(ErrorType type, int subIndex) {
		// error type in the high bits, sub index in the low 8 bits
		int arrayIndex = (type.ordinal() & 0x3F) << 8 | (subIndex & 0xFF);
		// Example: ordinal 3 with subIndex 300 gives (3<<8)|(300&0xFF) = 768|44 = 812. The
		// post-increment returns the count before this call, so the first hit on a slot returns 0.
		return counters[arrayIndex]++;
	}
}
