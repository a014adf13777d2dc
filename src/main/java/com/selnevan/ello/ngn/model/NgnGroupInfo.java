/*
 * Holds one group's ids, name, photo and thread, with memberInfoMap keyed by NgnPhoneNumber in
 * that class's natural order, so members that compare equal count once.
 */
package com.selnevan.ello.ngn.model;

import android.graphics.Bitmap;
import android.net.Uri;

import java.util.TreeMap;

public class NgnGroupInfo {
	public int groupId;
	public int favorite;
	public String conferenceId;
	public String groupName;
	public String conversationId;
	public String contributionId;
	public TreeMap<NgnPhoneNumber, Integer> memberInfoMap = new TreeMap<NgnPhoneNumber, Integer>();
	public Uri photoUri;
	public String photoContentType;
	public Bitmap mBitmap;
	public int threadId;
	public boolean isUnNamed;
}
