/*
 * Finds emoji in chat text and turns them into inline images, and maps emoji keyboard positions to
 * emoji strings and drawable ids. Each scan walks the text by char index and, at each index, tries
 * a two-code-point lookup, then a one-code-point lookup, then a lookup that pairs the code points
 * at i and i + 2. Lookups go through the shared sEmojiTables in a fixed order. If a code point in
 * the isKddiUniuqe ranges appears, the first pass stops and the whole range is scanned again with
 * KddiEmojiTable alone. Static state is shared across calls: the singleton, the cached fudge size
 * in pixels and the resizeImage timing counter.
 */
package com.sellalor.wificall.ui.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.style.ImageSpan;

import com.sellalor.wificall.ui.SmartChatApplication;
import com.sellalor.wificall.ui.emoji.EmoticonsViewHelper.KeyboardOptions;
import com.sellalor.wificall.ui.emoji.util.DocomoEmojiTable;
import com.sellalor.wificall.ui.emoji.util.EmojiKeyboardCharacterTable;
import com.sellalor.wificall.ui.emoji.util.EmojiKeyboardDrawableTable;
import com.sellalor.wificall.ui.emoji.util.GoogleEmojiTable;
import com.sellalor.wificall.ui.emoji.util.KddiEmojiTable;
import com.sellalor.wificall.ui.emoji.util.SoftbankEmojiTable;
import com.sellalor.wificall.ui.emoji.util.UnicodeEmojiTable;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ui.util.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Utility class for adding smiley spans to an editable text
 */
public class EmoticonsParser {

    private static final String TAG = "SmartChat:EmoticonsParser";

    public static final int MAX_SMILEY_CACHE_SIZE = 126;

    /**
     * Single shared instance. It is created lazily by getInstance, and init replaces it.
     */
    private static EmoticonsParser sInstance;

    /**
     * The total number of Emoticons graphics.
     */
    private static final int TOTAL_NUMBER_OF_EMOTICONS_GRAPHICS = 845;

    /**
     * Emoji strings indexed by absolute keyboard position across all categories. getUnicodeForKey
     * reads it with positions built by getRelativePosition.
     */
    private String[] mSmileyTexts;

    /**
     * Maps each upper-cased keyboard emoji string to its drawable id. Only getImageResourceId uses
     * it, for the RECENTS tab.
     */
    private final HashMap<String, Integer> mUnicodeResourceIdMap;

    /**
     * On first use this builds the parser from the application context, so callers that never call
     * init still get an instance.
     */
    public static EmoticonsParser getInstance() {
        if (sInstance == null) {
            init(SmartChatApplication.getContext());
        }
        return sInstance;
    }

    /**
     * Each call builds a new parser and drops the old one, which rebuilds both lookup tables and
     * reruns the recent-emoticon setup.
     */
    public static void init(final Context context) {
        sInstance = new EmoticonsParser(context);
    }

    /**
     * Initializes the smiley texts (character sequences)
     */
    private EmoticonsParser(final Context context) {
        // The smiley texts and the resource map are filled before the recent-emoticon store is set
        // up, so both tables exist before any keyboard call.
        initializeSmileyTexts();
        mUnicodeResourceIdMap = initializeUnicodeResourceIdMap();
        EmoticonsUtil.initializeRecentlyUsedEmoticons();
    }
    
