/*
 * Shows an emoji keyboard as a bottom PopupWindow whose content is a TabHost of emoticon
 * categories. TabHost asks this class for each tab's view through createTabContent, and
 * setViewPager builds it as a ViewPager. A global layout listener on the parent layout measures
 * how much of the screen the soft keyboard covers. It reports that to SoftKeyboardChangeListener,
 * saves the height in the configuration service, and resizes both the popup and a buffer view in
 * the parent. A picked emoticon replaces the target EditText's selection and is recorded through
 * EmoticonsUtil, and the delete key sends repeated backspace events.
 */
package com.sellalor.wificall.ui.emoji;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.sellalor.wificall.R;
import com.sellalor.wificall.ui.emoji.util.EmoticonsTextWatcher;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.dto.KinLog;

import java.util.ArrayList;

public class EmoticonsViewHelper extends PopupWindow implements EmoticonsGridAdapter.KeyClickListener,
		TabHost.TabContentFactory, TabHost.OnTabChangeListener {

	private FragmentActivity mFragmentActivity;

	private static final String TAG = "SmartChat:EmoticonsViewHelper";

	/**
	 * A measured height must exceed this, in pixels, before it is accepted as the keyboard height.
	 */
	private static final int MIN_KEYBOARD_HEIGHT = 100;
	/**
	 * A visible-frame gap above this marks the soft keyboard as shown, and a drop larger than this
	 * between passes marks it as closed.
	 */
	private static final int MIN_KEYBOARD_HEIGHT_DIFF = 50;
	/**
	 * This is static, so every instance shares the last configured or measured height. The value
	 * 447 applies until setupKeyboard or a measurement replaces it.
	 */
	private static int keyboardHeight = 447;
	private Context mContext;
	private View mParentLayout;
	private TabHost mTabHost;
	private View keyboardBufferView;

	private ImageButton deleteKey;
	private ImageButton mSwitchKeyboardButton;
	private EditText mTargetEditText;
	private EmoticonsTextWatcher mTextWatcher;

	public static final int NO_OF_EMOTICONS_PER_PAGE = 21;
	
	/**
	 * Item counts per category. setViewPager creates one index string per item, so these constants
	 * set how many cells each tab's pager gets.
	 */
	public static final int PERSONS_SIZE = 189;
	public static final int MISC_SIZE = 230;
	public static final int NATURE_SIZE = 116;
	public static final int PLACES_SIZE = 101;
	public static final int SYMBOLS_SIZE = 209;
	
	private boolean isAddingSpan = false;

	private View.OnClickListener mSwitchKeyboardListener;
	private SoftKeyboardChangeListener mSoftKeyboardChangeListener;
	private boolean isSoftKeyboardVisible = false;
	/**
	 * The height difference from the previous layout pass, used to detect the keyboard closing and
	 * to skip repeated resizes.
	 */
	int previousHeightDiffrence = 0;

	public enum KeyboardOptions {
		OPEN_KEYBOARD,
		RECENTS,
		PERSONS,
		NATURE,
		MISC,
		PLACES,
		SYMBOLS,
		DELETE_KEY
	}

	/**
	 * Tabs are added in declaration order, so each ordinal is also the tab's index in the TabHost
	 * and in its tab widget.
	 */
	private enum Tab {
		RECENT(R.drawable.emoticon_tabs_recent),
		PERSONS(R.drawable.emoticon_tabs_smiley),
		NATURE(R.drawable.emoticon_tabs_leaf),
		OBJECTS(R.drawable.emoticon_tabs_bell),
		TRANSPORT(R.drawable.emoticon_tabs_car),
		SYMBOLS(R.drawable.emoticon_tabs_symbols);

		public int icon;

		Tab(int icon) {
			this.icon = icon;
		}
	}

	public EmoticonsViewHelper(Context context, View parentLayout, EditText mTargetEditText, 
			FragmentManager supportFragmentManager, FragmentActivity fragmentActivity, 
			View.OnClickListener switchKeyboardBtnListener, SoftKeyboardChangeListener softKeyboardChangeListener) {

		KinLog.i(TAG, "Enter EmojiViewHelper()");
		this.mParentLayout = parentLayout;
		this.mTargetEditText = mTargetEditText;
		this.mContext = context;
		this.mFragmentActivity = fragmentActivity;
		this.mSwitchKeyboardListener = switchKeyboardBtnListener;
		this.mSoftKeyboardChangeListener = softKeyboardChangeListener;
		// Runs last, after every field that setupKeyboard reads has been assigned.
		setupKeyboard();
	}

	private void setupKeyboard() {
		KinLog.i(TAG, "Enter setupKeyboard()");

		LayoutInflater inflater = (LayoutInflater) 
				mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		checkKeyboardHeight(mParentLayout);		

		//inflate the custom keyboard
		mTabHost = (TabHost) inflater.inflate(R.layout.emoticons_keyboard_layout, null, false);
		mTabHost.setup();
		mTabHost.setOnTabChangedListener(this);
		for (Tab tab : Tab.values()) {
			ImageView tabIndicator = new ImageView(mFragmentActivity);
			tabIndicator.setImageResource(tab.icon);
			tabIndicator.setScaleType(ImageView.ScaleType.CENTER);
			tabIndicator.setBackgroundResource(R.drawable.emoticons_tab_background);
			TabHost.TabSpec tabspec = mTabHost.newTabSpec(tab.name());
			tabspec.setContent(this);
			tabspec.setIndicator(tabIndicator);
			mTabHost.addTab(tabspec);
		}

		KinLog.i(TAG, "Calling setCurrentTab person");
		// Selecting by ordinal works because tabs were added in enum order, so the PERSONS tab
		// opens first.
		mTabHost.setCurrentTab(Tab.PERSONS.ordinal());

		DisplayMetrics displayMetrics = new DisplayMetrics();
		mFragmentActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		// Picks a density-specific default for the stored height (220, 350 or 447). A height saved
		// by changeKeyboardHeight under the same key replaces all three defaults. Densities not
		// listed keep the current static value.
		switch(displayMetrics.densityDpi) {

		case DisplayMetrics.DENSITY_LOW:
		case DisplayMetrics.DENSITY_MEDIUM:
			keyboardHeight = Engine.getInstance().getConfigurationService().
			getInt("GENERAL_EMOTICONS_KEYBOARD_HEIGHT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 220);
			KinLog.i(TAG, "DisplayMetrics.DENSITY_MEDIUM");
			break;

		case DisplayMetrics.DENSITY_HIGH:
			keyboardHeight = Engine.getInstance().getConfigurationService().
			getInt("GENERAL_EMOTICONS_KEYBOARD_HEIGHT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 350);
			KinLog.i(TAG, "DisplayMetrics.DENSITY_HIGH");
			break;

		case DisplayMetrics.DENSITY_XHIGH:
		case DisplayMetrics.DENSITY_XXHIGH:
			keyboardHeight = Engine.getInstance().getConfigurationService().
			getInt("GENERAL_EMOTICONS_KEYBOARD_HEIGHT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", 447);
			KinLog.i(TAG, "DisplayMetrics.DENSITY_XHIGH");
			break;
		}
		setContentView(mTabHost);
		setWidth(LayoutParams.MATCH_PARENT);
		KinLog.i(TAG, "Setting keyboard height : " + keyboardHeight);
		setHeight(keyboardHeight);
		// Not focusable, so the popup does not take input focus away from the window that holds
		// the EditText.
		setFocusable(false);

		mSwitchKeyboardButton = (ImageButton) mParentLayout.findViewById(R.id.switch_keyboard_button);
		keyboardBufferView = mParentLayout.findViewById(R.id.emoji_keyboard_buffer);

		//SET ALL LISTENERS
		//OPEN KEYBOARD
		ImageButton openKeyboard = (ImageButton) mTabHost.findViewById(R.id.open_keyboard);

		openKeyboard.setOnClickListener(mSwitchKeyboardListener);
		deleteKey = (ImageButton) mTabHost.findViewById(R.id.delete_key);
		deleteKey.setOnTouchListener(mOnTouchListener);

		// Runs on every dismissal, including the one triggered from checkKeyboardHeight. It
		// collapses the buffer view and restores the switch button icon.
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				KinLog.d(TAG, "OnDismissListener");
				keyboardBufferView.setVisibility(View.GONE);
				mSwitchKeyboardButton.setImageDrawable
				(mContext.getResources().getDrawable(R.drawable.switch_keyboard_emoticon_imageview));
			}
		});

		setTextWatcher();
	}

	private void checkKeyboardHeight(final View parentLayout) {
		KinLog.i(TAG, "Enter checkKeyboardHeight()");

		parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				parentLayout.getWindowVisibleDisplayFrame(r);
				int screenHeight = parentLayout.getRootView().getHeight();
				// Example: a root height of 1920 and a visible bottom of 1100 give 820, so the
				// soft keyboard counts as visible. When the bottom is also 1920, the result is 0.
				int heightDifference = screenHeight - r.bottom;

				if (heightDifference > MIN_KEYBOARD_HEIGHT_DIFF) {
					isSoftKeyboardVisible = true;
					mSoftKeyboardChangeListener.onSoftKeyboardChange(true);

				} else {
					isSoftKeyboardVisible = false;
					mSoftKeyboardChangeListener.onSoftKeyboardChange(false);
				}

				// A fall of more than 50 since the last pass, such as from 820 to 0, means the
				// soft keyboard just closed.
				if(previousHeightDiffrence - heightDifference > MIN_KEYBOARD_HEIGHT_DIFF) {
					dismiss(); //the soft keyboard was closed, so hide the emoji keyboard as well
				}

				// Only plausible heights that differ from the last pass are saved. This avoids a
				// config write and a relayout on every layout callback.
				if (heightDifference > MIN_KEYBOARD_HEIGHT &&
						heightDifference != previousHeightDiffrence) {
					changeKeyboardHeight(heightDifference);
				}

				// Stored after the comparisons so the next pass compares against this measurement.
				previousHeightDiffrence = heightDifference;
			}
		});
	}

	/**
	 * Handles the delete key. A press sends one backspace at once, then after 500 ms repeats it
	 * every 50 ms until the finger lifts or the touch is cancelled.
	 */
	private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
		private static final int DELAY = 500;

		private static final int REPEAT = 50;

		private Handler mHandler = new Handler();

		private boolean mPending = false;

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				dispatchBackspace();
				// mPending stops a second DOWN from starting another repeat chain alongside the
				// first.
				if (!mPending) {
					mPending = true;
					mHandler.postDelayed(mAction, DELAY);
					break;
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mPending) {
					// Removing the callbacks ends the chain, because the runnable only continues
					// by reposting itself.
					mHandler.removeCallbacks(mAction);
					mPending = false;
					break;
				}
				return true;
			default:
				break;
			}
			return false;
		}

		Runnable mAction = new Runnable() {
			@Override
			public void run() {
				dispatchBackspace();
				// Reposts itself, so backspaces continue until removeCallbacks runs on UP or
				// CANCEL.
				mHandler.postDelayed(this, REPEAT);
			}
		};

		private void dispatchBackspace() {
			// Action 0 is KeyEvent.ACTION_DOWN, so each call sends a single key-down for
			// KEYCODE_DEL to the current target.
			KeyEvent keyEvent =
					new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, 0);

			mTargetEditText.dispatchKeyEvent(keyEvent);
		}
	};

	public void updateTargetEditText(EditText editText) {
		// The watcher is detached from the old field before the swap; otherwise the old EditText
		// would keep it.
		mTargetEditText.removeTextChangedListener(mTextWatcher);
		mTargetEditText = editText;
		setTextWatcher();
	}

	public boolean isSoftKeyboardVisible() {
		return isSoftKeyboardVisible;
	}

	public void toggleEmojiKeyboard() {
		KinLog.d(TAG, "toggleEmojiKeyboard");
		toggleEmojiKeyboardHandler();
	}

	public boolean isEmojiKeyboardVisible() {
		return isShowing();
	}

	private void changeKeyboardHeight(int height) {
		KinLog.d(TAG, "changeKeyboardHeight: height: "+height);
		keyboardHeight = height;
		Engine.getInstance().getConfigurationService().
		putInt("GENERAL_EMOTICONS_KEYBOARD_HEIGHT.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", keyboardHeight,true);

		// LayoutParams must match the parent's class, so each supported parent type gets its own
		// params. Under any other parent, the buffer view and the popup keep their old height.
		if (keyboardBufferView.getParent() instanceof FrameLayout) {

			LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, keyboardHeight);
			keyboardBufferView.setLayoutParams(params);

			// A showing popup is resized at once. A hidden one picks up the new height in
			// toggleEmojiKeyboardHandler.
			if(isShowing()) {
				update(LayoutParams.MATCH_PARENT, keyboardHeight);
			}

		}

		else if (keyboardBufferView.getParent() instanceof RelativeLayout) {
			LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, keyboardHeight);
			keyboardBufferView.setLayoutParams(params);

			if(isShowing()) {
				update(LayoutParams.MATCH_PARENT, keyboardHeight);
			}

		}  else if (keyboardBufferView.getParent() instanceof LinearLayout) {
			LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, keyboardHeight);
			keyboardBufferView.setLayoutParams(params);

			if(isShowing()) {
				update(LayoutParams.MATCH_PARENT, keyboardHeight);
			}

		}


	}

	@Override
	// on click of a unicode, update recentlyUsedEmoticons
	public void keyClickedIndex(String unicode) {
		// The selection start can lie after the end when text is selected backwards, so min and
		// max put them in order. Example: start 5 and end 2 replace characters 2 to 4, and equal
		// values insert at the cursor.
		int cursorPosition = mTargetEditText.getSelectionStart();
		int selectionEnd = mTargetEditText.getSelectionEnd();
		mTargetEditText.getText().replace(Math.min(cursorPosition, selectionEnd),
				Math.max(cursorPosition, selectionEnd), unicode);
		// Recorded with the click time, which EmoticonsUtil also uses as the preference key.
		EmoticonsUtil.addRecentEmoticon(System.currentTimeMillis(),unicode);
	}

	private void setTextWatcher() {
		mTextWatcher = new  EmoticonsTextWatcher(mTargetEditText);
		mTargetEditText.addTextChangedListener(mTextWatcher);
	}			

	public boolean isAddingSpan() {
		return isAddingSpan;
	}

	private View setViewPager(KeyboardOptions selectedOption) {
		KinLog.i(TAG, "Enter setViewPager: selectedOption: "+selectedOption);
		FrameLayout view = (FrameLayout) mFragmentActivity.getLayoutInflater().inflate(R.layout.emoticons_keyboard_content, null);		
		ViewPager pager = (ViewPager) view.findViewById(R.id.emoticons_pager);
		ArrayList<String> emoList = new ArrayList<String>();
		// The items are only index strings from "0" to count minus 1. The adapter receives these
		// indices together with the selected option.
		for (short i = 0; i < getNumberOfEmoticons(selectedOption); i++) {
			emoList.add(String.valueOf(i));
		}
		EmoticonsPagerAdapter adapter = new EmoticonsPagerAdapter(mFragmentActivity.getApplicationContext(), 
				mFragmentActivity.getLayoutInflater(), this, selectedOption, emoList, mFragmentActivity);
		pager.setAdapter(adapter);

		TextView recentlyUsedFooter = (TextView) view.findViewById(R.id.recents_footer);
		EmoticonsIconPageIndicator mIndicator = (EmoticonsIconPageIndicator) view.findViewById(R.id.indicator);

		// The recents tab shows a footer instead of a page indicator.
		if(selectedOption != KeyboardOptions.RECENTS){
			recentlyUsedFooter.setVisibility(View.GONE);
			mIndicator.setViewPager(pager, 0);
			mIndicator.setVisibility(View.VISIBLE);
		}
		else{
			recentlyUsedFooter.setVisibility(View.VISIBLE);
			mIndicator.setVisibility(View.GONE);
		}
		KinLog.i(TAG, "Exit setViewPager: selectedOption: "+selectedOption);
		return view;
	}


	/**
	 * OPEN_KEYBOARD and DELETE_KEY have no case and return 0. RECENTS reads the live map size at
	 * call time, so the result changes as emoticons are clicked.
	 */
	public static int getNumberOfEmoticons(KeyboardOptions selectedOption) {
		int numberOfEmoticons = 0;
		switch(selectedOption) {
		case RECENTS:
			numberOfEmoticons = EmoticonsUtil.getRecentlyUsedEmoticons().size();
			break;

		case PERSONS:
			numberOfEmoticons = PERSONS_SIZE;
			break;

		case NATURE:
			numberOfEmoticons = NATURE_SIZE;
			break;

		case MISC:
			numberOfEmoticons = MISC_SIZE;
			break;

		case PLACES:
			numberOfEmoticons = PLACES_SIZE;
			break;

		case SYMBOLS:
			numberOfEmoticons = SYMBOLS_SIZE;
			break;
		}
		return numberOfEmoticons;
	}

	private void toggleEmojiKeyboardHandler() {
		KinLog.d(TAG, "Enter toggleEmojiKeyboardHandler");
		if (isShowing()) {
			KinLog.d(TAG, "toggleEmojiKeyboardHandler: hide keyboard");

			dismiss();

		} else {
			KinLog.d(TAG, "toggleEmojiKeyboardHandler: show keyboard keyboardHeight: "+keyboardHeight);

			// The height is set before showing so the latest measured or configured value is used.
			setHeight(keyboardHeight);
			showAtLocation(mParentLayout, Gravity.BOTTOM, 0, 0);
		}
	}

	public void hideEmojiKeyboardHandler() {

		KinLog.d(TAG, "hideEmojiKeyboardHandler");
		// Hides the buffer view directly, as well as through the dismiss listener.
		if (isShowing()) {
			dismiss();
			keyboardBufferView.setVisibility(View.GONE);
		}
	}
	
	public void hideEmojiKeyboard() {

		KinLog.d(TAG, "hideEmojiKeyboard");
		hideEmojiKeyboardHandler();
	}

	public int getKeyboardHeight() {
		return keyboardHeight;
	}

	/**
	 * Triggered when a tab is selected
	 */
	@Override
	public void onTabChanged(String tabId) {

		// Once the tab is changed, draw the image again to display the selected state
		for (Tab tab : Tab.values()) {
			// The tab widget's child index equals the enum ordinal because tabs were added in that
			// order.
			ImageView tabIndicator = 
					(ImageView) mTabHost.getTabWidget().getChildAt(tab.ordinal());

			KinLog.d(TAG, "tabIndicator: "+tabIndicator);

			if (tabIndicator != null) {

				if (tab.ordinal() == mTabHost.getCurrentTab()) {
					tabIndicator.setSelected(true);
					// Recents change after each click, but tab views are only created once. The
					// recents pager therefore gets a new adapter each time its tab is selected.
					if (tab.ordinal() == Tab.RECENT.ordinal()) {
						ViewPager pager = 
								(ViewPager) mTabHost.getTabContentView().
								findViewById(R.id.emoticons_pager);

						KinLog.d(TAG, "pager: "+pager);
						KeyboardOptions selectedOption = KeyboardOptions.RECENTS;
						ArrayList<String> imageArrayList = new ArrayList<String>();
						for (short i = 0; i < getNumberOfEmoticons(selectedOption); i++) {
							imageArrayList.add(String.valueOf(i));
						}
						EmoticonsPagerAdapter adapter = 
								new EmoticonsPagerAdapter(mFragmentActivity.getApplicationContext(), 
										mFragmentActivity.getLayoutInflater(), this, 
										selectedOption, imageArrayList, mFragmentActivity);
						pager.setAdapter(adapter);
					}
				} else {
					tabIndicator.setSelected(false);
				}
			}
		}
	}

	@Override
	public View createTabContent(String tag) {

		KinLog.d(TAG, "createTabContent: tag: "+tag);
		View view = null;

		// OBJECTS maps to MISC and TRANSPORT maps to PLACES. An unmatched tag returns null.
		if (Tab.RECENT.name().equals(tag)) {
			view = setViewPager(KeyboardOptions.RECENTS);
		} 
		else if(Tab.NATURE.name().equals(tag)) {
			view = setViewPager(KeyboardOptions.NATURE);
		} 
		else if(Tab.PERSONS.name().equals(tag)) {
			view = setViewPager(KeyboardOptions.PERSONS);
		} 
		else if(Tab.OBJECTS.name().equals(tag)) {
			view = setViewPager(KeyboardOptions.MISC);
		} 
		else if(Tab.SYMBOLS.name().equals(tag)) {
			view = setViewPager(KeyboardOptions.SYMBOLS);
		}
		else if(Tab.TRANSPORT.name().equals(tag)) {
			view = setViewPager(KeyboardOptions.PLACES);
		}
		return view;
	}
}
