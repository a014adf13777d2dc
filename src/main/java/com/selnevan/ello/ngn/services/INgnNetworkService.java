/*
 * Network service contract: react to connectivity changes, report local IP, release.
 */
package com.selnevan.ello.ngn.services;

public interface INgnNetworkService extends INgnBaseService {

	public void handleConnectivityChange();

	public String getLocalIP(boolean ipv6);

	public void release();
}
