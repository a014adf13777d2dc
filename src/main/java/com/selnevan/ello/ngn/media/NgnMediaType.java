package com.selnevan.ello.ngn.media;

/**
 * Media of an INVITE session: voice or video calls, or MSRP chat and file transfer.
 */
public enum NgnMediaType {
	Audio,
	Video,
	AudioVideo,
	Chat,
	FileTransfer;

	public static boolean isAudioVideoType(NgnMediaType type) {
		return type == Audio || type == Video || type == AudioVideo;
	}

	public static boolean isChat(NgnMediaType type) {
		return type == Chat;
	}

	public static boolean isFileTransfer(NgnMediaType type) {
		return type == FileTransfer;
	}

	public static boolean isMsrpType(NgnMediaType type) {
		return type == Chat || type == FileTransfer;
	}
}
