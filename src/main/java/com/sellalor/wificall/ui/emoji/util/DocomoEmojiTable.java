/*
 * Translates code points from one fixed block, 0xE63E through 0xE757 in the Unicode Private Use
 * Area, into Android drawable resource ids for emoji display, with 0 meaning there is no image.
 * The range check bounds that block. The one-argument lookup calls the range check first and then
 * picks the drawable in a single switch. The two-argument lookup recognises two fixed, ordered
 * pairs of code points that are drawn as one image. The class holds no fields, so every result
 * depends only on the arguments, and the methods may be called in any order.
 */
package com.sellalor.wificall.ui.emoji.util;

import com.sellalor.wificall.R;
import com.sellalor.wificall.ui.emoji.EmojiTable;

/**
 * Specialises the EmojiTable contract for this one block: it answers range questions and returns
 * R.drawable ids, using 0 for every miss. It keeps no cache or other state, because each lookup is
 * a constant-time switch or comparison.
 */
public class DocomoEmojiTable extends EmojiTable {

    /**
     * Both bounds are inclusive, so the block covers 0xE757 - 0xE63E + 1 = 282 code points. A
     * value inside the range does not always have an image, because the switch below skips some
     * code points.
     */
    @Override
    public boolean isInRange(int unicode) {
        // The comparison works on any int, so negative values and values above 0xFFFF fall outside
        // and return false without any special handling. If the block is ever extended, these
        // bounds must move together with the first and last switch cases.
        return ( unicode >= 0xE63E && unicode <= 0xE757 );
    }

