/*
 * Service giving the current Android Location, an int from getLAC and a string from
 * getCoveragePani.
 */
package com.selnevan.ello.ngn.services;

import android.location.Location;

public interface INgnLocationService extends INgnBaseService {
	
	public Location getCurrentLocation();
	
	public int getLAC();
	
	public String getCoveragePani();
}