    /**
     * Walks the five keyboard categories, 0 to 4, and pairs each character entry with the drawable
     * at the same index. Both tables must have equal lengths per category, or the DRAWABLES read
     * throws. A key that repeats across categories keeps the drawable of the later category.
     */
    private HashMap<String, Integer> initializeUnicodeResourceIdMap() {
        KinLog.i(TAG, "Enter initializeUnicodeResourceIdMap");
        final HashMap<String, Integer> unicodeResourceIdMap = new HashMap<String, Integer>();
        int j = 0;
        for (j = 0; j < EmojiKeyboardCharacterTable.UNICODE[0].length; j++) {
            // Keys are upper-cased here. A lookup string must be in the same case, or get returns
            // null.
            unicodeResourceIdMap.put(EmojiKeyboardCharacterTable.UNICODE[0][j].toString().toUpperCase(),
                    EmojiKeyboardDrawableTable.DRAWABLES[0][j]);
        }

        for (j = 0; j < EmojiKeyboardCharacterTable.UNICODE[1].length; j++) {
            unicodeResourceIdMap.put(EmojiKeyboardCharacterTable.UNICODE[1][j].toString().toUpperCase(),
                    EmojiKeyboardDrawableTable.DRAWABLES[1][j]);
        }

        for (j = 0; j < EmojiKeyboardCharacterTable.UNICODE[2].length; j++) {
            unicodeResourceIdMap.put(EmojiKeyboardCharacterTable.UNICODE[2][j].toString().toUpperCase(),
                    EmojiKeyboardDrawableTable.DRAWABLES[2][j]);
        }
        
        for (j = 0; j < EmojiKeyboardCharacterTable.UNICODE[3].length; j++) {
            unicodeResourceIdMap.put(EmojiKeyboardCharacterTable.UNICODE[3][j].toString().toUpperCase(),
                    EmojiKeyboardDrawableTable.DRAWABLES[3][j]);
        }
        
        for (j = 0; j < EmojiKeyboardCharacterTable.UNICODE[4].length; j++) {
            unicodeResourceIdMap.put(EmojiKeyboardCharacterTable.UNICODE[4][j].toString().toUpperCase(),
                    EmojiKeyboardDrawableTable.DRAWABLES[4][j]);
        }
        KinLog.d(TAG, "Exit initializeUnicodeResourceIdMap size of unicodeResourceIdMap: "
                + unicodeResourceIdMap.size());
        return unicodeResourceIdMap;
    }

    private void initializeSmileyTexts() {
        // Copies the first 845 entries of EmoticonsUnicodes.unicodes. That array must hold at
        // least that many entries, or the constructor throws ArrayIndexOutOfBoundsException.
        mSmileyTexts = new String[TOTAL_NUMBER_OF_EMOTICONS_GRAPHICS];
        for (int i = 0; i < mSmileyTexts.length; i++) {
            mSmileyTexts[i] = EmoticonsUnicodes.unicodes[i];
        }
    }

    /**
     * Spans the whole editable in place by delegating to the static range version. The returned
     * CharSequence is discarded because the spans are set on text itself.
     */
    public void addSmileySpans(final Context context, final Editable text, final float fontSizePx) {
        addSmileySpans(context, text, 0, text.length(), fontSizePx);
    }

    /**
     * Spans from startOffset to the current end of the text. This lets a caller re-scan only newly
     * appended text.
     */
    public void addSmileySpans(final Context context, final Editable text, final int startOffset, final float fontSizePx) {
        addSmileySpans(context, text, startOffset, text.length(), fontSizePx);
    }

    /**
     * Non-editable variant. The text is copied into an EmojiSpannableStringBuilder and the emoji
     * are counted first. With zero matches, the original text comes back untouched and no builder
     * is used, so callers may get either the input object or a new spanned builder.
     */
    public CharSequence addSmileySpans(final Context context, final CharSequence text, final float fontSizePx) {
        EmojiSpannableStringBuilder returnBuilder = new EmojiSpannableStringBuilder(text);
        int emojiCount = countEmoji(returnBuilder, 0, text.length());

        if (emojiCount != 0) {
            KinLog.i(TAG, "addEmojiSpans() BEGIN  emojiCount = " + emojiCount);
            try {
                // Pre-sizes the builder's span storage to the counted emoji. A failure is only
                // logged, and spanning still goes ahead.
                returnBuilder.resizeSpanArrays(emojiCount);
            } catch (Exception e) {
                KinLog.e(TAG, "addEmojiSpans(Context, text, float) ", e);
            }

            addSmileySpans(context, returnBuilder, 0, text.length(), fontSizePx);
            KinLog.i(TAG, "addEmojiSpans() end");
            return returnBuilder;
        }
        return text;
    }

