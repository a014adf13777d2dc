/*
 * Keeps a list of at most 21 recently used emoticons, held both in memory and in a private
 * SharedPreferences file. The in-memory TreeMap maps each emoticon to the time it was last picked.
 * The preferences file stores the inverse: the time as a decimal string key and the emoticon as
 * the value. initializeRecentlyUsedEmoticons rebuilds the map from the file, and addRecentEmoticon
 * changes both sides together so each emoticon appears once.
 */
package com.sellalor.wificall.ui.emoji;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;

import java.util.Map;
import java.util.TreeMap;

public class EmoticonsUtil {
	private static final String TAG = "SmartChat:EmoticonsUtil";

	private static final String DEFAULT_EMOTICON = "\uD83D\uDE04"; //EMOJI_smiling_face
	private static final int MAX_RECENTS_SIZE = 21; 
	private static final String RECENTLY_USED_EMOTICON_PREFS = "recently-used-emoticons";

	/**
	 * Maps each emoticon to its last click time. It is ordered by emoticon text, not by time, so
	 * recency is known only from the values.
	 */
	private static TreeMap<String, Long> recentlyUsedEmoticons = new TreeMap<String, Long>();

	/**
	 * Returns the live map itself, so callers see later additions and evictions.
	 */
	public static TreeMap<String, Long> getRecentlyUsedEmoticons() {
		return recentlyUsedEmoticons;
	}

	public static void addRecentEmoticon(long timeOfClickedUnicode, String clickedUnicode){
		KinLog.d(TAG, "Enter addRecentEmoticon: "+timeOfClickedUnicode+" unicode: "+clickedUnicode);
		long timeofAlreadyPresentUnicode = 0;
		boolean isUnicodePresent = false;

		if(recentlyUsedEmoticons.containsKey(clickedUnicode)) {
			KinLog.d(TAG, "isUnicodePresent: "+isUnicodePresent);
			isUnicodePresent = true;
			timeofAlreadyPresentUnicode = recentlyUsedEmoticons.get(clickedUnicode);
			KinLog.d(TAG, "timeofAlreadyPresentUnicode: "+timeofAlreadyPresentUnicode);
		}

		SharedPreferences sharedPreferences = 
				NgnApplication.getContext().getSharedPreferences(RECENTLY_USED_EMOTICON_PREFS, Activity.MODE_PRIVATE);
		Editor e = sharedPreferences.edit();

		// A repeat click also drops the old timestamp key; otherwise the file would keep a second
		// entry for the same emoticon.
		if(isUnicodePresent){ 
			//remove the already present unicode from recentlyUsedEmoticons & its entry from shared preference
			recentlyUsedEmoticons.remove(clickedUnicode);
			e.remove(""+timeofAlreadyPresentUnicode);
		}
		else{		
			// Eviction happens only for a new emoticon when the list is full, and removes the
			// entry with the smallest time from both sides. Example: times 100, 50 and 70 leave 50
			// as the minimum, so that emoticon and the key "50" are removed.
			if(recentlyUsedEmoticons.size() == MAX_RECENTS_SIZE){ 
				//find the least recent used unicode & remove it
				String leastRecentUnicode = "";
				long leastRecentUnicodeTimeDiff = 0;
				for(String currentUnicode : recentlyUsedEmoticons.keySet()) {
					long timeOfCurrentUnicode = recentlyUsedEmoticons.get(currentUnicode);
					if(leastRecentUnicodeTimeDiff == 0) {
						leastRecentUnicodeTimeDiff = timeOfCurrentUnicode;
						leastRecentUnicode = currentUnicode;
					}
					else if(leastRecentUnicodeTimeDiff > timeOfCurrentUnicode) {
						leastRecentUnicodeTimeDiff = timeOfCurrentUnicode;
						leastRecentUnicode = currentUnicode;
					}
				}
				recentlyUsedEmoticons.remove(leastRecentUnicode);
				e.remove(""+leastRecentUnicodeTimeDiff);
			}
		}
		recentlyUsedEmoticons.put(clickedUnicode,timeOfClickedUnicode);
		e.putString(""+timeOfClickedUnicode, clickedUnicode);
		// commit writes synchronously, so the file matches the map before this method returns.
		e.commit();
	}


	// Loads the recently used emoticons stored in shared preferences (keyed by timestamp).
	public static void initializeRecentlyUsedEmoticons() {
		recentlyUsedEmoticons.clear();
		SharedPreferences sharedPreferences = 
				NgnApplication.getContext().getSharedPreferences(RECENTLY_USED_EMOTICON_PREFS, Activity.MODE_PRIVATE);
		Map<String, ?> allValues = sharedPreferences.getAll();	
		// Each key is a timestamp string written by addRecentEmoticon, and Long.valueOf expects it
		// to be a decimal number.
		for (String s : allValues.keySet()) {
			String emoticon = sharedPreferences.getString(s,DEFAULT_EMOTICON);
			recentlyUsedEmoticons.put(emoticon, Long.valueOf(s));
		}
	}
}
