package com.sellalor.wificall.ui.emoji;

import com.sellalor.wificall.ui.emoji.util.EmojiKeyboardCharacterTable;

/**
 * The keyboard's emoji texts by absolute position: the categories of EmojiKeyboardCharacterTable
 * one after another, so unicodes[i] is drawn by EmoticonsDrawables.sIconIds[i].
 */
public class EmoticonsUnicodes {

    static final String[] unicodes = flatten(EmojiKeyboardCharacterTable.UNICODE);

    private EmoticonsUnicodes() {
    }

    private static String[] flatten(final String[][] rows) {
        int size = 0;
        for (String[] row : rows) {
            size += row.length;
        }
        final String[] all = new String[size];
        int position = 0;
        for (String[] row : rows) {
            System.arraycopy(row, 0, all, position, row.length);
            position += row.length;
        }
        return all;
    }
}
