/*
 * Single-method generic callback taking a typed subject plus varargs of Object arrays.
 */
package com.selnevan.ello.ngn.utils;

public interface NgnCallbackFunc<T> {
    public void callback(T self, Object[]... args);
}
