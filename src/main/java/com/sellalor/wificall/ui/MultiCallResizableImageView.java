package com.sellalor.wificall.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.selnevan.ello.activation.dto.KinLog;

/**
 * ImageView that scales its height to keep the drawable's aspect ratio at the
 * measured width.
 * 
 */
public class MultiCallResizableImageView extends ImageView {
	
	private static final String TAG = "SmartChat::MultiCallResizableImageView";
	
	/**
	 * Constructor
	 * 
	 * @param context
	 *          The context for constructing the MultiCallResizableImageView.
	 */
	public MultiCallResizableImageView(Context context) {
		super(context);
	}
	
	/**
	 * Constructor
	 * 
	 * @param context
	 *          The context for constructing the MultiCallResizableImageView.
	 * @param atts
	 *          The attributes for the MultiCallResizableImageView.
	 */
	public MultiCallResizableImageView(Context context, AttributeSet atts) {
		super(context, atts);
	}
	
	/**
	 * Constructor
	 * 
	 * @param context
	 *          The context for constructing the MultiCallResizableImageView.
	 * @param atts
	 *          The attributes for the MultiCallResizableImageView.
	 * @param defStyle
	 *          The default style of the MultiCallResizableImageView.
	 */
	public MultiCallResizableImageView(Context context, AttributeSet atts, int defStyle) {
		super(context, atts, defStyle);
	}
	
	/**
	 * Sizes the view to the given width, keeping the drawable's aspect ratio.
	 * 
	 * @param widthMeasureSpec
	 *          Defines the values in the width axis.
	 * @param heightMeasureSpec
	 *          Defines the values in the height axis.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		KinLog.i(MultiCallResizableImageView.TAG, "onMeasure : widthMeasureSpec : " + widthMeasureSpec
				+ " heightMeasureSpec : " + heightMeasureSpec);
		Drawable drawable = getDrawable();
		
		if (drawable != null) {
			KinLog.i(MultiCallResizableImageView.TAG, "drawable != null");
			// The width is the spec's size whatever its mode, and the height spec is ignored.
			int width = View.MeasureSpec.getSize(widthMeasureSpec);
			int diw = drawable.getIntrinsicWidth();
			
			KinLog.i(MultiCallResizableImageView.TAG, "width : " + width + " diw : " + diw);
			
			// Drawables without an intrinsic width, which report zero or a negative value, fall
			// back to the default ImageView measuring. This also avoids dividing by zero.
			if (diw > 0) {
				// Integer division truncates the result. For example, a width of 300 with a
				// 200x100 drawable gives 300 * 100 / 200 = 150.
				int height = width * drawable.getIntrinsicHeight() / diw;
				KinLog.i(MultiCallResizableImageView.TAG, "height : " + height);
				setMeasuredDimension(width, height);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			KinLog.i(MultiCallResizableImageView.TAG, "drawable == null");
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
