package com.selnevan.ello.ngn.utils;

import java.util.Collection;

public class NgnListUtils {

	/**
	 * The first element the predicate accepts, or null.
	 */
	public static <T> T getFirstOrDefault(Collection<T> list, NgnPredicate<T> predicate) {
		if (list != null) {
			for (T item : list) {
				if (predicate.apply(item)) {
					return item;
				}
			}
		}
		return null;
	}
}
