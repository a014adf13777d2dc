package com.sellalor.wificall.ui.emoji;

/**
 * Abstract lookup from page positions to Emoji drawable resource IDs; subclasses define the range
 * check and both lookups.
 */
public abstract class EmojiTable {
    /**
     * Check if the given <code>pos</code> is in the range of the look up
     * table.
     *
     * @param pos
     * @return true, if <code>pos</code> is in range, false otherwise.
     */
    public abstract boolean isInRange(int pos);

    /**
     * Get the Emoji drawable resource ID for the given <code>pos</code> in
     * the current page.
     *
     * @param pos
     * @return the resource ID of the Emoji drawable
     */
    public abstract int getEmojiResourceId(int pos);

    /**
     * Get the Emoji drawable resource ID for the given <code>pos</code> in
     * the given <code>page</code>.
     *
     * @param page
     * @param pos
     *            position in the page
     * @return the resource ID of the Emoji drawable
     */
    public abstract int getEmojiResourceId(int page, int pos);
}