    /**
     * The argument is a code point, not a position in a list. Negative values
     * and values outside the block return 0, as do the gaps inside the block. A caller can
     * therefore treat 0 as a plain miss and never needs a separate check first.
     */
    @Override
    public int getEmojiResourceId(int codePoint) {
        // The guard gives the same answer that the switch would give for a value outside the
        // block, since the switch has no case there either. It lets those calls skip the switch
        // entirely, and it is the reason a case added beyond 0xE757 would never be reached.
        if( !isInRange(codePoint) )
            return 0x0;

        // The switch has no default branch, so this initial 0 is what a code point in one of the
        // gaps returns. One example is 0xE6A7, which passes the range check, matches no case and
        // keeps this 0.
        int drawable = 0x0;
        // Every case assigns one drawable and then breaks, so no case falls through into the next.
        // Java rejects duplicate case labels, which keeps each code point mapped to at most one
        // drawable. Every R.drawable name has to exist as a resource, or this class fails to
        // compile. The cases are in ascending order, but the switch does not depend on that order.
        switch(codePoint) {
            // This first case equals the lower bound in isInRange. The entry two steps down the
            // table is also the first member of the first combined pair handled in the
            // two-argument lookup.
            case 0xE63E :	drawable = R.drawable.emo_1f304	;				break;
            // When asked for on its own, 0xE63F returns this drawable. When it follows 0xE63E as
            // the second code point of a pair, the two-argument lookup returns emo_026c5 instead.
            case 0xE63F :	drawable = R.drawable.emo_02601	;				break;
            case 0xE640 :	drawable = R.drawable.emo_02614	;				break;
            case 0xE641 :	drawable = R.drawable.emo_026c4	;				break;
            case 0xE642 :	drawable = R.drawable.emo_026a1	;				break;
            case 0xE643 :	drawable = R.drawable.emo_1f300	;				break;
            case 0xE644 :	drawable = R.drawable.emo_1f301	;				break;
            case 0xE645 :	drawable = R.drawable.emo_1f302	;				break;
            case 0xE646 :	drawable = R.drawable.emo_02648	;				break;
            case 0xE647 :	drawable = R.drawable.emo_02649	;				break;
            case 0xE648 :	drawable = R.drawable.emo_0264a	;				break;
            case 0xE649 :	drawable = R.drawable.emo_0264b	;				break;
            case 0xE64A :	drawable = R.drawable.emo_0264c	;				break;
            case 0xE64B :	drawable = R.drawable.emo_0264d	;				break;
            case 0xE64C :	drawable = R.drawable.emo_0264e	;				break;
            case 0xE64D :	drawable = R.drawable.emo_0264f	;				break;
            case 0xE64E :	drawable = R.drawable.emo_02650	;				break;
            case 0xE64F :	drawable = R.drawable.emo_02651	;				break;
            case 0xE650 :	drawable = R.drawable.emo_02652	;				break;
            case 0xE651 :	drawable = R.drawable.emo_02653	;				break;
            case 0xE652 :	drawable = R.drawable.emo_1f3bd	;				break;
            case 0xE653 :	drawable = R.drawable.emo_026be	;				break;
            case 0xE654 :	drawable = R.drawable.emo_026f3	;				break;
            case 0xE655 :	drawable = R.drawable.emo_1f3be	;				break;
            case 0xE656 :	drawable = R.drawable.emo_026bd	;				break;
            case 0xE657 :	drawable = R.drawable.emo_1f3bf	;				break;
            case 0xE658 :	drawable = R.drawable.emo_1f3c0	;				break;
            case 0xE659 :	drawable = R.drawable.emo_1f3c1	;				break;
            case 0xE65A :	drawable = R.drawable.emo_1f4df	;				break;
            case 0xE65B :	drawable = R.drawable.emo_1f683	;				break;
            case 0xE65C :	drawable = R.drawable.emo_1f687	;				break;
            case 0xE65D :	drawable = R.drawable.emo_1f684	;				break;
            case 0xE65E :	drawable = R.drawable.emo_1f695	;				break;
            case 0xE65F :	drawable = R.drawable.emo_1f699	;				break;
            case 0xE660 :	drawable = R.drawable.emo_1f68c	;				break;
            case 0xE661 :	drawable = R.drawable.emo_1f6a2	;				break;
            case 0xE662 :	drawable = R.drawable.emo_02708	;				break;
            case 0xE663 :	drawable = R.drawable.emo_1f3e0	;				break;
            case 0xE664 :	drawable = R.drawable.emo_1f3e2	;				break;
            case 0xE665 :	drawable = R.drawable.emo_1f3e3	;				break;
            case 0xE666 :	drawable = R.drawable.emo_1f3e5	;				break;
            case 0xE667 :	drawable = R.drawable.emo_1f3e6	;				break;
            case 0xE668 :	drawable = R.drawable.emo_1f3e7	;				break;
            // On its own, 0xE669 resolves here to emo_1f3e8. When 0xE669 is followed by 0xE6EF,
            // the two-argument lookup returns emo_1f3e9 instead of this drawable.
            case 0xE669 :	drawable = R.drawable.emo_1f3e8	;				break;
            case 0xE66A :	drawable = R.drawable.emo_1f3ea	;				break;
            case 0xE66B :	drawable = R.drawable.emo_026fd	;				break;
            case 0xE66C :	drawable = R.drawable.emo_1f17f	;				break;
            case 0xE66D :	drawable = R.drawable.emo_1f6a5	;				break;
            case 0xE66E :	drawable = R.drawable.emo_1f6bb	;				break;
            case 0xE66F :	drawable = R.drawable.emo_1f374	;				break;
            case 0xE670 :	drawable = R.drawable.emo_02615	;				break;
            case 0xE671 :	drawable = R.drawable.emo_1f378	;				break;
            case 0xE672 :	drawable = R.drawable.emo_1f37a	;				break;
            case 0xE673 :	drawable = R.drawable.emo_1f354	;				break;
            case 0xE674 :	drawable = R.drawable.emo_1f460	;				break;
            case 0xE675 :	drawable = R.drawable.emo_1f487	;				break;
            case 0xE676 :	drawable = R.drawable.emo_1f3a4	;				break;
            case 0xE677 :	drawable = R.drawable.emo_1f3a5	;				break;
            case 0xE678 :	drawable = R.drawable.emo_02197	;				break;
            case 0xE679 :	drawable = R.drawable.emo_1f3a0	;				break;
            case 0xE67A :	drawable = R.drawable.emo_1f3a7	;				break;
            case 0xE67B :	drawable = R.drawable.emo_1f3a8	;				break;
            case 0xE67C :	drawable = R.drawable.emo_1f3a9	;				break;
            case 0xE67D :	drawable = R.drawable.emo_1f3aa	;				break;
            case 0xE67E :	drawable = R.drawable.emo_1f3ab	;				break;
            case 0xE67F :	drawable = R.drawable.emo_1f6ac	;				break;
            case 0xE680 :	drawable = R.drawable.emo_1f6ad	;				break;
            case 0xE681 :	drawable = R.drawable.emo_1f4f7	;				break;
            case 0xE682 :	drawable = R.drawable.emo_1f45c	;				break;
            case 0xE683 :	drawable = R.drawable.emo_1f4c7	;				break;
            case 0xE684 :	drawable = R.drawable.emo_1f380	;				break;
            case 0xE685 :	drawable = R.drawable.emo_1f381	;				break;
            case 0xE686 :	drawable = R.drawable.emo_1f382	;				break;
            case 0xE687 :	drawable = R.drawable.emo_1f4de	;				break;
            case 0xE688 :	drawable = R.drawable.emo_1f4f1	;				break;
            case 0xE689 :	drawable = R.drawable.emo_1f4c3	;				break;
            case 0xE68A :	drawable = R.drawable.emo_1f4fa	;				break;
            case 0xE68B :	drawable = R.drawable.emo_1f3ae	;				break;
            case 0xE68C :	drawable = R.drawable.emo_1f4bf	;				break;
            case 0xE68D :	drawable = R.drawable.emo_02665	;				break;
            case 0xE68E :	drawable = R.drawable.emo_02660	;				break;
            case 0xE68F :	drawable = R.drawable.emo_02666	;				break;
            case 0xE690 :	drawable = R.drawable.emo_02663	;				break;
            case 0xE691 :	drawable = R.drawable.emo_1f440	;				break;
            case 0xE692 :	drawable = R.drawable.emo_1f442	;				break;
            case 0xE693 :	drawable = R.drawable.emo_0270a	;				break;
            case 0xE694 :	drawable = R.drawable.emo_0270c	;				break;
            case 0xE695 :	drawable = R.drawable.emo_1f44b	;				break;
            case 0xE696 :	drawable = R.drawable.emo_02198	;				break;
            case 0xE697 :	drawable = R.drawable.emo_02196	;				break;
            case 0xE698 :	drawable = R.drawable.emo_1f43e	;				break;
            case 0xE699 :	drawable = R.drawable.emo_1f45e	;				break;
            case 0xE69A :	drawable = R.drawable.emo_1f453	;				break;
            case 0xE69B :	drawable = R.drawable.emo_0267f	;				break;
            case 0xE69C :	drawable = R.drawable.emo_1f311	;				break;
            case 0xE69D :	drawable = R.drawable.emo_1f314	;				break;
            case 0xE69E :	drawable = R.drawable.emo_1f313	;				break;
            case 0xE69F :	drawable = R.drawable.emo_1f319	;				break;
            case 0xE6A0 :	drawable = R.drawable.emo_1f315	;				break;
            case 0xE6A1 :	drawable = R.drawable.emo_1f429	;				break;
            case 0xE6A2 :	drawable = R.drawable.emo_1f431	;				break;
            case 0xE6A3 :	drawable = R.drawable.emo_1f6a4	;				break;
            case 0xE6A4 :	drawable = R.drawable.emo_1f384	;				break;
            // After this case the table jumps from 0xE6A5 to 0xE6AC. Code points 0xE6A6 through
            // 0xE6AB therefore return 0 even though they pass the range check.
            case 0xE6A5 :	drawable = R.drawable.emo_02199	;				break;
            case 0xE6AC :	drawable = R.drawable.emo_1f3ac	;				break;
            case 0xE6AD :	drawable = R.drawable.emo_1f45d	;				break;
            case 0xE6AE :	drawable = R.drawable.emo_02712	;				break;
            case 0xE6B1 :	drawable = R.drawable.emo_1f464	;				break;
            case 0xE6B2 :	drawable = R.drawable.emo_1f4ba	;				break;
            case 0xE6B3 :	drawable = R.drawable.emo_1f303	;				break;
            // More gaps lie on each side of this group: 0xE6B4–0xE6B6 before it, and 0xE6BB–0xE6CD
            // after 0xE6BA, which is the largest run with no image. All of these return the
            // initial 0.
            case 0xE6B7 :	drawable = R.drawable.emo_1f51c	;				break;
            case 0xE6B8 :	drawable = R.drawable.emo_1f51b	;				break;
            case 0xE6B9 :	drawable = R.drawable.emo_1f51a	;				break;
            case 0xE6BA :	drawable = R.drawable.emo_1f550	;				break;
            case 0xE6CE :	drawable = R.drawable.emo_1f4f2	;				break;
            case 0xE6CF :	drawable = R.drawable.emo_1f4e8	;				break;
            case 0xE6D0 :	drawable = R.drawable.emo_1f4e0	;				break;
            // 0xE6D1–0xE6D2 and 0xE6D4–0xE6D5 also have no case, so they return 0 like the other
            // gaps.
            case 0xE6D3 :	drawable = R.drawable.emo_1f4e7	;				break;
            case 0xE6D6 :	drawable = R.drawable.emo_1f4b4	;				break;
            case 0xE6D7 :	drawable = R.drawable.emo_1f193	;				break;
            case 0xE6D8 :	drawable = R.drawable.emo_1f194	;				break;
            case 0xE6D9 :	drawable = R.drawable.emo_1f50f	;				break;
            case 0xE6DA :	drawable = R.drawable.emo_021a9	;				break;
            case 0xE6DB :	drawable = R.drawable.emo_1f191	;				break;
            case 0xE6DC :	drawable = R.drawable.emo_1f50d	;				break;
            case 0xE6DD :	drawable = R.drawable.emo_1f195	;				break;
            case 0xE6DE :	drawable = R.drawable.emo_1f6a9	;				break;
            case 0xE6DF :	drawable = R.drawable.emo_027bf	;				break;
            // This case and the ten that follow use resource names with two segments, but the
            // lookup still returns one drawable id for one code point. 0xE6E1, between this case
            // and the next, has no entry and returns 0.
            case 0xE6E0 :	drawable = R.drawable.emo_00023_020e3	           	;				break;
            case 0xE6E2 :	drawable = R.drawable.emo_00031_020e3		;				break;
            case 0xE6E3 :	drawable = R.drawable.emo_00032_020e3		;				break;
            case 0xE6E4 :	drawable = R.drawable.emo_00033_020e3		;				break;
            case 0xE6E5 :	drawable = R.drawable.emo_00034_020e3		;				break;
            case 0xE6E6 :	drawable = R.drawable.emo_00035_020e3		;				break;
            case 0xE6E7 :	drawable = R.drawable.emo_00036_020e3		;				break;
            case 0xE6E8 :	drawable = R.drawable.emo_00037_020e3		;				break;
            case 0xE6E9 :	drawable = R.drawable.emo_00038_020e3		;				break;
            case 0xE6EA :	drawable = R.drawable.emo_00039_020e3		;				break;
            // This value comes after 0xE6EA and is still a single code point. Like every other
            // case, it maps straight to its own drawable and does not depend on the cases next to
            // it.
            case 0xE6EB :	drawable = R.drawable.emo_00030_020e3		;				break;
            case 0xE6EC :	drawable = R.drawable.emo_1f496	;				break;
            case 0xE6ED :	drawable = R.drawable.emo_1f491	;				break;
            case 0xE6EE :	drawable = R.drawable.emo_1f494	;				break;
            // When 0xE6EF is looked up alone, it returns this drawable. Only as the second half of
            // the pair (0xE669, 0xE6EF) does it take part in the combined image.
            case 0xE6EF :	drawable = R.drawable.emo_1f495	;				break;
            case 0xE6F0 :	drawable = R.drawable.emo_1f466	;				break;
            case 0xE6F1 :	drawable = R.drawable.emo_1f620	;				break;
            case 0xE6F2 :	drawable = R.drawable.emo_1f61e	;				break;
            case 0xE6F3 :	drawable = R.drawable.emo_1f616	;				break;
            case 0xE6F4 :	drawable = R.drawable.emo_1f632	;				break;
            case 0xE6F5 :	drawable = R.drawable.emo_02934	;				break;
            case 0xE6F6 :	drawable = R.drawable.emo_1f3b5	;				break;
            case 0xE6F7 :	drawable = R.drawable.emo_1f6c0	;				break;
            case 0xE6F8 :	drawable = R.drawable.emo_1f49f	;				break;
            case 0xE6F9 :	drawable = R.drawable.emo_1f444	;				break;
            case 0xE6FA :	drawable = R.drawable.emo_02728	;				break;
            case 0xE6FB :	drawable = R.drawable.emo_1f4a1	;				break;
            case 0xE6FC :	drawable = R.drawable.emo_1f4a2	;				break;
            case 0xE6FD :	drawable = R.drawable.emo_1f44a	;				break;
            case 0xE6FE :	drawable = R.drawable.emo_1f4a3	;				break;
            case 0xE6FF :	drawable = R.drawable.emo_1f3b6	;				break;
            case 0xE700 :	drawable = R.drawable.emo_1f44e	;				break;
            case 0xE701 :	drawable = R.drawable.emo_1f4a4	;				break;
            case 0xE702 :	drawable = R.drawable.emo_02755	;				break;
            case 0xE703 :	drawable = R.drawable.emo_02049	;				break;
            case 0xE704:	drawable = R.drawable.emo_0203c	;				break;
            case 0xE705 :	drawable = R.drawable.emo_1f4a5	;				break;
            case 0xE706 :	drawable = R.drawable.emo_1f4a6	;				break;
            case 0xE707 :	drawable = R.drawable.emo_1f4a7	;				break;
            case 0xE708 :	drawable = R.drawable.emo_1f4a8	;				break;
            case 0xE709 :	drawable = R.drawable.emo_03030	;				break;
            case 0xE70A :	drawable = R.drawable.emo_1f4dc	;				break;
            // The table jumps from 0xE70B to 0xE70E, so 0xE70C and 0xE70D return 0.
            case 0xE70B :	drawable = R.drawable.emo_1f197	;				break;
            case 0xE70E :	drawable = R.drawable.emo_1f455	;				break;
            case 0xE70F :	drawable = R.drawable.emo_1f45b	;				break;
            case 0xE710 :	drawable = R.drawable.emo_1f484	;				break;
            case 0xE711 :	drawable = R.drawable.emo_1f456	;				break;
            case 0xE712 :	drawable = R.drawable.emo_1f3c2	;				break;
            case 0xE713 :	drawable = R.drawable.emo_1f514	;				break;
            case 0xE714 :	drawable = R.drawable.emo_1f6aa	;				break;
            case 0xE715 :	drawable = R.drawable.emo_1f4b0	;				break;
            case 0xE716 :	drawable = R.drawable.emo_1f4bb	;				break;
            case 0xE717 :	drawable = R.drawable.emo_1f48c	;				break;
            case 0xE718 :	drawable = R.drawable.emo_1f527	;				break;
            case 0xE719 :	drawable = R.drawable.emo_0270f	;				break;
            case 0xE71A :	drawable = R.drawable.emo_1f451	;				break;
            case 0xE71B :	drawable = R.drawable.emo_1f48d	;				break;
            case 0xE71C :	drawable = R.drawable.emo_0231b	;				break;
            case 0xE71D :	drawable = R.drawable.emo_1f6b2	;				break;
            case 0xE71E :	drawable = R.drawable.emo_1f375	;				break;
            case 0xE71F :	drawable = R.drawable.emo_0231a	;				break;
            case 0xE720 :	drawable = R.drawable.emo_1f614	;				break;
            case 0xE721 :	drawable = R.drawable.emo_1f60c	;				break;
            case 0xE722 :	drawable = R.drawable.emo_1f605	;				break;
            case 0xE723 :	drawable = R.drawable.emo_1f613	;				break;
            case 0xE724 :	drawable = R.drawable.emo_1f621	;				break;
            case 0xE725 :	drawable = R.drawable.emo_1f612	;				break;
            case 0xE726 :	drawable = R.drawable.emo_1f60d	;				break;
            case 0xE727 :	drawable = R.drawable.emo_1f44d	;				break;
            case 0xE728 :	drawable = R.drawable.emo_1f445	;				break;
            case 0xE729 :	drawable = R.drawable.emo_1f609	;				break;
            case 0xE72A :	drawable = R.drawable.emo_1f602	;				break;
            case 0xE72B :	drawable = R.drawable.emo_1f623	;				break;
            case 0xE72C :	drawable = R.drawable.emo_1f60f	;				break;
            case 0xE72D :	drawable = R.drawable.emo_1f62d	;				break;
            case 0xE72E :	drawable = R.drawable.emo_1f622	;				break;
            case 0xE72F :	drawable = R.drawable.emo_1f196	;				break;
            case 0xE730 :	drawable = R.drawable.emo_1f4ce	;				break;
            case 0xE731 :	drawable = R.drawable.emo_000a9	;				break;
            case 0xE732 :	drawable = R.drawable.emo_02122	;				break;
            case 0xE733 :	drawable = R.drawable.emo_1f3c3	;				break;
            case 0xE734 :	drawable = R.drawable.emo_03299	;				break;
            case 0xE735 :	drawable = R.drawable.emo_1f503	;				break;
            case 0xE736 :	drawable = R.drawable.emo_000ae	;				break;
            case 0xE737 :	drawable = R.drawable.emo_026a0	;				break;
            case 0xE738 :	drawable = R.drawable.emo_1f232	;				break;
            case 0xE739 :	drawable = R.drawable.emo_1f233	;				break;
            case 0xE73A :	drawable = R.drawable.emo_1f234	;				break;
            case 0xE73B :	drawable = R.drawable.emo_1f235	;				break;
            case 0xE73C :	drawable = R.drawable.emo_02194	;				break;
            case 0xE73D :	drawable = R.drawable.emo_02195	;				break;
            case 0xE73E :	drawable = R.drawable.emo_1f3eb	;				break;
            case 0xE73F :	drawable = R.drawable.emo_1f30a	;				break;
            case 0xE740 :	drawable = R.drawable.emo_1f5fb	;				break;
            case 0xE741 :	drawable = R.drawable.emo_1f33f	;				break;
            case 0xE742 :	drawable = R.drawable.emo_1f352	;				break;
            case 0xE743 :	drawable = R.drawable.emo_1f337	;				break;
            case 0xE744 :	drawable = R.drawable.emo_1f34c	;				break;
            case 0xE745 :	drawable = R.drawable.emo_1f34e	;				break;
            case 0xE746 :	drawable = R.drawable.emo_1f331	;				break;
            case 0xE747 :	drawable = R.drawable.emo_1f341	;				break;
            case 0xE748 :	drawable = R.drawable.emo_1f338	;				break;
            case 0xE749 :	drawable = R.drawable.emo_1f359	;				break;
            case 0xE74A :	drawable = R.drawable.emo_1f370	;				break;
            case 0xE74B :	drawable = R.drawable.emo_1f376	;				break;
            case 0xE74C :	drawable = R.drawable.emo_1f35a	;				break;
            case 0xE74D :	drawable = R.drawable.emo_1f35e	;				break;
            case 0xE74E :	drawable = R.drawable.emo_1f40c	;				break;
            case 0xE74F :	drawable = R.drawable.emo_1f423	;				break;
            case 0xE750 :	drawable = R.drawable.emo_1f427	;				break;
            case 0xE751 :	drawable = R.drawable.emo_1f3a3	;				break;
            case 0xE752 :	drawable = R.drawable.emo_1f60b	;				break;
            case 0xE753 :	drawable = R.drawable.emo_1f601	;				break;
            case 0xE754 :	drawable = R.drawable.emo_1f40e	;				break;
            case 0xE755 :	drawable = R.drawable.emo_1f437	;				break;
            case 0xE756 :	drawable = R.drawable.emo_1f377	;				break;
            // This last case equals the upper bound in isInRange. Any new higher entry needs that
            // bound raised as well, or the guard turns it away before the switch is reached.
            case 0xE757 :	drawable = R.drawable.emo_1f628	;break;
        }

        // The result is a resource id when a case matched and 0 otherwise. Callers can test this
        // one value without calling isInRange first.
        return drawable;
    }

    // Two-codepoint sequences that combine into a single emoji
    @Override
    public int getEmojiResourceId(int codePoint1, int codePoint2) {
        // Any pair that matches neither branch below keeps this 0, which is the same miss value
        // the one-argument lookup uses.
        int result = 0;
        // Order matters. (0xE63E, 0xE63F) returns emo_026c5, but (0xE63F, 0xE63E) matches nothing
        // and returns 0. The single lookups of these two code points return emo_1f304 and
        // emo_02601, so the combined drawable is only reached through this two-argument method.
        if( codePoint1 == 0xE63E
                && codePoint2 == 0xE63F ) {
            result = R.drawable.emo_026c5;
        }
        else if( codePoint1 == 0xE669
                && codePoint2 == 0xE6EF ) {
            result = R.drawable.emo_1f3e9;
        }
        // The method does not call isInRange. The exact comparisons already turn down every other
        // input, so a pair of two valid code points in the block, such as (0xE640, 0xE641), still
        // returns 0 here.
        return result;
    }
};
