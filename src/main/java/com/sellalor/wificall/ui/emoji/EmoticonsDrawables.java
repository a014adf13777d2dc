package com.sellalor.wificall.ui.emoji;

import com.sellalor.wificall.ui.emoji.util.EmojiKeyboardDrawableTable;

/**
 * The keyboard's emoji drawables by absolute position: the categories of
 * EmojiKeyboardDrawableTable one after another, so sIconIds[i] draws EmoticonsUnicodes.unicodes[i].
 */
public class EmoticonsDrawables {

    static final int[] sIconIds = flatten(EmojiKeyboardDrawableTable.DRAWABLES);

    private EmoticonsDrawables() {
    }

    private static int[] flatten(final int[][] rows) {
        int size = 0;
        for (int[] row : rows) {
            size += row.length;
        }
        final int[] all = new int[size];
        int position = 0;
        for (int[] row : rows) {
            System.arraycopy(row, 0, all, position, row.length);
            position += row.length;
        }
        return all;
    }
}
