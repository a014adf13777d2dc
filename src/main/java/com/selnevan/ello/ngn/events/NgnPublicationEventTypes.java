/*
 * Publication and unpublication states; parcels carry them by name.
 */
package com.selnevan.ello.ngn.events;

public enum NgnPublicationEventTypes {
	PUBLICATION_INPROGRESS,
	PUBLICATION_OK,
	PUBLICATION_NOK,
	UNPUBLICATION_INPROGRESS,
	UNPUBLICATION_OK
}
