/*
 * Kinds of messaging event; parcels carry them by name.
 */
package com.selnevan.ello.ngn.events;

public enum NgnMessagingEventTypes {
	INCOMING,
	SUCCESS,
	FAILURE
}