    /**
     * Counts emoji between the offsets with the same three-step lookup that addSmileySpans uses.
     * Counts match the spans that call would create for the same range. Offsets are char indices,
     * and endOffset must not exceed the text length.
     */
    public int countEmoji(final Editable editableText, final int startOffset, final int endOffset) {
        int emojiCount = 0;
        final String targetText = editableText.toString();

        int i;
        boolean isKddiContained = false;

        for (i = startOffset; i < endOffset; i++) {
            final int firstCodePoint = targetText.codePointAt(i);
            // A code point in the isKddiUniuqe ranges ends this pass at once. Whatever was counted
            // so far is thrown away below.
            if (isKddiUniuqe(firstCodePoint)) {
                // KDDI emoji must be looked up separately
                isKddiContained = true;
                break;
            }
            // The pair lookup needs a second index inside the range. On a match, the extra i++
            // skips the second char, so one emoji covers two indices.
            if (i + 1 < endOffset) {
                final int secondCodePoint = targetText.codePointAt(i + 1);
                int resourceId = getEmoji(firstCodePoint, secondCodePoint);
                if (resourceId != 0) {
                    emojiCount++;
                    i++;
                    continue;
                }
            }
            // The single lookup does not advance i beyond the loop step, so the next iteration
            // starts at the following char.
            int resourceId = getEmoji(firstCodePoint);
            if (resourceId != 0) {
                emojiCount++;
            } else {
                // Used only when the single lookup fails and four chars i to i+3 lie in range. It
                // pairs the code point at i with the one at i + 2. For two surrogate-pair code
                // points side by side, this joins them into one four-char emoji and skips past all
                // four.
                if (i + 3 < endOffset) {
                    final int secondCodePoint = targetText.codePointAt(i + 2);
                    resourceId = getEmoji(firstCodePoint, secondCodePoint);
                    if (resourceId != 0) {
                        emojiCount++;
                        i += 3;
                    }
                }
            }
        }

        // Recount from scratch with KddiEmojiTable only, trying pair then single at each index.
        // The other tables play no part in this pass.
        if (isKddiContained) {
            emojiCount = 0;
            final KddiEmojiTable kddiEmojiTable = new KddiEmojiTable();
            for (i = startOffset; i < endOffset; i++) {
                final int firstCodePoint = targetText.codePointAt(i);
                if (i + 1 < endOffset) {
                    final int secondCodePoint = targetText.codePointAt(i + 1);
                    final int resourceId = kddiEmojiTable.getEmojiResourceId(firstCodePoint, secondCodePoint);
                    if (resourceId != 0) {
                        emojiCount++;
                        i++;
                        continue;
                    }
                }
                final int resourceId = kddiEmojiTable.getEmojiResourceId(firstCodePoint);
                if (resourceId != 0) {
                    emojiCount++;
                }
            }
            return emojiCount;
        }

        return emojiCount;
    }


    /**
     * Returns a two-element list, emoji count first and remaining char count second. textCount
     * starts at the string length and loses the chars each match covers. For example, "ab"
     * followed by one emoji that only the single lookup matches gives [1, 2]. An empty string
     * gives [0, 0].
     */
    public  ArrayList<Integer> countTextAndEmoji(final String targetText) {
        int emojiCount = 0;
        int textCount = targetText.length();
        ArrayList<Integer> EmojiAndTextCount = new ArrayList<Integer>();

        int i;
        boolean isKddiContained = false;

        int startOffset = 0;
        int endOffset = targetText.length();

        for (i = startOffset; i < endOffset; i++) {
            final int firstCodePoint = targetText.codePointAt(i);
            if (isKddiUniuqe(firstCodePoint)) {
                // KDDI emoji must be looked up separately
                isKddiContained = true;
                break;
            }
            if (i + 1 < endOffset) {
                final int secondCodePoint = targetText.codePointAt(i + 1);
                int resourceId = getEmoji(firstCodePoint, secondCodePoint);
                if (resourceId != 0) {
                    emojiCount++;
                    i++;
                    // A pair match covers two chars. A single match covers two chars above U+FFFF,
                    // else one. The i/i+2 match covers four.
                    textCount -= 2;
                    continue;
                }
            }

            int resourceId = getEmoji(firstCodePoint);
            if (resourceId != 0) {
                emojiCount++;

                if (firstCodePoint > 0xFFFF) {
                    textCount -= 2;
                } else {
                    textCount--;
                }
            } else {
                if (i + 3 < endOffset) {
                    final int secondCodePoint = targetText.codePointAt(i + 2);
                    resourceId = getEmoji(firstCodePoint, secondCodePoint);
                    if (resourceId != 0) {
                        emojiCount++;
                        i += 3;
                        textCount -= 4;
                    }
                }
            }
        }

        if (isKddiContained) {
            // The KddiEmojiTable pass restores the full length before subtracting again, so no
            // deduction from the first pass survives.
            textCount = targetText.length();
            emojiCount = 0;
            final KddiEmojiTable kddiEmojiTable = new KddiEmojiTable();
            for (i = startOffset; i < endOffset; i++) {
                final int firstCodePoint = targetText.codePointAt(i);
                if (i + 1 < endOffset) {
                    final int secondCodePoint = targetText.codePointAt(i + 1);
                    final int resourceId = kddiEmojiTable.getEmojiResourceId(firstCodePoint, secondCodePoint);
                    if (resourceId != 0) {
                        emojiCount++;
                        i++;
                        textCount -= 2;
                        continue;
                    }
                }

                final int resourceId = kddiEmojiTable.getEmojiResourceId(firstCodePoint);
                if (resourceId != 0) {
                    emojiCount++;
                    if (firstCodePoint > 0xFFFF) {
                        textCount -= 2;
                    } else {
                        textCount--;
                    }
                }
            }
        }

        // The order is fixed: index 0 is the emoji count and index 1 is the text count.
        EmojiAndTextCount.add(emojiCount);
        EmojiAndTextCount.add(textCount);
        return EmojiAndTextCount;
    }

