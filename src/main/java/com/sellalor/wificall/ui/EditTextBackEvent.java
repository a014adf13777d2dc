package com.sellalor.wificall.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that reports the back key (IME hide) and selection changes to its listeners.
 */
public class EditTextBackEvent extends EditText {

	private EditTextImeBackListener mOnImeBack;

	private EditTextSelectionChangeListener mOnSelectionChange;

	public EditTextBackEvent(Context context) {
		super(context);
	}

	public EditTextBackEvent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditTextBackEvent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnEditTextImeBackListener(EditTextImeBackListener listener) {
		mOnImeBack = listener;
	}

	public void setOnTextSelectionChangeListener(EditTextSelectionChangeListener listener) {
		mOnSelectionChange = listener;
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			if (mOnImeBack != null) {
				mOnImeBack.onImeBack(this, getText().toString());
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
		// Called from the TextView constructor too, before the listener field is set.
		if (mOnSelectionChange != null) {
			mOnSelectionChange.onTextSelectionChange(selStart, selEnd);
		}
	}
}
