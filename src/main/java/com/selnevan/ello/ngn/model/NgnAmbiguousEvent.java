/*
 * Plain data holder for a contact's name, picture, number type and ids.
 */
package com.selnevan.ello.ngn.model;

import android.graphics.Bitmap;

public class NgnAmbiguousEvent {
	public String displayName;
	public int numberType;
	public int contactId;
	public int addressId;
	public Bitmap contactPicture;
}
