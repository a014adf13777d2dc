package com.sellalor.wificall.ui.adhoc.custom.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import com.sellalor.wificall.ui.adhoc.data.AdHocContact;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Recipient field that shows each recipient as a bubble (the view from getViewForObject) and
 * keeps the text being typed after the last bubble. The typed text becomes a bubble on a
 * separator (',' ';' or Enter), on performCompletion and when the field loses focus.
 * Each bubble stands on the text ", ", so the field's text holds only separators besides the
 * typed text.
 */
public abstract class BubbleEditText extends EditText {

	private static final String TAG = "SmartChat:BubbleEditText";

	private static final String BUBBLE_TEXT = ", ";

	/**
	 * Callbacks of the recipient field.
	 */
	public interface TokenListener {
		void onTokenAdded(Object token);

		void onTokenRemoved(Object token);

		/** The user tapped a bubble or deleted back into it; the listener decides on removeObject. */
		void onTokenToBeRemoved(Object token);

		/** Called with the new count after each add and removal. */
		void onMaximumRecipientLimitReached(int recipientCount);

		/** Typed or searched recipient that is already a bubble; it is not added again. */
		void handleDuplicateRecipient(Object token);

		/** false when the typed text is no valid recipient, true once the pending text is resolved. */
		void handleInvalidRecipient(boolean isValidRecipient);
	}

	private TokenListener mListener;

	private AdHocContact mSearchedContact;

	private boolean mInternalChange = false;

	public BubbleEditText(Context context) {
		super(context);
		init();
	}

	public BubbleEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BubbleEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/** The view drawn as the bubble of this object. */
	protected abstract View getViewForObject(Object object);

	/** The object for typed text, or null when the text is no valid recipient. */
	protected abstract Object defaultObject(String completionText);

