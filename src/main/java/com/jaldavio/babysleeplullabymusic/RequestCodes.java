/*
 * A counter shared across the whole process that hands out request codes starting at 1000.
 */
package com.jaldavio.babysleeplullabymusic;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct request codes, so PendingIntents that differ only in extras stay apart.
 */
public final class RequestCodes {
	private static final AtomicInteger	nextCode	= new AtomicInteger(1000);

	private RequestCodes() {}

	static int nextRequestCode() {
		// getAndIncrement is atomic, so concurrent callers never receive the same code.
		return nextCode.getAndIncrement();
	}
}
