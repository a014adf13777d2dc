/*
 * Plays call sounds: a looping ringtone through a MediaPlayer, and each supervisory tone through
 * its own ToneGenerator on the voice-call stream. Each start method keeps its player or generator
 * in a field, and the matching stop releases it and clears the field; stop() releases them all.
 * Every public method except start() is synchronized on the instance, so starting and stopping a
 * sound never interleave. Ring-back and call waiting start only when none is held, while the busy,
 * call-drop and SIP INFO tones replace the previous generator.
 */
package com.selnevan.ello.ngn.services.impl;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.provider.Settings;

import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.services.INgnSoundService;

/**
 * Call sounds: the device ringtone for incoming calls (only in normal ringer mode) and the
 * supervisory tones on the voice-call stream. Ring-back and call waiting play until stopped; the
 * busy and call-drop tones end by themselves.
 */
public class NgnSoundService implements INgnSoundService {
	private static final String TAG = "SmartChat:NgnSoundService";

	/**
	 * Volume passed to ToneGenerator, on its 0 to 100 scale.
	 */
	private static final int TONE_VOLUME = 80;
	/**
	 * Passed as the tone's duration, after which the tone stops by itself; the generator is still
	 * held until stopped or replaced.
	 */
	private static final int BUSY_TONE_DURATION_MS = 4000;
	private static final int CALL_DROP_TONE_DURATION_MS = 2000;

	private MediaPlayer mRingTonePlayer;
	private ToneGenerator mRingBackTone;
	private ToneGenerator mCallWaitingTone;
	private ToneGenerator mBusyTone;
	private ToneGenerator mCallDropTone;
	private ToneGenerator mSipInfoTone;

	public NgnSoundService() {
	}

	@Override
	public boolean start() {
		KinLog.i(TAG, "Starting...");
		return true;
	}

	@Override
	public synchronized boolean stop() {
		KinLog.i(TAG, "Stopping...");
		stopRingTone();
		stopRingBackTone();
		stopCallWaitingTone();
		stopBusyTone();
		stopCallDropTone();
		// The SIP INFO tone has no public stop, so its generator is freed only here or when the
		// next one replaces it.
		mSipInfoTone = stopTone(mSipInfoTone);
		return true;
	}

	@Override
	public synchronized void startRingTone() {
		// A ringtone that is already playing is kept; a second call does nothing.
		if (mRingTonePlayer != null) {
			return;
		}
		Context context = NgnApplication.getContext();
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// In silent or vibrate mode no player is made, so mRingTonePlayer stays null and
		// stopRingTone does nothing.
		if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			KinLog.i(TAG, "Ringer mode " + audioManager.getRingerMode() + ", no ring tone");
			return;
		}
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
		if (uri == null) {
			uri = Settings.System.DEFAULT_RINGTONE_URI;
		}
		MediaPlayer player = new MediaPlayer();
		try {
			player.setAudioAttributes(new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.build());
			player.setDataSource(context, uri);
			player.setLooping(true);
			// Synchronous prepare; a bad or unreadable URI throws here and is handled below.
			player.prepare();
			player.start();
			// The field is set only after start succeeded, so after a failure it stays null and
			// the next call tries again.
			mRingTonePlayer = player;
		} catch (Exception e) {
			KinLog.e(TAG, "Can't play the ring tone " + uri + " : " + e.getMessage());
			player.release();
		}
	}

	@Override
	public synchronized void stopRingTone() {
		if (mRingTonePlayer != null) {
			// The player is stopped only while playing, but released in every case.
			if (mRingTonePlayer.isPlaying()) {
				mRingTonePlayer.stop();
			}
			mRingTonePlayer.release();
			mRingTonePlayer = null;
		}
	}

	@Override
	public synchronized void startRingBackTone() {
		if (mRingBackTone == null) {
			// A duration of -1 plays the tone until stopTone is called.
			mRingBackTone = startTone(ToneGenerator.TONE_SUP_RINGTONE, -1);
		}
	}

	@Override
	public synchronized void stopRingBackTone() {
		mRingBackTone = stopTone(mRingBackTone);
	}

	@Override
	public synchronized void startCallWaitingTone() {
		if (mCallWaitingTone == null) {
			mCallWaitingTone = startTone(ToneGenerator.TONE_SUP_CALL_WAITING, -1);
		}
	}

	@Override
	public synchronized void stopCallWaitingTone() {
		mCallWaitingTone = stopTone(mCallWaitingTone);
	}

	@Override
	public synchronized void startBusyTone() {
		// The old generator is released first; the return value is not needed because the field is
		// overwritten next.
		stopTone(mBusyTone);
		mBusyTone = startTone(ToneGenerator.TONE_SUP_BUSY, BUSY_TONE_DURATION_MS);
	}

	@Override
	public synchronized void stopBusyTone() {
		mBusyTone = stopTone(mBusyTone);
	}

	@Override
	public synchronized void startCallDropTone() {
		stopTone(mCallDropTone);
		mCallDropTone = startTone(ToneGenerator.TONE_CDMA_CALLDROP_LITE, CALL_DROP_TONE_DURATION_MS);
	}

	@Override
	public synchronized void stopCallDropTone() {
		mCallDropTone = stopTone(mCallDropTone);
	}

	/**
	 * A short beep in the call, as asked for by a tone set-up in a SIP INFO.
	 */
	@Override
	public synchronized void startSIPInfoTone() {
		stopTone(mSipInfoTone);
		mSipInfoTone = startTone(ToneGenerator.TONE_PROP_BEEP, -1);
	}

	private ToneGenerator startTone(int toneType, int durationMs) {
		try {
			ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, TONE_VOLUME);
			// On false the generator is still returned, so the matching stop can release it.
			if (!toneGenerator.startTone(toneType, durationMs)) {
				KinLog.e(TAG, "Tone " + toneType + " didn't start");
			}
			return toneGenerator;
		} catch (RuntimeException e) {
			KinLog.e(TAG, "Can't create the tone generator: " + e.getMessage());
			return null;
		}
	}

	private ToneGenerator stopTone(ToneGenerator toneGenerator) {
		if (toneGenerator != null) {
			toneGenerator.stopTone();
			toneGenerator.release();
		}
		// Always null, so callers clear their field in the same assignment.
		return null;
	}
}
