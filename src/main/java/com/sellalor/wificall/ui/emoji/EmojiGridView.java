/*
 * Grid that spreads its emoji rows to fill the height it is given. The constructor reads image
 * height, padding and column count from styled attributes and derives the row count once; each
 * measure pass turns the leftover height into vertical spacing and top padding before normal grid
 * measurement.
 */
package com.sellalor.wificall.ui.emoji;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.GridView;

import com.sellalor.wificall.R;

public class EmojiGridView extends GridView {
    private final int mEmojiImageHeight;
    private final int mEmojiImagePadding;
    private final int mNumRows;

    public EmojiGridView(Context context) {
        this(context, null);
    }

    public EmojiGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmojiGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray attributesArray = context.obtainStyledAttributes(attrs,
                R.styleable.EmojiGridView, defStyle, R.style.EmojiGridViewDefaultStyle);

        mEmojiImageHeight = attributesArray.getDimensionPixelSize(1, 0);
        mEmojiImagePadding = attributesArray.getDimensionPixelSize(2, 0);

        int requestedColums = attributesArray.getInteger(0, -1);
        attributesArray.recycle();

        // Rounds up so a partial last row counts: for example, 20 emoji per page over 7 columns
        // gives ceil(2.86) = 3 rows.
        mNumRows = (int) Math.ceil(
                context.getResources().getInteger(R.integer.number_of_emoji_per_page) / (double) requestedColums);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int whiteSpace = heightSize - mNumRows * mEmojiImageHeight;
        // A quarter of the spare height, minus the padding on both sides of one image, goes
        // between rows and above the first row; e.g. 400 px height, 3 rows of 80 px and 5 px
        // padding gives 160 / 4 - 10 = 30 px.
        int verticalSpace = whiteSpace / 4 - mEmojiImagePadding * 2;

        setVerticalSpacing(verticalSpace);
        setPadding(getPaddingLeft(), verticalSpace, getPaddingRight(), 0);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
