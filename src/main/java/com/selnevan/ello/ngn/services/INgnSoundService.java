/*
 * Sound service contract: paired start and stop calls for ring, ringback, call-waiting, busy and
 * call-drop tones, plus a start-only SIP INFO tone.
 */
package com.selnevan.ello.ngn.services;

public interface INgnSoundService extends INgnBaseService {

	public void startRingTone();

	public void stopRingTone();

	public void startRingBackTone();

	public void stopRingBackTone();

	public void startCallWaitingTone();

	public void stopCallWaitingTone();

	public void startBusyTone();

	public void stopBusyTone();

	public void startCallDropTone();

	public void stopCallDropTone();

	public void startSIPInfoTone();
}
