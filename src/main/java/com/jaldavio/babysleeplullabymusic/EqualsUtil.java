/*
 * Equality that allows nulls: two nulls are equal, and null never equals a non-null value.
 */
package com.jaldavio.babysleeplullabymusic;

public final class EqualsUtil {
	private EqualsUtil() {}

	static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
