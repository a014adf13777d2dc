package com.sellalor.wificall.ui.emoji;

/**
 * Provides the resource id of the icon to display at the requested position.
 */
public interface EmoticonsIconPagerAdapter {

    /**
     * Retrieve the icon to display for the specified <code>position</code>.
     *
     * @param position
     *            The requested position to display the icon for.
     * @return The resource id of the icon to display at the requested
     *         <code>position</code>.
     */
    int getIconResId(int position);

    /**
     * Returns the desired indicator count.
     *
     * @return The desired indicator count.
     */
    int getCount();
}
