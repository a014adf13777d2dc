package com.selnevan.ello.ngn.model;

/**
 * A chat text waiting for its MSRP session to connect. Two pending messages are the same when
 * their message ids match.
 */
public class NgnPendingMessage {
	final String mMessage;
	final String mContentType;
	final String mWContentType;
	final String mMessageId;
	final long mTimeStamp;

	public NgnPendingMessage(String message, String contentType, String wContentType, String messageId, long timeStamp) {
		mMessage = message;
		mContentType = contentType;
		mWContentType = wContentType;
		mMessageId = messageId;
		mTimeStamp = timeStamp;
	}

	public String getMessage() {
		return mMessage;
	}

	public String getContentType() {
		return mContentType;
	}

	public String getWContentType() {
		return mWContentType;
	}

	public String getMessageId() {
		return mMessageId;
	}

	public long getTimeStamp() {
		return mTimeStamp;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof NgnPendingMessage && ((NgnPendingMessage) o).mMessageId.equals(mMessageId);
	}

	@Override
	public int hashCode() {
		return mMessageId.hashCode();
	}
}
