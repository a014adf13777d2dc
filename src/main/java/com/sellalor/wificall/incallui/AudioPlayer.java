/*
 * Plays one audio clip at a time through a single MediaPlayer held by an eagerly created shared
 * instance. prepareMedia tears down any earlier player, picks a data source (an http URL, a local
 * file, or a bundled asset when no path is given) and starts asynchronous preparation. It reports
 * to the IMediaStatusListener: onMediaReady once prepared, onMediaCompleted after playback ends,
 * onMediaError when setup throws. startAudio belongs after onMediaReady, since starting an
 * unprepared MediaPlayer is an error, and releasePlayer or completion frees the player and drops
 * the listener.
 */
package com.sellalor.wificall.incallui;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AudioPlayer {
	
	private static final String TAG = "AudioPlayer";
	
	/**
	 * Created at class load, so every caller shares this one player and listener and a new
	 * prepareMedia from anyone replaces the current clip.
	 */
	private static AudioPlayer mAudioPlayer = new AudioPlayer();
    private MediaPlayer mPlayer = null;
    private IMediaStatusListener mListener = null;
    /**
     * Opened on the first asset fallback and then reused by later asset fallbacks; nothing here
     * closes it.
     */
    private AssetFileDescriptor mAssetFileDescriptor = null;
    
    public static AudioPlayer getInstance(){
        return mAudioPlayer;
    }

    public void prepareMedia(String filePath , IMediaStatusListener listener
    		, String assetFileName){
        // Stopping and releasing the old player first keeps only one native player alive; its
        // listener is replaced below without being told.
        if(mPlayer != null){
            if(isPlaying()){
                mPlayer.stop();
            }
            mPlayer.release();
            mPlayer = null;
        }
        mPlayer = new MediaPlayer();
        mListener = listener;
        
        if(mPlayer != null) {
	        try {
	            // Use the given path or URL, otherwise fall back to the bundled asset
	            if(filePath != null) {
	            	// Any path starting with "http", https included, is handed over as a URL to be
	            	// streamed; every other path is opened as a local file.
	            	if(filePath.startsWith("http")) {
	            		KinLog.d(TAG, "normal http path : " + filePath);
	                    mPlayer.setDataSource(filePath);
	                    mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	                    mPlayer.prepareAsync();
	            	} else {
	            		KinLog.d(TAG, "normal file path : " + filePath);
	            		File file = new File(filePath);
	                    FileInputStream mFileInputStream = new FileInputStream(file);
	                    // MediaPlayer lets the caller close the descriptor as soon as
	                    // setDataSource returns, so the stream is closed in finally while
	                    // preparation carries on.
	                    try {
	                        mPlayer.setDataSource(mFileInputStream.getFD());
	                        mPlayer.prepareAsync();
	                    } finally {
	                        mFileInputStream.close();
	                    }
	            	}
	            } else {
	            	if(mAssetFileDescriptor == null) {
						mAssetFileDescriptor = NgnApplication.getContext().getAssets()
								.openFd(assetFileName);
					}
	            	mPlayer.reset();
	                // An openFd descriptor points into the app package, so the offset and length
	                // pick out just the asset's bytes.
	                mPlayer.setDataSource(mAssetFileDescriptor.getFileDescriptor()
	                		, mAssetFileDescriptor.getStartOffset(), mAssetFileDescriptor.getLength());
					mPlayer.prepareAsync();
	            }
	            
				mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	                public void onPrepared(MediaPlayer mp) {
	                    KinLog.d(TAG, "MEDIA PREAPRED");
	                    if(mListener != null){
	                    	mListener.onMediaReady();
	                    }
	                }
	            });

	            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	                @Override
	                public void onCompletion(MediaPlayer mp) {
	                    KinLog.d(TAG, "MEDIA PLAYING COMPLETED");
	                    // releasePlayer() clears mListener, so keep a reference to notify it
	                    IMediaStatusListener completedListener = mListener;
	                    releasePlayer();
	                    if (completedListener != null) {
	                    	KinLog.d(TAG, "onCompletion");
	                    	if(completedListener != null) {
	                    		completedListener.onMediaCompleted();
	                    	}
	                    }
	                }
	            });

	            mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
	                @Override
	                public boolean onError(MediaPlayer mp, int what, int extra) {
	                    KinLog.d(TAG, "OnErrorListener " + what + "\t " + extra);
	                    // Returning false makes MediaPlayer call the completion listener as well,
	                    // so an error ends in releasePlayer and onMediaCompleted rather than
	                    // onMediaError.
	                    return false;
	                }
	            });
	        } catch (IllegalArgumentException e) {
	        	// Setup failures reach the listener synchronously; the new player stays allocated
	        	// until the next prepareMedia or releasePlayer.
	        	if(mListener != null) {
	        		mListener.onMediaError();
	        	}
	            e.printStackTrace();
	        }  catch (SecurityException e) {
	        	if(mListener != null) {
	        		mListener.onMediaError();
	        	}
	            e.printStackTrace();
	        }  catch (IllegalStateException e) {
	        	if(mListener != null) {
	        		mListener.onMediaError();
	        	}
	            e.printStackTrace();
	        }  catch (IOException e) {
	        	if(mListener != null) {
	        		mListener.onMediaError();
	        	}
	            e.printStackTrace();
	        }
		}
    }

    public boolean isPlaying(){
    	// False when no player exists, such as after completion or releasePlayer.
    	return mPlayer != null ? mPlayer.isPlaying() : false;
    }
    
    public void startAudio(){
        // Does nothing once the player has been released.
        if(mPlayer != null){
        	mPlayer.start();
        }
    }

    public void releasePlayer(){
        // Clearing the listener first means nothing more from this player reaches the old caller.
        if(mListener != null){
        	KinLog.d(TAG, "releasePlayer");
        	mListener = null;
        }
        if(mPlayer != null){
            if(isPlaying()){
                mPlayer.stop();
            }
            mPlayer.release();
            mPlayer = null;
        }
    }
}