    /**
     * Returns the starting char index of each emoji found, in ascending order. The list size
     * equals the emoji count. Matching follows the same rules and KddiEmojiTable fallback as
     * countEmoji over the whole string.
     */
    public ArrayList<Integer> countEmojiWithLocation(final String targetText) {
        int emojiCount = 0;
        ArrayList<Integer> emojiAndLocation = new ArrayList<Integer>();


        int i;
        boolean isKddiContained = false;

        int startOffset = 0;
        int endOffset = targetText.length();

        for (i = startOffset; i < endOffset; i++) {
            final int firstCodePoint = targetText.codePointAt(i);
            if (isKddiUniuqe(firstCodePoint)) {
                // KDDI emoji must be looked up separately
                isKddiContained = true;
                break;
            }
            if (i + 1 < endOffset) {
                final int secondCodePoint = targetText.codePointAt(i + 1);
                int resourceId = getEmoji(firstCodePoint, secondCodePoint);
                if (resourceId != 0) {
                    emojiCount++;
                    emojiAndLocation.add(i);
                    i++;
                    continue;
                }
            }

            int resourceId = getEmoji(firstCodePoint);
            if (resourceId != 0) {
                emojiCount++;
                emojiAndLocation.add(i);
            } else {
                if (i + 3 < endOffset) {
                    final int secondCodePoint = targetText.codePointAt(i + 2);
                    resourceId = getEmoji(firstCodePoint, secondCodePoint);
                    if (resourceId != 0) {
                        emojiCount++;
                        emojiAndLocation.add(i);
                        i += 3;
                    }
                }
            }
        }

        if (isKddiContained) {
            emojiCount = 0;
            // Locations from the aborted first pass are cleared so the list holds only
            // KddiEmojiTable matches.
            emojiAndLocation.clear();
            final KddiEmojiTable kddiEmojiTable = new KddiEmojiTable();
            for (i = startOffset; i < endOffset; i++) {
                final int firstCodePoint = targetText.codePointAt(i);
                if (i + 1 < endOffset) {
                    final int secondCodePoint = targetText.codePointAt(i + 1);
                    final int resourceId = kddiEmojiTable.getEmojiResourceId(firstCodePoint, secondCodePoint);
                    if (resourceId != 0) {
                        emojiCount++;
                        emojiAndLocation.add(i);
                        i++;
                        continue;
                    }
                }

                final int resourceId = kddiEmojiTable.getEmojiResourceId(firstCodePoint);
                if (resourceId != 0) {
                    emojiCount++;
                    emojiAndLocation.add(i);
                }
            }
        }

        return emojiAndLocation;
    }

