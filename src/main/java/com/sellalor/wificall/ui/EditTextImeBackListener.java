package com.sellalor.wificall.ui;

import android.widget.EditText;

/**
 * This interface must be implemented by objects that want to modify what happens
 * when back is pressed in an EditText.
 */
public interface EditTextImeBackListener {  
	
	/*
	 * This method is invoked when back is pressed on the EditText this object is registered with.
	 * 
	 * @param EditText Current EditText
	 * @param String Current EditText text
	 */
	public abstract void onImeBack(EditText editText, String text);
}
