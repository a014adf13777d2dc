package com.selnevan.ello.ngn.services.impl;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.selnevan.ello.ICarrierRules;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.services.INgnLocationService;
import com.selnevan.ello.ui.util.AppLibIntf;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

/**
 * Where the device is: the newest last-known fix of the location providers, and the serving cell,
 * from which the carrier rules build the P-Access-Network-Info (PANI) header.
 */
public class NgnLocationService implements INgnLocationService {
	private static final String TAG = "SmartChat:NgnLocationService";

	public NgnLocationService() {
	}

	@Override
	public boolean start() {
		KinLog.i(TAG, "Starting...");
		return true;
	}

	@Override
	public boolean stop() {
		KinLog.i(TAG, "Stopping...");
		return true;
	}

	/**
	 * The most recent last-known location among the enabled providers, or null.
	 */
	@Override
	public Location getCurrentLocation() {
		LocationManager locationManager = (LocationManager) NgnApplication.getContext()
				.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager == null) {
			return null;
		}
		Location best = null;
		try {
			for (String provider : locationManager.getProviders(true)) {
				Location location = locationManager.getLastKnownLocation(provider);
				if (location != null && (best == null || location.getTime() > best.getTime())) {
					best = location;
				}
			}
		} catch (SecurityException e) {
			KinLog.e(TAG, "No permission to read the location: " + e.getMessage());
		}
		KinLog.d(TAG, "getCurrentLocation : " + best);
		return best;
	}

	private CellLocation getCellLocation() {
		TelephonyManager telephonyManager = (TelephonyManager) NgnApplication.getContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			return null;
		}
		try {
			return telephonyManager.getCellLocation();
		} catch (SecurityException e) {
			KinLog.e(TAG, "No permission to read the cell location: " + e.getMessage());
			return null;
		}
	}

	/**
	 * The location area code of the serving GSM/UMTS cell, or -1 when unknown.
	 */
	@Override
	public int getLAC() {
		CellLocation cellLocation = getCellLocation();
		if (cellLocation instanceof GsmCellLocation) {
			return ((GsmCellLocation) cellLocation).getLac();
		}
		return -1;
	}

	/**
	 * The PANI the carrier rules build from the serving cell and the Wi-Fi access point; each one
	 * found is added to the PANI cache of the registration rules. Null when none can be built.
	 */
	@Override
	public String getCoveragePani() {
		ICarrierRules carrierRules = AppLibIntf.getCarrierRulesInstance();
		if (carrierRules == null) {
			KinLog.w(TAG, "No carrier rules registered");
			return null;
		}
		CellLocation cellLocation = getCellLocation();
		GsmCellLocation gsmCellLocation = (cellLocation instanceof GsmCellLocation) ? (GsmCellLocation) cellLocation : null;
		CdmaCellLocation cdmaCellLocation = (cellLocation instanceof CdmaCellLocation) ? (CdmaCellLocation) cellLocation : null;
		String pani = carrierRules.getCarrierSpecificPani(gsmCellLocation, cdmaCellLocation,
				NgnNetworkService.getWifiMacAddress());
		KinLog.d(TAG, "getCoveragePani : " + pani);
		if (pani != null) {
			RegistrationRulesUtil.addPani2Cache(pani);
		}
		return pani;
	}
}
