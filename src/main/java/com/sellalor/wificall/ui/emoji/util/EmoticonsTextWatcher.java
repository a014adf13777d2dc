package com.sellalor.wificall.ui.emoji.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sellalor.wificall.R;
import com.sellalor.wificall.ui.emoji.EmoticonsParser;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ui.util.FeaturesUtil;

import java.util.ArrayList;

public class EmoticonsTextWatcher implements TextWatcher {

	private static final String TAG = "SmartChat:EmoticonsTextWatcher";
	private TextView mTextView;
	private boolean mSelfChange = false;
	CharSequence mOldText = "";

	// States of calling text changed listeners
	private static final int STATE_REMOVE_LAST = 0;
	private static final int STATE_APPEND = 1;
	private static final int STATE_MODIFY_TEXT = 2;
	private static final int STATE_OTHER = 3;

	// number of characters after which recalculating all emoticons is faster than
	// doing specific search
	private static final int BATCH_THRESHOLD = 20;

	private int mState;
	private int mStart;
	private int mCount;
	private int mBefore;

	public EmoticonsTextWatcher(TextView textView) {
		KinLog.d(TAG, "EmoticonsTextWatcher set");
		this.mTextView = textView;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		KinLog.d(TAG, "Enter beforeTextChanged");
		// Do not act when self state is changed
		if (mSelfChange) {
			return;
		}

		// Check which case is current, addition or modification
		if((count == 0) && (s.length() == start)) {
			// When addition occurs, count is always equal to 0, and start is always equal to length
			mState = STATE_APPEND;
		} else if((after == 0) && (((start + count) == s.length())) && (count > 0)) {
			// When deletion as last, start + count will always be equal to length
			mState = STATE_REMOVE_LAST;
		} else if(count > 0) {
			// Modification
			mState = STATE_MODIFY_TEXT;
		} else {
			mState = STATE_OTHER;
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		KinLog.d(TAG, "Enter onTextChanged");
		// Do not act when self state is changed
		if (mSelfChange) {
			return;
		}

		// Mark start and count to grab substring after text is changed in "afterTextChanged"
		mStart = start;
		mCount = count;
		mBefore = before;
		// If state is other, than modification or addition have occurred from text chooser
		if(mState == STATE_OTHER && count > 0) {
			mState = STATE_MODIFY_TEXT;
		}
	}


	@Override
	public void afterTextChanged(Editable editable) {
		KinLog.d(TAG, "Enter afterTextChanged editable:  mSelfChange: " + mSelfChange);

		// Do not act when self state is changed
		if (mSelfChange) {
			return;
		} else {
			boolean changeIsAcceptable = false;
			KinLog.d(TAG, "mBefore " + mBefore + " editable.length(): " + editable.length());
			// Empty text returns before the flag is set and resets mOldText to empty.
			if (editable.length() <= 0) {
				mOldText = "";
				KinLog.d(TAG, "Exit afterTextChanged editable:  mSelfChange: " + mSelfChange);
				return;
			}
			// Invoke flag of being inside of method (to not handle method recursively when
			// calling setText)
			mSelfChange = true;


			// Limits are checked whenever any characters were inserted (mCount > 0).
			if(mCount > 0) { // means that we do not only delete
				KinLog.d(TAG, "editable: " + editable);
				ArrayList<Integer> emojiAndTextCount = EmoticonsParser.getInstance().countTextAndEmoji(editable.toString());
				final int countEmoji = emojiAndTextCount.get(0); // emoji count
				final int countText = emojiAndTextCount.get(1);
				// 50 emoticons apply when no value is configured. The text default is 512 with
				// MMTel-only, else 10000.
				int emoticonsLimit = Engine.getInstance().getConfigurationService().getInt("GENERAL_EMOTICONS_LIMIT_PER_MESSAGE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
						50);

				int textLimit;
				if(FeaturesUtil.isMMTelOnlyFeatureEnabled()) {
					textLimit = Engine.getInstance().getConfigurationService().getInt("GENERAL_TEXT_LIMIT_PER_MESSAGE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
							512);
				} else {
					textLimit = Engine.getInstance().getConfigurationService().getInt("GENERAL_TEXT_LIMIT_PER_MESSAGE.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
							10000);
				}
				KinLog.d(TAG, "countEmoji: " + countEmoji + " countText: " + countText + " emoticonsLimit: " + emoticonsLimit + " textLimit: " + textLimit);
				changeIsAcceptable = countEmoji <= emoticonsLimit && countText <= textLimit;
				if(!changeIsAcceptable) {
					// mTextView must be an EditText here, or the cast throws.
					KinLog.d(TAG, "!changeIsAcceptable mOldText: " + mOldText);
					((EditText) mTextView).setText(EmoticonsParser.getInstance().addSmileySpans(mTextView.getContext(), mOldText, mTextView.getTextSize()));
					((EditText) mTextView).setSelection(mStart);

					if (countEmoji > emoticonsLimit) {
						KinLog.d(TAG, "countEmoji > emoticonsLimit");
						Toast.makeText(mTextView.getContext(), mTextView.getContext().getString(R.string.max_emoticons_in_message_reached, emoticonsLimit), Toast.LENGTH_SHORT).show();
					}

					if (countText > textLimit) {
						KinLog.d(TAG, "countText > textLimit");
						Toast.makeText(mTextView.getContext(), mTextView.getContext().getString(R.string.max_text_char_in_message_reached, textLimit), Toast.LENGTH_SHORT).show();
					}
					// Must be cleared before this early return, or every later edit would be
					// ignored.
					mSelfChange = false;
					KinLog.d(TAG, "Exit afterTextChanged !changeIsAcceptable mSelfChange: " + mSelfChange);
					return;

				}
			}
			// REMOVE_LAST gets no span parsing, since deleting from the end adds no emoticon.
			if (mState == STATE_APPEND) {
				KinLog.d(TAG, "STATE_APPEND ");
				// We add text and number of characters is below threshold, than calculate if any new
				// emoticon is inserted
				if (mCount < BATCH_THRESHOLD) {
					KinLog.d(TAG, "mCount < BATCH_THRESHOLD ");
					EmoticonsParser.getInstance().addSmileySpans(
							mTextView.getContext(), editable, mStart, mTextView.getTextSize());
				}
				// Else we copied to many characters, it's easier and faster to parse them all
				else {
					KinLog.d(TAG, "mCount >= BATCH_THRESHOLD ");
					((EditText) mTextView).setText(EmoticonsParser.getInstance().addSmileySpans(mTextView.getContext(), editable.toString(), mTextView.getTextSize()));
					((EditText) mTextView).setSelection(((EditText)mTextView).getText().length());
				}
			} else if ((mState == STATE_MODIFY_TEXT) || (mState == STATE_OTHER)) {
				KinLog.d(TAG, "mState == STATE_MODIFY_TEXT || mState == STATE_OTHER ");
				// We modify text at arbitrary place and number of characters is below threshold,
				// than calculate if any new emoticon is inserted
				if (mCount < BATCH_THRESHOLD) {
					KinLog.d(TAG, "mCount < BATCH_THRESHOLD ");
					EmoticonsParser.addSmileySpans(mTextView.getContext(),
							editable, mStart, mStart + mCount, mTextView.getTextSize());
				}
				// Else we copied a lot characters, it's easier and faster to parse them all
				else {
					KinLog.d(TAG, "mCount >= BATCH_THRESHOLD ");
					((EditText) mTextView).setText(EmoticonsParser.getInstance().addSmileySpans(mTextView.getContext(), editable.toString(), mTextView.getTextSize()));
					((EditText)mTextView).setSelection(mStart + mCount);
				}
			}

			// The rollback snapshot is taken only after an accepted change, so a rejected edit
			// restores the last accepted text.
			mOldText = new String(editable.toString());
			KinLog.d(TAG, "mOldText set as: " + mOldText);

			mSelfChange = false;
		}
		KinLog.d(TAG, "Exit afterTextChanged editable:  mSelfChange: " + mSelfChange);

	}

}
