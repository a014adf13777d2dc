/*
 * Start/stop lifecycle contract that the other service interfaces extend.
 */
package com.selnevan.ello.ngn.services;

public interface INgnBaseService {

    public boolean	start();

    public boolean	stop();
}
