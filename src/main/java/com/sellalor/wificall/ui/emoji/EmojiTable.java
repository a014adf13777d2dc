package com.sellalor.wificall.ui.emoji;

/**
 * Abstract lookup from page positions to Emoji drawable resource IDs; subclasses define the range
 * check and both lookups.
 */
public abstract class EmojiTable {
    /**
     * Check if the given <code>codePoint</code> is in the range of the look up
     * table.
     *
     * @param codePoint
     * @return true, if <code>codePoint</code> is in range, false otherwise.
     */
    public abstract boolean isInRange(int codePoint);

    /**
     * Get the Emoji drawable resource ID for the given <code>codePoint</code>.
     *
     * @param codePoint
     * @return the resource ID of the Emoji drawable
     */
    public abstract int getEmojiResourceId(int codePoint);

    /**
     * Get the Emoji drawable resource ID for the given <code>codePoint1</code>
     * followed by <code>codePoint2</code>.
     *
     * @param codePoint1
     * @param codePoint2
     * @return the resource ID of the Emoji drawable
     */
    public abstract int getEmojiResourceId(int codePoint1, int codePoint2);
}
