/*
 * Declares a single test method that takes a value and returns a boolean.
 */
package com.selnevan.ello.ngn.utils;

public interface NgnPredicate<T> {
	boolean apply(T type);
}
