/*
 * A TextView that, after each measure, checks whether its laid-out text is wider than one line
 * and, if so, replaces it with a shortened copy ending in "...". onMeasure asks
 * getMaxDesiredWidthOfTextView for the usable width, which is found by trimming a fixed test
 * string until it fits on one line and then caching the result in mMaxWidth. getEllipsizedText
 * cuts characters from the end until the text fits next to the dots. onSizeChanged clears the
 * cache when the width changes, so the next measure computes it again.
 */
package com.sellalor.wificall.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.widget.TextView;

import com.selnevan.ello.activation.dto.KinLog;

/**
 * Custom {@link TextView} which automatically ellipsizes long strings
 * beyond the view bounds.
 */
public class TextViewEllipsized extends TextView {
	
	private static final String TAG = "SmartChat::TextViewEllipsized";
	
    /**
     * When non-null, getText returns this instead of the text currently shown, which may have been
     * shortened.
     */
    private CharSequence originalText;

    /**
     * Choose ellipsis location
     */
    public enum EllipsizeRange {
        ELLIPSIS_AT_START,
        ELLIPSIS_AT_END
    }

    public  TextViewEllipsized(Context context){
        this(context, null, 0);
    }
    public TextViewEllipsized(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public TextViewEllipsized(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns the original text if one is kept, otherwise the text
     * currently set on the view.
     */
    @Override
    public CharSequence getText() {
        return originalText == null ? super.getText() : originalText;
    }

    @SuppressLint("DrawAllocation")
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The layout must exist before its text and paint can be read, so the superclass measure
        // runs first.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        KinLog.i(TAG, "Enter onMeasure");
        Layout layout = getLayout();
        CharSequence text = layout.getText();
        // Only Spanned layout text is checked; plain strings pass through unchanged.
        if(text instanceof Spanned) {
        	KinLog.i(TAG, "text instanceof Spanned " + text);
            SpannableStringBuilder b = new SpannableStringBuilder();
            b.clear();
            b.append(text);
            float consumedWidth = Layout.getDesiredWidth(b, layout.getPaint()); /// get real needed width
            int  maxWidthOfTextView = getMaxDesiredWidthOfTextView();
            KinLog.i(TAG, "consumedWidth : " + consumedWidth + " maxWidthOfTextView : " + maxWidthOfTextView);
            // The value must be above 100 so that a width that is not yet known (0) or very small
            // never triggers trimming. Calling setText here triggers another layout pass, which
            // measures the shortened text again.
            if(maxWidthOfTextView > 100 && consumedWidth > maxWidthOfTextView) {
            	setText(getEllipsizedText());
            }
        }
    }
    
    /**
     * Trims the current text until it fits together with a trailing "...".
     *
     * @return the shortened text ending in "..."
     */
    private CharSequence getEllipsizedText() {
    	 KinLog.i(TAG, "getEllipsizedText");
    	Layout layout = getLayout();
    	CharSequence text = layout.getText();
        SpannableStringBuilder b = new SpannableStringBuilder();
        b.clear();
        b.append(text);
        
        String str1 = "...";
        SpannableStringBuilder dotBuilder = new SpannableStringBuilder();
        dotBuilder.clear();
        dotBuilder.append(str1);
        // The dots are measured with the same paint as the text, so the space reserved for them
        // matches how they will be drawn.
        int ellipsesLen = (int) Layout.getDesiredWidth(dotBuilder, layout.getPaint()); 
        KinLog.i(TAG, "ellipsesLen : " + ellipsesLen); 
        // The width returned already has one ellipsis width taken off, and this subtracts another.
        // For example, a cached 340 and dots of 15 give a limit of 325.
        int  maxWidthOfTextView = getMaxDesiredWidthOfTextView() - ellipsesLen;
        float consumedWidth = Layout.getDesiredWidth(b, layout.getPaint()); 
        KinLog.i(TAG, "consumedWidth : " + consumedWidth + " maxWidthOfTextView : " + maxWidthOfTextView);
        if(consumedWidth > maxWidthOfTextView) {
            // Each pass removes the last character and measures again. For example, text 400 wide
            // with a limit of 325 loses characters until its width is 325 or less, and then "..."
            // is appended.
            while (consumedWidth > maxWidthOfTextView) {
            	b.delete(b.length() - 1, b.length());
            	consumedWidth = Layout.getDesiredWidth(b, layout.getPaint()); 
                KinLog.i(TAG, "consumedWidth : " + consumedWidth); 
                maxWidthOfTextView = getMaxDesiredWidthOfTextView() - ellipsesLen;
            } 
        }
        b.append("...");
        return b;
    }

    /**
     * Each instance keeps its own value. The first value above 100 stays cached until the view's
     * width changes, and smaller values are worked out again on each call.
     */
    private int mMaxWidth = 0;

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The width cache depends only on the horizontal size, so a change in height alone keeps
        // it.
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw) {
            mMaxWidth = 0;
        }
    }

    private int getMaxDesiredWidthOfTextView() {
    	KinLog.d(TAG, "getMaxDesiredWidthOfTextView : mMaxWidth : " + mMaxWidth);
    	// A cached value above 100 is returned without any layout work.
    	if (mMaxWidth > 100) {
    		return mMaxWidth;
    	}
    	Layout layout = getLayout();
    	if (layout !=null) {
    		final int padding = getPaddingLeft() + getPaddingRight();
    		int actualWidth = getWidth() - padding;
    		KinLog.d(TAG, "actualWidth : " + actualWidth);
    		// Before the view has been laid out, its width minus padding is 0 or less. The old
    		// value (0 at first) is then returned, and onMeasure's check for values above 100
    		// skips trimming.
    		if(actualWidth <= 0){
    			return mMaxWidth; ///don't calc. desired width --> optimizing!
    			}
    		/// shorten a test string until it fits on one line
    		String OneLineTest = "This is a test string " +
    				"to detect the length of a text view inside CLV and Search display"; 
    		SpannableStringBuilder b = new SpannableStringBuilder();
    		b.append(OneLineTest);
    		// StaticLayout wraps the test string at the view's inner width with the view's paint.
    		// The loop removes one character at a time until everything fits on one line, so the
    		// width of the remaining prefix is at most the inner width.
    		StaticLayout staticLayout = new StaticLayout(OneLineTest, layout.getPaint(), 
    				actualWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, true);

    		KinLog.d(TAG, "LayoutWidth before : " + (int)Layout.getDesiredWidth(b, layout.getPaint()));
    		while(staticLayout.getLineCount() > 1){
    			b.delete(b.length()-1, b.length());
    			staticLayout = new StaticLayout(b, layout.getPaint(), 
    					actualWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, true);
    		} 
    		KinLog.d(TAG, "LayoutWidth after : " + (int)Layout.getDesiredWidth(b, layout.getPaint()));
    		// For example, an inner width of 380 might leave a prefix 372 wide; with dots 15 wide,
    		// 357 is stored.
    		mMaxWidth = (int)Layout.getDesiredWidth(b, layout.getPaint());
    		String str1 = "...";
    		SpannableStringBuilder dotBuilder = new SpannableStringBuilder();
    		dotBuilder.clear();
    		dotBuilder.append(str1);
    		int ellipsesLen = (int) Layout.getDesiredWidth(dotBuilder, layout.getPaint()); 
    		KinLog.i(TAG, "ellipsesLen : " + ellipsesLen); 
    		mMaxWidth = mMaxWidth - ellipsesLen;
    	}
    	KinLog.d(TAG, "getMaxDesiredWidthOfTextView mMaxWidth : " + mMaxWidth);
    	return mMaxWidth;
    }
}
