package com.sellalor.wificall.ui.emoji;

import android.text.SpannableStringBuilder;

import java.lang.reflect.Field;

/**
 * SpannableStringBuilder whose internal span arrays can be replaced through reflection.
 */
public class EmojiSpannableStringBuilder extends SpannableStringBuilder{

	public EmojiSpannableStringBuilder(){	}
	
	public EmojiSpannableStringBuilder(CharSequence text) {
		super(text);
	}	
	
	/**
	 * Constructor for the EmojiSpannableStringBuilder
	 * @param text a CharSequence to turn into a 
	 * EmojiSpannableStringBuilder
	 * @param start where to start in the CharSequence
	 * @param end where to end in the Charsequence
	 */
	public EmojiSpannableStringBuilder(CharSequence text, int start, int end) {
		super (text, start, end);
	}			
	
	/**
	 * This method uses reflection to resize the span array to a new size.
	 * @param newsize the new size to make the span array
	 * @throws IllegalArgumentException
	 * @throws IllegalAccessException
	 * @throws NoSuchFieldException
	 */
	public void resizeSpanArrays(int newsize) throws IllegalArgumentException, 
		IllegalAccessException, NoSuchFieldException {
		// Relies on the private SpannableStringBuilder fields mSpanCount, mSpans, mSpanStarts,
		// mSpanEnds and mSpanFlags. If any is absent, getDeclaredField throws
		// NoSuchFieldException.
		@SuppressWarnings("rawtypes")
		Class c;		
		c = SpannableStringBuilder.class;
		
		/**
		 * Java reflection.  Grab the data (actual array object) from each of 
		 * the variables in the class above.  At the end, you should be able 
		 * to use the arrays as-is.
		 */
		Field fmSpanCount_int = c.getDeclaredField("mSpanCount");
		fmSpanCount_int.setAccessible(true);		
		// Only the first spanCount entries are copied, so newsize must be at least spanCount or
		// arraycopy throws IndexOutOfBoundsException. Slots beyond spanCount stay null or zero.
		int spanCount = (Integer) fmSpanCount_int.get(this);
		
		Field fmSpans_ObjectAR = c.getDeclaredField("mSpans");
		fmSpans_ObjectAR.setAccessible(true);
		
		Field fmSpanStarts_intAR = c.getDeclaredField("mSpanStarts");
		fmSpanStarts_intAR.setAccessible(true);
		
		Field fmSpanEnds_intAR = c.getDeclaredField("mSpanEnds");
		fmSpanEnds_intAR.setAccessible(true);

		Field fmSpanFlags_intAR = c.getDeclaredField("mSpanFlags");
		fmSpanFlags_intAR.setAccessible(true);
		
		/**
		 * Now, make new arrays the desired size.
		 */		
		Object[] newspans = new Object[newsize];
		int[] newspanstarts = new int[newsize];
		int[] newspanends = new int[newsize];
		int[] newspanflags = new int[newsize];		
		
		/**
		 * Copy the existing information from each of the arrays to the new 
		 * arrays (guided by "spanCount")
		 */
		System.arraycopy(
				(Object[])fmSpans_ObjectAR.get(this), 0, newspans, 0, spanCount);		
		System.arraycopy(
						(int[])fmSpanStarts_intAR.get(this), 0, newspanstarts, 0, spanCount);		
		System.arraycopy(
				(int[])fmSpanEnds_intAR.get(this), 0, newspanends, 0, spanCount);		
		System.arraycopy(
				(int[])fmSpanFlags_intAR.get(this), 0, newspanflags, 0, spanCount);		
		
		/**
		 * Set the class variables to reference our new arrays
		 */
		fmSpans_ObjectAR.set(this, newspans);				
		// All four arrays end up the same length with spans at matching indexes; mSpanCount is
		// left unchanged.
		fmSpanStarts_intAR.set(this, newspanstarts);				
		fmSpanEnds_intAR.set(this, newspanends);		
		fmSpanFlags_intAR.set(this, newspanflags);		
	}		
}