    /**
     * Sets an ImageSpan on each emoji in [startOffset, endOffset) of the editable, in place, and
     * returns the same object. Image bounds come from one scaled size computed for fontSizePx. The
     * time, time2 and resizeImage totals only feed the final debug log.
     */
    public static CharSequence addSmileySpans(final Context context, final Editable targetText, final int startOffset, final int endOffset, final float fontSizePx) {
        final CharSequence returningText = targetText;
        KinLog.d(TAG, "addSmileySpans textSize: " + fontSizePx + " text length : " + targetText.length());

        boolean isKddiContained = false;

        final String text = targetText.toString();
        final int scaledSize = getEmojiScaledSize(context, fontSizePx);

        long time = 0;
        long time2 = 0;

        // resizeImage is static and grows inside getImageSpan, so it is reset here to measure only
        // this call.
        resizeImage = 0;

        int i = startOffset;
        for (i = startOffset; i < endOffset; i++) {
            final int firstCodePoint = text.codePointAt(i);
            if (isKddiUniuqe(firstCodePoint)) {
                // KDDI emoji must be looked up separately
                isKddiContained = true;
                break;
            }
            if (i + 1 < endOffset) {
                final int secondCodePoint = text.codePointAt(i + 1);
                long tempTime = System.currentTimeMillis();
                int resourceId = getEmoji(firstCodePoint, secondCodePoint);
                time += System.currentTimeMillis() - tempTime;
                if (resourceId != 0) {
                    tempTime = System.currentTimeMillis();
                    // A pair match spans i to i + 2, exclusive at both ends, so text typed at
                    // either edge does not join the image.
                    targetText.setSpan(new ImageSpan(getImageSpan(context, resourceId, scaledSize)), i, i + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    time2 += System.currentTimeMillis() - tempTime;
                    i++;
                    continue;
                }
            }

            long tempTime = System.currentTimeMillis();
            int resourceId = getEmoji(firstCodePoint);
            time += System.currentTimeMillis() - tempTime;
            if (resourceId != 0) {
                int emojiEnd;
                // The span end depends on whether the code point needs one char or a surrogate
                // pair. For example, a code point of 0x1F600 spans i to i + 2.
                if (firstCodePoint < 0xFFFF) {
                    emojiEnd = i + 1;
                } else {
                    emojiEnd = i + 2;
                }
                tempTime = System.currentTimeMillis();
                targetText.setSpan(new ImageSpan(getImageSpan(context, resourceId, scaledSize)), i, emojiEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                time2 += System.currentTimeMillis() - tempTime;
            } else {
                // Same i/i+2 pairing as countEmoji. The image spans all four chars and the loop
                // skips to i + 4.
                if (i + 3 < endOffset) {
                    final int secondCodePoint = text.codePointAt(i + 2);
                    tempTime = System.currentTimeMillis();
                    resourceId = getEmoji(firstCodePoint, secondCodePoint);
                    time += System.currentTimeMillis() - tempTime;
                    if (resourceId != 0) {
                        tempTime = System.currentTimeMillis();
                        targetText.setSpan(new ImageSpan(getImageSpan(context, resourceId, scaledSize)), i, i + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        time2 += System.currentTimeMillis() - tempTime;
                        i += 3;
                    }
                }
            }
        }

        if (isKddiContained) {
            KinLog.d(TAG, "targetText: " + targetText);

            // The first pass may already have set image spans before it stopped. Every ImageSpan
            // in the range is removed, including ones that predate this call, before the
            // KddiEmojiTable pass sets its own.
            final ImageSpan[] targetImages = targetText.getSpans(startOffset, endOffset, ImageSpan.class);
            for (ImageSpan span : targetImages) {
                targetText.removeSpan(span);
            }
            return addKddiEmojiSpans(context, targetText, startOffset, endOffset, scaledSize);
        }
        KinLog.d(TAG, "builder length: " + targetText.length() + " emojiFindTime: " + time + " setSpanTime: " + time2 + " resizeImage: " + resizeImage);
        return returningText;
    }

    /**
     * Asks each table in sEmojiTables order and returns the first non-zero id. Zero means no table
     * knows the code point.
     */
    private static int getEmoji(int firstCodePoint) {
        int resourceId = 0;
        for (EmojiTable emojiTable : sEmojiTables) {
            resourceId = emojiTable.getEmojiResourceId(firstCodePoint);
            if (resourceId != 0) {
                break;
            }
        }
        return resourceId;
    }

    /**
     * Same first-match search for a two-code-point sequence, so an earlier table wins when two
     * tables both map the pair.
     */
    private static int getEmoji(int firstCodePoint, int secondCodePoint) {
        int resourceId = 0;
        for (EmojiTable emojiTable : sEmojiTables) {
            resourceId = emojiTable.getEmojiResourceId(firstCodePoint, secondCodePoint);
            if (resourceId != 0) {
                break;
            }
        }
        return resourceId;
    }

    /**
     * Single-table pass: at each index the pair lookup comes first and spans two chars, then the
     * single lookup spans one char. It returns the same editable it was given.
     */
    public static CharSequence addKddiEmojiSpans(final Context context, final Editable targetText, final int startOffset, final int endOffset, final int scaledSize) {
        KinLog.d(TAG, "Enter addKddiEmojiSpans");
        final KddiEmojiTable kddiEmojiTable = new KddiEmojiTable();

        final String text = targetText.toString();

        for (int i = startOffset; i < endOffset; i++) {
            final int firstCodePoint = text.codePointAt(i);
            if (i + 1 < endOffset) {
                final int secondCodePoint = text.codePointAt(i + 1);
                final int resourceId = kddiEmojiTable.getEmojiResourceId(firstCodePoint, secondCodePoint);
                if (resourceId != 0) {
                    targetText.setSpan(new ImageSpan(getImageSpan(context, resourceId, scaledSize)), i, i + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    i++;
                    continue;
                }
            }

            final int resourceId = kddiEmojiTable.getEmojiResourceId(firstCodePoint);
            if (resourceId != 0) {
                targetText.setSpan(new ImageSpan(getImageSpan(context, resourceId, scaledSize)), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return targetText;
    }

    /**
     * True for code points in three fixed private-use ranges, bounds included. A single hit routes
     * the whole scan to the KddiEmojiTable pass.
     */
    private static boolean isKddiUniuqe(int firstCodePoint) {
        return (firstCodePoint >= 0xE468 && firstCodePoint <= 0xE500) ||
                (firstCodePoint >= 0xE538 && firstCodePoint <= 0xE5DF) ||
                (firstCodePoint >= 0xEA80 && firstCodePoint <= 0xEB88);
    }

    /**
     * Loads the drawable and sets its bounds so ImageSpan can draw it. Images are never enlarged.
     * With scaledSize 23, a 64-pixel-high drawable gets bounds 23 by 23, while an 18-pixel-high
     * one keeps its intrinsic size.
     */
    public static Drawable getImageSpan(final Context context, final int resId, final int scaledSize) {
        final long tempTime = System.currentTimeMillis();
        final Drawable imageDrawable = context.getResources().getDrawable(resId);
        // Only the height is compared. When shrinking, the width is forced to scaledSize as well,
        // so the image becomes square.
        if (scaledSize >= imageDrawable.getIntrinsicHeight()) {
            imageDrawable.setBounds(0, 0, imageDrawable.getIntrinsicWidth(), imageDrawable.getIntrinsicHeight());
        } else {
            imageDrawable.setBounds(0, 0, scaledSize, scaledSize);
        }
        resizeImage += System.currentTimeMillis() - tempTime;
        return imageDrawable;
    }

    /**
     * Returns the emoji string for a tapped key. For RECENTS the position indexes the recent map.
     * For the other categories it is an absolute index into mSmileyTexts. An unmatched RECENTS
     * position or any other option falls back to DEFAULT_UNICODE_POINT, so the result is never
     * null.
     */
    public String getUnicodeForKey(final KeyboardOptions selectedOption, int position) {
        KinLog.d(TAG, "getUnicodeForKey: position: " + position);
        String unicode = null;
        switch (selectedOption) {
            case RECENTS:
                final TreeMap<String, Long> recentEmoticons = EmoticonsUtil.getRecentlyUsedEmoticons();
                int currentPosition = 0;
                // descendingKeySet orders by the string keys in reverse, not by the Long values,
                // and position counts along that order.
                for (String unicodve : recentEmoticons.descendingKeySet()) {
                    if (position == currentPosition) {
                        unicode = unicodve;
                        break;
                    }
                    currentPosition++;
                }
                break;
            case PERSONS:
            case NATURE:
            case MISC:
            case PLACES:
            case SYMBOLS:
                // The position must already be absolute, as from getRelativePosition, and below
                // 845, or this index throws.
                unicode = mSmileyTexts[position];
                break;
            default:
                break;
        }

        // In case no Emoji exists at touched location, return some Emoji
        if (unicode == null) unicode = DEFAULT_UNICODE_POINT;

        return unicode;
    }


    private static final String DEFAULT_UNICODE_POINT = "\uD83D\uDE04";

    /**
     * The search order for getEmoji: UnicodeEmojiTable, SoftbankEmojiTable, GoogleEmojiTable,
     * DocomoEmojiTable. KddiEmojiTable is left out because it is only used in its own fallback
     * pass.
     */
    private static final EmojiTable[] sEmojiTables = new EmojiTable[] {
        new UnicodeEmojiTable(), new SoftbankEmojiTable(), new GoogleEmojiTable(), new DocomoEmojiTable()
    };

    /**
     * Drawable id for a keyboard cell. RECENTS resolves through the recent map's descending key
     * order and mUnicodeResourceIdMap. Every other option reads EmoticonsDrawables.sIconIds at the
     * given position directly.
     */
    public int getImageResourceId(final int position, final KeyboardOptions selectedOption) {
        if (selectedOption == KeyboardOptions.RECENTS) {
            final TreeMap<String, Long> recentEmoticons = EmoticonsUtil.getRecentlyUsedEmoticons();

            final String unicode;
            int currentPosition = 0;
            String tempUni = "";
            for (String unicodve : recentEmoticons.descendingKeySet()) {
                if (position == currentPosition) {
                    tempUni = unicodve;
                    break;
                }
                currentPosition++;
            }
            unicode = tempUni;
            // A position past the recent list leaves the key empty, and the lookup uses that empty
            // string.
            return mUnicodeResourceIdMap.get(unicode);
        }

        // The position is used as given, so callers pass whatever index sIconIds expects for the
        // current page.
        return EmoticonsDrawables.sIconIds[position];
    }


    private static final int SCALE_FUDGE_FACTOR = 4;

    /**
     * -1 marks "not yet computed". The first context passed to getScaleFudgeFactorPx fixes the
     * value for the rest of the process.
     */
    private static float sScaleFudgeFactorPx = -1;

    /**
     * Total time spent in getImageSpan since the last reset, reported in the addSmileySpans debug
     * log.
     */
    private static long resizeImage = 0;

    /**
     * Image size in pixels is the font size plus a fixed 4 dp margin converted to pixels, rounded
     * up. If the conversion yields 8.0 and fontSizePx is 14.5, ceil(22.5) gives 23.
     */
    public static int getEmojiScaledSize(final Context context, final float fontSizePx) {
        return (int) Math.ceil(getScaleFudgeFactorPx(context) + fontSizePx);
    }

    /**
     * DipToPx runs once, and later calls return the cached float.
     */
    private static float getScaleFudgeFactorPx(final Context context) {
        if (sScaleFudgeFactorPx == -1) {
            sScaleFudgeFactorPx = UIUtils.DipToPx(context, SCALE_FUDGE_FACTOR);
        }
        return sScaleFudgeFactorPx;
    }

    /**
     * Converts a cell on a category page into an absolute index into mSmileyTexts. Each category
     * starts at its own base offset, and RECENTS and any other option use 0.
     */
    public int getRelativePosition(final KeyboardOptions mSelectedOption, final int position, final int currentPageNumber) {
        int absolutePosition = 0;
        switch (mSelectedOption) {
            case PERSONS:
                absolutePosition = 0;
                break;
            case NATURE:
                absolutePosition = 189;
                break;
            case MISC:
                absolutePosition = 305;
                break;
            case PLACES:
                absolutePosition = 535;
                break;
            case SYMBOLS:
                absolutePosition = 636;
                break;
            default:
                break;
        }
        // The absolute index is page times emoticons per page, plus the category base, plus the
        // cell. For MISC on page 0 with cell 3, this gives 305 + 3 = 308.
        final int returningPosition = ((currentPageNumber * EmoticonsViewHelper.NO_OF_EMOTICONS_PER_PAGE) + (absolutePosition)) + position;
        return returningPosition;
    }
}
