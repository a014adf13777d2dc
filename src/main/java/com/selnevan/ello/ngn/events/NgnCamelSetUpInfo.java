package com.selnevan.ello.ngn.events;

/**
 * Tone parameters from a CAMEL set-up SIP INFO: frequency and attenuation as sent, the duration
 * and whether it is given in milliseconds.
 */
public class NgnCamelSetUpInfo {
	public String frequency;
	public String attenuation;
	public boolean isMS;
	public int duration;
}