	private void init() {
		addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				if (mInternalChange) {
					return;
				}
				int separator;
				while ((separator = findSeparator(s)) >= 0) {
					completeText(separator, separator + 1);
				}
			}
		});
	}

	public void setTokenListener(TokenListener listener) {
		mListener = listener;
	}

	/** Contact that the next performCompletion adds instead of the one made from the typed text. */
	public void setSearchedContact(AdHocContact contact) {
		mSearchedContact = contact;
	}

	/** Turns the typed text (or the searched contact) into a bubble. */
	public void performCompletion() {
		Editable text = getText();
		completeText(text.length(), text.length());
	}

	/** The recipients, in the order of their bubbles. */
	public List<Object> getObjects() {
		ArrayList<Object> objects = new ArrayList<Object>();
		for (BubbleSpan span : getBubbleSpans()) {
			objects.add(span.token);
		}
		return objects;
	}

	public int getRecipientsCount() {
		return getBubbleSpans().length;
	}

	/** Adds a bubble after the last one; a duplicate, null or one over the limit is skipped. */
	public void addObject(Object object) {
		if (object == null || getObjects().contains(object) || getRecipientsCount() >= getMaxRecipients()) {
			KinLog.d(TAG, "addObject: not added " + object);
			return;
		}
		int end = getBubblesEnd();
		insertBubble(object, end, end);
	}

	public void removeObject(Object object) {
		Editable text = getText();
		for (BubbleSpan span : getBubbleSpans()) {
			if (span.token.equals(object)) {
				int start = text.getSpanStart(span);
				int end = text.getSpanEnd(span);
				text.removeSpan(span);
				deleteText(start, end);
				if (mListener != null) {
					mListener.onTokenRemoved(span.token);
					mListener.onMaximumRecipientLimitReached(getRecipientsCount());
				}
				return;
			}
		}
	}

	private void completeText(int end, int removeEnd) {
		Editable text = getText();
		int start = Math.min(getBubblesEnd(), end);
		String typed = text.subSequence(start, end).toString().trim();
		Object object = mSearchedContact;
		if (object == null && !typed.isEmpty()) {
			object = defaultObject(typed);
		}
		KinLog.d(TAG, "completeText: typed >" + typed + "< object: " + object);
		if (object == null) {
			deleteText(end, removeEnd);
			if (mListener != null) {
				mListener.handleInvalidRecipient(typed.isEmpty());
			}
			return;
		}
		if (getObjects().contains(object)) {
			deleteText(start, removeEnd);
			if (mListener != null) {
				mListener.handleDuplicateRecipient(object);
			}
		} else if (getRecipientsCount() >= getMaxRecipients()) {
			deleteText(start, removeEnd);
			if (mListener != null) {
				mListener.onMaximumRecipientLimitReached(getRecipientsCount());
			}
		} else {
			insertBubble(object, start, removeEnd);
		}
		if (mListener != null) {
			mListener.handleInvalidRecipient(true);
		}
	}

	private void deleteText(int start, int end) {
		if (start < end) {
			mInternalChange = true;
			getText().delete(start, end);
			mInternalChange = false;
		}
	}

	/** Replaces [start, end) with a bubble for the object. */
	private void insertBubble(Object object, int start, int end) {
		Editable text = getText();
		mInternalChange = true;
		text.replace(start, end, BUBBLE_TEXT);
		text.setSpan(new BubbleSpan(object), start, start + BUBBLE_TEXT.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		mInternalChange = false;
		setSelection(text.length());
		if (mListener != null) {
			mListener.onTokenAdded(object);
			mListener.onMaximumRecipientLimitReached(getRecipientsCount());
		}
	}

	private int getMaxRecipients() {
		return NgnEngine.getInstance().getConfigurationService().getInt(
				NgnConfigurationEntry.ACTIVATION_MAX_GROUP_RECIPIENTS,
				NgnConfigurationEntry.DEFAULT_ACTIVATION_MAX_GROUP_RECIPIENTS);
	}

	private BubbleSpan[] getBubbleSpans() {
		final Editable text = getEditableText();
		if (text == null) {
			return new BubbleSpan[0];
		}
		BubbleSpan[] spans = text.getSpans(0, text.length(), BubbleSpan.class);
		Arrays.sort(spans, new Comparator<BubbleSpan>() {
			public int compare(BubbleSpan a, BubbleSpan b) {
				return text.getSpanStart(a) - text.getSpanStart(b);
			}
		});
		return spans;
	}

	/** End of the last bubble, where the typed text starts. */
	private int getBubblesEnd() {
		BubbleSpan[] spans = getBubbleSpans();
		return spans.length == 0 ? 0 : getEditableText().getSpanEnd(spans[spans.length - 1]);
	}

	private int findSeparator(Editable s) {
		for (int i = getBubblesEnd(); i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == ',' || c == ';' || c == '\n') {
				return i;
			}
		}
		return -1;
	}

	/** True when the cursor stands right after the last bubble with nothing typed. */
	private boolean offerLastBubbleForRemoval() {
		BubbleSpan[] spans = getBubbleSpans();
		int bubblesEnd = getBubblesEnd();
		int cursor = getSelectionStart();
		if (spans.length == 0 || cursor != getSelectionEnd() || cursor < bubblesEnd
				|| getText().subSequence(bubblesEnd, cursor).toString().trim().length() > 0) {
			return false;
		}
		if (mListener != null) {
			mListener.onTokenToBeRemoved(spans[spans.length - 1].token);
		} else {
			removeObject(spans[spans.length - 1].token);
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			performCompletion();
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_DEL && offerLastBubbleForRemoval()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection connection = super.onCreateInputConnection(outAttrs);
		if (connection == null) {
			return null;
		}
		return new InputConnectionWrapper(connection, true) {
			@Override
			public boolean deleteSurroundingText(int beforeLength, int afterLength) {
				if (beforeLength > 0 && offerLastBubbleForRemoval()) {
					return true;
				}
				return super.deleteSurroundingText(beforeLength, afterLength);
			}
		};
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = super.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_UP && mListener != null) {
			BubbleSpan span = getBubbleAt(event.getX(), event.getY());
			if (span != null) {
				mListener.onTokenToBeRemoved(span.token);
			}
		}
		return handled;
	}

	private BubbleSpan getBubbleAt(float x, float y) {
		Layout layout = getLayout();
		if (layout == null) {
			return null;
		}
		x = x - getTotalPaddingLeft() + getScrollX();
		int line = layout.getLineForVertical((int) (y - getTotalPaddingTop() + getScrollY()));
		Editable text = getText();
		for (BubbleSpan span : getBubbleSpans()) {
			int start = text.getSpanStart(span);
			float left = layout.getPrimaryHorizontal(start);
			if (layout.getLineForOffset(start) == line && x >= left && x < left + span.view.getMeasuredWidth()) {
				return span;
			}
		}
		return null;
	}

	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
		// Keeps the cursor after the bubbles, where the typed text is.
		int bubblesEnd = getBubblesEnd();
		if (selStart < bubblesEnd || selEnd < bubblesEnd) {
			setSelection(Math.max(selStart, bubblesEnd), Math.max(selEnd, bubblesEnd));
		}
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (!focused) {
			performCompletion();
		}
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Bundle state = new Bundle();
		state.putParcelable("superState", super.onSaveInstanceState());
		state.putSerializable("objects", new ArrayList<Object>(getObjects()));
		return state;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		Bundle bundle = (Bundle) state;
		mInternalChange = true;
		super.onRestoreInstanceState(bundle.getParcelable("superState"));
		mInternalChange = false;
		@SuppressWarnings("unchecked")
		ArrayList<Object> objects = (ArrayList<Object>) bundle.getSerializable("objects");
		// The restored text still holds the bubbles' text, without their spans.
		deleteText(0, Math.min(objects.size() * BUBBLE_TEXT.length(), getText().length()));
		for (Object object : objects) {
			addObject(object);
		}
	}

	/** Draws the token's view in place of its text. */
	private class BubbleSpan extends ReplacementSpan {
		final Object token;
		final View view;

		BubbleSpan(Object token) {
			this.token = token;
			this.view = getViewForObject(token);
		}

		private void measureView() {
			int maxWidth = getWidth() - getTotalPaddingLeft() - getTotalPaddingRight();
			int widthSpec = maxWidth > 0 ? MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			view.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		}

		@Override
		public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
			measureView();
			if (fm != null) {
				int extra = view.getMeasuredHeight() - (fm.descent - fm.ascent);
				if (extra > 0) {
					fm.ascent -= extra / 2;
					fm.top -= extra / 2;
					fm.descent += extra - extra / 2;
					fm.bottom += extra - extra / 2;
				}
			}
			return view.getMeasuredWidth();
		}

		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
				int bottom, Paint paint) {
			canvas.save();
			canvas.translate(x, top + (bottom - top - view.getMeasuredHeight()) / 2);
			view.draw(canvas);
			canvas.restore();
		}
	}
}
