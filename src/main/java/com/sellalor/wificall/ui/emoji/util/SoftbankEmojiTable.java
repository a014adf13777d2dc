/*
 * Maps a fixed range of integer codepoints, 0xE001 through 0xE537, to drawable resource ids from
 * the app's generated R class, so that each supported codepoint can be shown as an image. The
 * single-codepoint lookup first checks the value against the range through isInRange. It then
 * picks the resource with one large switch and returns 0 when nothing matches. A separate
 * two-argument lookup recognises three specific ordered pairs of codepoints and returns a resource
 * of its own for each pair. The class keeps no mutable state: its only fields are two constants,
 * and each call depends on nothing but its arguments.
 */
package com.sellalor.wificall.ui.emoji.util;

import com.sellalor.wificall.R;
import com.sellalor.wificall.ui.emoji.EmojiTable;

/**
 * Defines mappings between Softbank specific Android codepoints and emoji resources in
 * this project.
 */
public class SoftbankEmojiTable extends EmojiTable {

	/**
	 * Lowest accepted codepoint, 0xE001 = 57345, which is also the smallest case label in the
	 * switch below. isInRange rejects any value below this, including 0 and every negative int,
	 * before the switch runs.
	 */
	private static final int START_INDEX = 0xE001;
	/**
	 * Highest accepted codepoint, 0xE537 = 58679, which equals the largest case label, case 58679.
	 * Raising this bound without adding case labels would only let more values reach the switch's
	 * default branch, which still yields 0. Lowering it below a case label would make that mapping
	 * unreachable, because the range check runs first.
	 */
	private static final int END_INDEX = 0xE537;

	/**
	 * Inclusive range test on both ends. For example, 57344 returns false, 57345 and 58679 return
	 * true, and 58680 returns false. A true result does not promise a mapping, because the range
	 * has gaps with no case label. For instance, 57500 (0xE09C) lies inside the range, so this
	 * returns true, yet getEmojiResourceId(57500) still returns 0.
	 */
	@Override
	public boolean isInRange(int key) {
		// Both comparisons are inclusive. Any negative key fails the first comparison, so no
		// separate sign check is needed.
		return key >= START_INDEX && key <= END_INDEX;
	}

	/**
	 * Resolves one codepoint to a drawable id in two steps. First it checks the range, then it
	 * switches on the exact value. The result is a nonzero R.drawable id for every listed
	 * codepoint and 0 for everything else. That includes values outside the range and values
	 * inside it that have no case label. This method never consults the two-argument overload.
	 */
	@Override
	public int getEmojiResourceId(int codePoint) {
		// 0 is the "no match" result. Android never assigns 0 as a resource id, so a caller can
		// test the result against 0 to tell a hit from a miss.
		int drawable = 0;
		// Every case label lies between START_INDEX and END_INDEX, so the result would be the same
		// without this check. The check rejects out-of-range values early and ties the switch to
		// the same bounds that isInRange reports.
		if (isInRange(codePoint)) {
			// Case labels are decimal while the bounds are written in hex. Labels are matched by
			// value, so their order in the source does not matter, and Java rejects duplicate
			// labels at compile time. Each case assigns its resource and then breaks. A missing
			// break would fall through into the next case and overwrite the value with that case's
			// drawable.
			switch (codePoint) {
				// First listed block: 57601 to 57690, which is 0xE101 to 0xE15A, 90 contiguous
				// values. For example, 57601 = 0xE100 + 1. The values 57435 to 57600 between the
				// 0xE001 block and this one fall inside the range but have no label, so they
				// return 0.
				case 57601:
					drawable = R.drawable.emo_1f4ea;
					break;
				case 57602:
					drawable = R.drawable.emo_1f4ee;
					break;
				// 57603 also appears as the first element of the ordered pair (57603, 58152) in
				// the two-argument overload. That overload returns a different resource from the
				// one assigned here.
				case 57603:
					drawable = R.drawable.emo_02709;
					break;
				case 57604:
					drawable = R.drawable.emo_1f4f2;
					break;
				case 57605:
					drawable = R.drawable.emo_1f61c;
					break;
				case 57606:
					drawable = R.drawable.emo_1f60d;
					break;
				case 57607:
					drawable = R.drawable.emo_1f631;
					break;
				case 57608:
					drawable = R.drawable.emo_1f613;
					break;
				case 57609:
					drawable = R.drawable.emo_1f435;
					break;
				case 57610:
					drawable = R.drawable.emo_1f419;
					break;
				case 57611:
					drawable = R.drawable.emo_1f437;
					break;
				case 57612:
					drawable = R.drawable.emo_1f47d;
					break;
				case 57613:
					drawable = R.drawable.emo_1f680;
					break;
				case 57614:
					drawable = R.drawable.emo_1f451;
					break;
				case 57615:
					drawable = R.drawable.emo_1f4a1;
					break;
				case 57616:
					drawable = R.drawable.emo_1f331;
					break;
				case 57617:
					drawable = R.drawable.emo_1f48f;
					break;
				case 57618:
					drawable = R.drawable.emo_1f381;
					break;
				case 57619:
					drawable = R.drawable.emo_1f52b;
					break;
				case 57620:
					drawable = R.drawable.emo_1f50d;
					break;
				case 57621:
					drawable = R.drawable.emo_1f3c3;
					break;
				case 57622:
					drawable = R.drawable.emo_1f528;
					break;
				case 57623:
					drawable = R.drawable.emo_1f386;
					break;
				case 57624:
					drawable = R.drawable.emo_1f341;
					break;
				case 57625:
					drawable = R.drawable.emo_1f342;
					break;
				case 57626:
					drawable = R.drawable.emo_1f47f;
					break;
				case 57627:
					drawable = R.drawable.emo_1f47b;
					break;
				case 57628:
					drawable = R.drawable.emo_1f480;
					break;
				case 57629:
					drawable = R.drawable.emo_1f525;
					break;
				case 57630:
					drawable = R.drawable.emo_1f4bc;
					break;
				case 57631:
					drawable = R.drawable.emo_1f4ba;
					break;
				case 57632:
					drawable = R.drawable.emo_1f354;
					break;
				case 57633:
					drawable = R.drawable.emo_026f2;
					break;
				case 57634:
					drawable = R.drawable.emo_026fa;
					break;
				case 57635:
					drawable = R.drawable.emo_02668;
					break;
				case 57636:
					drawable = R.drawable.emo_1f3a1;
					break;
				case 57637:
					drawable = R.drawable.emo_1f3ab;
					break;
				case 57638:
					drawable = R.drawable.emo_1f4bf;
					break;
				case 57639:
					drawable = R.drawable.emo_1f4c0;
					break;
				case 57640:
					drawable = R.drawable.emo_1f4fb;
					break;
				case 57641:
					drawable = R.drawable.emo_1f4fc;
					break;
				case 57642:
					drawable = R.drawable.emo_1f4fa;
					break;
				case 57643:
					drawable = R.drawable.emo_1f47e;
					break;
				case 57644:
					drawable = R.drawable.emo_0303d;
					break;
				case 57645:
					drawable = R.drawable.emo_1f004;
					break;
				case 57646:
					drawable = R.drawable.emo_1f19a;
					break;
				case 57647:
					drawable = R.drawable.emo_1f4b0;
					break;
				case 57648:
					drawable = R.drawable.emo_1f3af;
					break;
				case 57649:
					drawable = R.drawable.emo_1f3c6;
					break;
				case 57650:
					drawable = R.drawable.emo_1f3c1;
					break;
				case 57651:
					drawable = R.drawable.emo_1f3b0;
					break;
				case 57652:
					drawable = R.drawable.emo_1f40e;
					break;
				case 57653:
					drawable = R.drawable.emo_1f6a4;
					break;
				case 57654:
					drawable = R.drawable.emo_1f6b2;
					break;
				case 57655:
					drawable = R.drawable.emo_1f6a7;
					break;
				case 57656:
					drawable = R.drawable.emo_1f6b9;
					break;
				case 57657:
					drawable = R.drawable.emo_1f6ba;
					break;
				case 57658:
					drawable = R.drawable.emo_1f6bc;
					break;
				case 57659:
					drawable = R.drawable.emo_1f489;
					break;
				case 57660:
					drawable = R.drawable.emo_1f4a4;
					break;
				case 57661:
					drawable = R.drawable.emo_026a1;
					break;
				case 57662:
					drawable = R.drawable.emo_1f460;
					break;
				case 57663:
					drawable = R.drawable.emo_1f6c0;
					break;
				case 57664:
					drawable = R.drawable.emo_1f6bd;
					break;
				case 57665:
					drawable = R.drawable.emo_1f50a;
					break;
				case 57666:
					drawable = R.drawable.emo_1f4e2;
					break;
				case 57667:
					drawable = R.drawable.emo_1f38c;
					break;
				case 57668:
					drawable = R.drawable.emo_1f50f;
					break;
				case 57669:
					drawable = R.drawable.emo_1f513;
					break;
				case 57670:
					drawable = R.drawable.emo_1f306;
					break;
				case 57671:
					drawable = R.drawable.emo_1f373;
					break;
				case 57672:
					drawable = R.drawable.emo_1f4c7;
					break;
				case 57673:
					drawable = R.drawable.emo_1f4b1;
					break;
				case 57674:
					drawable = R.drawable.emo_1f4b9;
					break;
				case 57675:
					drawable = R.drawable.emo_1f4e1;
					break;
				case 57676:
					drawable = R.drawable.emo_1f4aa;
					break;
				case 57677:
					drawable = R.drawable.emo_1f3e6;
					break;
				case 57678:
					drawable = R.drawable.emo_1f6a5;
					break;
				case 57679:
					drawable = R.drawable.emo_1f17f;
					break;
				case 57680:
					drawable = R.drawable.emo_1f68f;
					break;
				case 57681:
					drawable = R.drawable.emo_1f6bb;
					break;
				case 57682:
					drawable = R.drawable.emo_1f46e;
					break;
				case 57683:
					drawable = R.drawable.emo_1f3e3;
					break;
				case 57684:
					drawable = R.drawable.emo_1f3e7;
					break;
				case 57685:
					drawable = R.drawable.emo_1f3e5;
					break;
				case 57686:
					drawable = R.drawable.emo_1f3ea;
					break;
				case 57687:
					drawable = R.drawable.emo_1f3eb;
					break;
				case 57688:
					drawable = R.drawable.emo_1f3e8;
					break;
				case 57689:
					drawable = R.drawable.emo_1f68c;
					break;
				case 57690:
					drawable = R.drawable.emo_1f695;
					break;
				// Next block: 57857 to 57939, which is 0xE201 to 0xE253, 83 contiguous values. The
				// values 57691 to 57856 just before it are in range but unlabelled, so they fall
				// to default and return 0.
				case 57857:
					drawable = R.drawable.emo_1f6b6;
					break;
				case 57858:
					drawable = R.drawable.emo_1f6a2;
					break;
				case 57859:
					drawable = R.drawable.emo_1f201;
					break;
				case 57860:
					drawable = R.drawable.emo_1f49f;
					break;
				case 57861:
					drawable = R.drawable.emo_02734;
					break;
				case 57862:
					drawable = R.drawable.emo_02733;
					break;
				case 57863:
					drawable = R.drawable.emo_1f51e;
					break;
				case 57864:
					drawable = R.drawable.emo_1f6ad;
					break;
				case 57865:
					drawable = R.drawable.emo_1f530;
					break;
				case 57866:
					drawable = R.drawable.emo_0267f;
					break;
				case 57867:
					drawable = R.drawable.emo_1f4f6;
					break;
				case 57868:
					drawable = R.drawable.emo_02665;
					break;
				case 57869:
					drawable = R.drawable.emo_02666;
					break;
				case 57870:
					drawable = R.drawable.emo_02660;
					break;
				case 57871:
					drawable = R.drawable.emo_02663;
					break;
				case 57872:
					drawable = R.drawable.emo_00023_020e3;
					break;
				case 57873:
					drawable = R.drawable.emo_027bf;
					break;
				case 57874:
					drawable = R.drawable.emo_1f195;
					break;
				case 57875:
					drawable = R.drawable.emo_1f199;
					break;
				case 57876:
					drawable = R.drawable.emo_1f192;
					break;
				case 57877:
					drawable = R.drawable.emo_1f236;
					break;
				case 57878:
					drawable = R.drawable.emo_1f21a;
					break;
				case 57879:
					drawable = R.drawable.emo_1f237;
					break;
				case 57880:
					drawable = R.drawable.emo_1f238;
					break;
				case 57881:
					drawable = R.drawable.emo_1f534;
					break;
				case 57882:
					drawable = R.drawable.emo_1f532;
					break;
				case 57883:
					drawable = R.drawable.emo_1f533;
					break;
				case 57884:
					drawable = R.drawable.emo_00031_020e3;
					break;
				case 57885:
					drawable = R.drawable.emo_00032_020e3;
					break;
				case 57886:
					drawable = R.drawable.emo_00033_020e3;
					break;
				case 57887:
					drawable = R.drawable.emo_00034_020e3;
					break;
				case 57888:
					drawable = R.drawable.emo_00035_020e3;
					break;
				case 57889:
					drawable = R.drawable.emo_00036_020e3;
					break;
				case 57890:
					drawable = R.drawable.emo_00037_020e3;
					break;
				case 57891:
					drawable = R.drawable.emo_00038_020e3;
					break;
				case 57892:
					drawable = R.drawable.emo_00039_020e3;
					break;
				case 57893:
					drawable = R.drawable.emo_00030_020e3;
					break;
				case 57894:
					drawable = R.drawable.emo_1f250;
					break;
				case 57895:
					drawable = R.drawable.emo_1f239;
					break;
				case 57896:
					drawable = R.drawable.emo_1f202;
					break;
				case 57897:
					drawable = R.drawable.emo_1f194;
					break;
				case 57898:
					drawable = R.drawable.emo_1f235;
					break;
				case 57899:
					drawable = R.drawable.emo_1f233;
					break;
				case 57900:
					drawable = R.drawable.emo_1f22f;
					break;
				case 57901:
					drawable = R.drawable.emo_1f23a;
					break;
				case 57902:
					drawable = R.drawable.emo_1f446;
					break;
				case 57903:
					drawable = R.drawable.emo_1f447;
					break;
				case 57904:
					drawable = R.drawable.emo_1f448;
					break;
				case 57905:
					drawable = R.drawable.emo_1f449;
					break;
				case 57906:
					drawable = R.drawable.emo_02b06;
					break;
				case 57907:
					drawable = R.drawable.emo_02b07;
					break;
				case 57908:
					drawable = R.drawable.emo_027a1;
					break;
				case 57909:
					drawable = R.drawable.emo_1f519;
					break;
				case 57910:
					drawable = R.drawable.emo_02197;
					break;
				case 57911:
					drawable = R.drawable.emo_02196;
					break;
				case 57912:
					drawable = R.drawable.emo_02198;
					break;
				case 57913:
					drawable = R.drawable.emo_02199;
					break;
				case 57914:
					drawable = R.drawable.emo_025b6;
					break;
				case 57915:
					drawable = R.drawable.emo_025c0;
					break;
				case 57916:
					drawable = R.drawable.emo_023e9;
					break;
				case 57917:
					drawable = R.drawable.emo_023ea;
					break;
				case 57918:
					drawable = R.drawable.emo_1f52e;
					break;
				case 57919:
					drawable = R.drawable.emo_02648;
					break;
				case 57920:
					drawable = R.drawable.emo_02649;
					break;
				case 57921:
					drawable = R.drawable.emo_0264a;
					break;
				case 57922:
					drawable = R.drawable.emo_0264b;
					break;
				case 57923:
					drawable = R.drawable.emo_0264c;
					break;
				case 57924:
					drawable = R.drawable.emo_0264d;
					break;
				case 57925:
					drawable = R.drawable.emo_0264e;
					break;
				case 57926:
					drawable = R.drawable.emo_0264f;
					break;
				case 57927:
					drawable = R.drawable.emo_02650;
					break;
				case 57928:
					drawable = R.drawable.emo_02651;
					break;
				case 57929:
					drawable = R.drawable.emo_02652;
					break;
				case 57930:
					drawable = R.drawable.emo_02653;
					break;
				case 57931:
					drawable = R.drawable.emo_026ce;
					break;
				case 57932:
					drawable = R.drawable.emo_1f51d;
					break;
				case 57933:
					drawable = R.drawable.emo_1f197;
					break;
				case 57934:
					drawable = R.drawable.emo_000a9;
					break;
				case 57935:
					drawable = R.drawable.emo_000ae;
					break;
				case 57936:
					drawable = R.drawable.emo_1f4f3;
					break;
				case 57937:
					drawable = R.drawable.emo_1f4f4;
					break;
				case 57938:
					drawable = R.drawable.emo_026a0;
					break;
				case 57939:
					drawable = R.drawable.emo_1f481;
					break;
				// Next block: 58113 to 58189, which is 0xE301 to 0xE34D, 77 contiguous values. The
				// values 57940 to 58112 before it have no label and return 0.
				case 58113:
					drawable = R.drawable.emo_1f4c3;
					break;
				case 58114:
					drawable = R.drawable.emo_1f454;
					break;
				case 58115:
					drawable = R.drawable.emo_1f33a;
					break;
				case 58116:
					drawable = R.drawable.emo_1f337;
					break;
				case 58117:
					drawable = R.drawable.emo_1f33b;
					break;
				case 58118:
					drawable = R.drawable.emo_1f490;
					break;
				case 58119:
					drawable = R.drawable.emo_1f334;
					break;
				case 58120:
					drawable = R.drawable.emo_1f335;
					break;
				case 58121:
					drawable = R.drawable.emo_1f6be;
					break;
				case 58122:
					drawable = R.drawable.emo_1f3a7;
					break;
				case 58123:
					drawable = R.drawable.emo_1f376;
					break;
				case 58124:
					drawable = R.drawable.emo_1f37b;
					break;
				case 58125:
					drawable = R.drawable.emo_03297;
					break;
				case 58126:
					drawable = R.drawable.emo_1f6ac;
					break;
				case 58127:
					drawable = R.drawable.emo_1f48a;
					break;
				case 58128:
					drawable = R.drawable.emo_1f388;
					break;
				case 58129:
					drawable = R.drawable.emo_1f4a3;
					break;
				case 58130:
					drawable = R.drawable.emo_1f389;
					break;
				case 58131:
					drawable = R.drawable.emo_02702;
					break;
				case 58132:
					drawable = R.drawable.emo_1f380;
					break;
				case 58133:
					drawable = R.drawable.emo_03299;
					break;
				case 58134:
					drawable = R.drawable.emo_1f4bd;
					break;
				case 58135:
					drawable = R.drawable.emo_1f4e3;
					break;
				case 58136:
					drawable = R.drawable.emo_1f452;
					break;
				case 58137:
					drawable = R.drawable.emo_1f457;
					break;
				case 58138:
					drawable = R.drawable.emo_1f461;
					break;
				case 58139:
					drawable = R.drawable.emo_1f462;
					break;
				case 58140:
					drawable = R.drawable.emo_1f484;
					break;
				case 58141:
					drawable = R.drawable.emo_1f485;
					break;
				case 58142:
					drawable = R.drawable.emo_1f486;
					break;
				case 58143:
					drawable = R.drawable.emo_1f487;
					break;
				case 58144:
					drawable = R.drawable.emo_1f488;
					break;
				case 58145:
					drawable = R.drawable.emo_1f458;
					break;
				case 58146:
					drawable = R.drawable.emo_1f459;
					break;
				case 58147:
					drawable = R.drawable.emo_1f45c;
					break;
				case 58148:
					drawable = R.drawable.emo_1f3ac;
					break;
				case 58149:
					drawable = R.drawable.emo_1f514;
					break;
				case 58150:
					drawable = R.drawable.emo_1f3b6;
					break;
				case 58151:
					drawable = R.drawable.emo_1f493;
					break;
				// 58152 is also the second element of the pair (57603, 58152) in the two-argument
				// overload. Alone, it resolves only to the resource assigned here.
				case 58152:
					drawable = R.drawable.emo_1f497;
					break;
				case 58153:
					drawable = R.drawable.emo_1f498;
					break;
				case 58154:
					drawable = R.drawable.emo_1f499;
					break;
				case 58155:
					drawable = R.drawable.emo_1f49a;
					break;
				case 58156:
					drawable = R.drawable.emo_1f49b;
					break;
				case 58157:
					drawable = R.drawable.emo_1f49c;
					break;
				case 58158:
					drawable = R.drawable.emo_02728;
					break;
				case 58159:
					drawable = R.drawable.emo_02b50;
					break;
				case 58160:
					drawable = R.drawable.emo_1f4a8;
					break;
				// 58161 is also the second element of the pair (58389, 58161) in the two-argument
				// overload.
				case 58161:
					drawable = R.drawable.emo_1f4a6;
					break;
				case 58162:
					drawable = R.drawable.emo_02b55;
					break;
				case 58163:
					drawable = R.drawable.emo_02716;
					break;
				case 58164:
					drawable = R.drawable.emo_1f4a2;
					break;
				case 58165:
					drawable = R.drawable.emo_1f31f;
					break;
				case 58166:
					drawable = R.drawable.emo_02754;
					break;
				case 58167:
					drawable = R.drawable.emo_02755;
					break;
				case 58168:
					drawable = R.drawable.emo_1f375;
					break;
				case 58169:
					drawable = R.drawable.emo_1f35e;
					break;
				case 58170:
					drawable = R.drawable.emo_1f366;
					break;
				case 58171:
					drawable = R.drawable.emo_1f35f;
					break;
				case 58172:
					drawable = R.drawable.emo_1f361;
					break;
				case 58173:
					drawable = R.drawable.emo_1f358;
					break;
				case 58174:
					drawable = R.drawable.emo_1f35a;
					break;
				case 58175:
					drawable = R.drawable.emo_1f35d;
					break;
				case 58176:
					drawable = R.drawable.emo_1f35c;
					break;
				case 58177:
					drawable = R.drawable.emo_1f35b;
					break;
				case 58178:
					drawable = R.drawable.emo_1f359;
					break;
				case 58179:
					drawable = R.drawable.emo_1f362;
					break;
				case 58180:
					drawable = R.drawable.emo_1f363;
					break;
				case 58181:
					drawable = R.drawable.emo_1f34e;
					break;
				case 58182:
					drawable = R.drawable.emo_1f34a;
					break;
				case 58183:
					drawable = R.drawable.emo_1f353;
					break;
				case 58184:
					drawable = R.drawable.emo_1f349;
					break;
				case 58185:
					drawable = R.drawable.emo_1f345;
					break;
				case 58186:
					drawable = R.drawable.emo_1f346;
					break;
				case 58187:
					drawable = R.drawable.emo_1f382;
					break;
				case 58188:
					drawable = R.drawable.emo_1f371;
					break;
				case 58189:
					drawable = R.drawable.emo_1f372;
					break;
				// Next block: 58369 to 58444, which is 0xE401 to 0xE44C, 76 contiguous values. The
				// values 58190 to 58368 before it have no label and return 0.
				case 58369:
					drawable = R.drawable.emo_1f625;
					break;
				case 58370:
					drawable = R.drawable.emo_1f60f;
					break;
				case 58371:
					drawable = R.drawable.emo_1f614;
					break;
				case 58372:
					drawable = R.drawable.emo_1f601;
					break;
				case 58373:
					drawable = R.drawable.emo_1f609;
					break;
				case 58374:
					drawable = R.drawable.emo_1f623;
					break;
				case 58375:
					drawable = R.drawable.emo_1f4ab;
					break;
				case 58376:
					drawable = R.drawable.emo_1f62a;
					break;
				case 58377:
					drawable = R.drawable.emo_1f445;
					break;
				case 58378:
					drawable = R.drawable.emo_1f606;
					break;
				case 58379:
					drawable = R.drawable.emo_1f628;
					break;
				case 58380:
					drawable = R.drawable.emo_1f637;
					break;
				case 58381:
					drawable = R.drawable.emo_1f633;
					break;
				case 58382:
					drawable = R.drawable.emo_1f612;
					break;
				case 58383:
					drawable = R.drawable.emo_1f630;
					break;
				case 58384:
					drawable = R.drawable.emo_1f632;
					break;
				case 58385:
					drawable = R.drawable.emo_1f62d;
					break;
				case 58386:
					drawable = R.drawable.emo_1f602;
					break;
				case 58387:
					drawable = R.drawable.emo_1f622;
					break;
				case 58388:
					drawable = R.drawable.emo_0263a;
					break;
				// 58389 is also the first element of the pair (58389, 58161) in the two-argument
				// overload, which returns a resource distinct from this one.
				case 58389:
					drawable = R.drawable.emo_1f604;
					break;
				case 58390:
					drawable = R.drawable.emo_1f621;
					break;
				case 58391:
					drawable = R.drawable.emo_1f61a;
					break;
				case 58392:
					drawable = R.drawable.emo_1f618;
					break;
				case 58393:
					drawable = R.drawable.emo_1f440;
					break;
				case 58394:
					drawable = R.drawable.emo_1f443;
					break;
				case 58395:
					drawable = R.drawable.emo_1f442;
					break;
				case 58396:
					drawable = R.drawable.emo_1f444;
					break;
				case 58397:
					drawable = R.drawable.emo_1f64f;
					break;
				case 58398:
					drawable = R.drawable.emo_1f44b;
					break;
				case 58399:
					drawable = R.drawable.emo_1f44f;
					break;
				case 58400:
					drawable = R.drawable.emo_1f44c;
					break;
				case 58401:
					drawable = R.drawable.emo_1f44e;
					break;
				case 58402:
					drawable = R.drawable.emo_1f450;
					break;
				case 58403:
					drawable = R.drawable.emo_1f645;
					break;
				case 58404:
					drawable = R.drawable.emo_1f646;
					break;
				case 58405:
					drawable = R.drawable.emo_1f491;
					break;
				case 58406:
					drawable = R.drawable.emo_1f647;
					break;
				case 58407:
					drawable = R.drawable.emo_1f64c;
					break;
				case 58408:
					drawable = R.drawable.emo_1f46b;
					break;
				case 58409:
					drawable = R.drawable.emo_1f46f;
					break;
				case 58410:
					drawable = R.drawable.emo_1f3c0;
					break;
				case 58411:
					drawable = R.drawable.emo_1f3c8;
					break;
				case 58412:
					drawable = R.drawable.emo_1f3b1;
					break;
				case 58413:
					drawable = R.drawable.emo_1f3ca;
					break;
				case 58414:
					drawable = R.drawable.emo_1f699;
					break;
				case 58415:
					drawable = R.drawable.emo_1f69a;
					break;
				case 58416:
					drawable = R.drawable.emo_1f692;
					break;
				case 58417:
					drawable = R.drawable.emo_1f691;
					break;
				case 58418:
					drawable = R.drawable.emo_1f693;
					break;
				case 58419:
					drawable = R.drawable.emo_1f3a2;
					break;
				case 58420:
					drawable = R.drawable.emo_1f687;
					break;
				case 58421:
					drawable = R.drawable.emo_1f684;
					break;
				case 58422:
					drawable = R.drawable.emo_1f38d;
					break;
				case 58423:
					drawable = R.drawable.emo_1f49d;
					break;
				case 58424:
					drawable = R.drawable.emo_1f38e;
					break;
				case 58425:
					drawable = R.drawable.emo_1f393;
					break;
				case 58426:
					drawable = R.drawable.emo_1f392;
					break;
				case 58427:
					drawable = R.drawable.emo_1f38f;
					break;
				case 58428:
					drawable = R.drawable.emo_1f302;
					break;
				case 58429:
					drawable = R.drawable.emo_1f492;
					break;
				case 58430:
					drawable = R.drawable.emo_1f30a;
					break;
				case 58431:
					drawable = R.drawable.emo_1f367;
					break;
				case 58432:
					drawable = R.drawable.emo_1f387;
					break;
				case 58433:
					drawable = R.drawable.emo_1f41a;
					break;
				case 58434:
					drawable = R.drawable.emo_1f390;
					break;
				case 58435:
					drawable = R.drawable.emo_1f300;
					break;
				case 58436:
					drawable = R.drawable.emo_1f33e;
					break;
				case 58437:
					drawable = R.drawable.emo_1f383;
					break;
				case 58438:
					drawable = R.drawable.emo_1f391;
					break;
				case 58439:
					drawable = R.drawable.emo_1f343;
					break;
				case 58440:
					drawable = R.drawable.emo_1f385;
					break;
				case 58441:
					drawable = R.drawable.emo_1f305;
					break;
				case 58442:
					drawable = R.drawable.emo_1f307;
					break;
				case 58443:
					drawable = R.drawable.emo_1f303;
					break;
				case 58444:
					drawable = R.drawable.emo_1f308;
					break;
				// Last high block: 58625 to 58679, which is 0xE501 to 0xE537. Of those 55 values,
				// 54 have labels, because 58634 (0xE50A) is skipped. The values 58445 to 58624
				// before the block have no label and return 0.
				case 58625:
					drawable = R.drawable.emo_1f3e9;
					break;
				case 58626:
					drawable = R.drawable.emo_1f3a8;
					break;
				case 58627:
					drawable = R.drawable.emo_1f3a9;
					break;
				case 58628:
					drawable = R.drawable.emo_1f3ec;
					break;
				case 58629:
					drawable = R.drawable.emo_1f3ef;
					break;
				case 58630:
					drawable = R.drawable.emo_1f3f0;
					break;
				case 58631:
					drawable = R.drawable.emo_1f3a6;
					break;
				case 58632:
					drawable = R.drawable.emo_1f3ed;
					break;
				case 58633:
					drawable = R.drawable.emo_1f5fc;
					break;
				// 58635 follows 58633 with no label for 58634 in between. A lookup of 58634 passes
				// isInRange, reaches the default branch, and returns 0.
				case 58635:
					drawable = R.drawable.emo_1f1ef_1f1f5;
					break;
				case 58636:
					drawable = R.drawable.emo_1f1fa_1f1f8;
					break;
				case 58637:
					drawable = R.drawable.emo_1f1eb_1f1f7;
					break;
				case 58638:
					drawable = R.drawable.emo_1f1e9_1f1ea;
					break;
				case 58639:
					drawable = R.drawable.emo_1f1ee_1f1f9;
					break;
				case 58640:
					drawable = R.drawable.emo_1f1ec_1f1e7;
					break;
				case 58641:
					drawable = R.drawable.emo_1f1ea_1f1f8;
					break;
				case 58642:
					drawable = R.drawable.emo_1f1f7_1f1fa;
					break;
				case 58643:
					drawable = R.drawable.emo_1f1e8_1f1f3;
					break;
				case 58644:
					drawable = R.drawable.emo_1f1f0_1f1f7;
					break;
				case 58645:
					drawable = R.drawable.emo_1f471;
					break;
				case 58646:
					drawable = R.drawable.emo_1f472;
					break;
				case 58647:
					drawable = R.drawable.emo_1f473;
					break;
				case 58648:
					drawable = R.drawable.emo_1f474;
					break;
				case 58649:
					drawable = R.drawable.emo_1f475;
					break;
				case 58650:
					drawable = R.drawable.emo_1f476;
					break;
				case 58651:
					drawable = R.drawable.emo_1f477;
					break;
				case 58652:
					drawable = R.drawable.emo_1f478;
					break;
				case 58653:
					drawable = R.drawable.emo_1f5fd;
					break;
				case 58654:
					drawable = R.drawable.emo_1f482;
					break;
				case 58655:
					drawable = R.drawable.emo_1f483;
					break;
				case 58656:
					drawable = R.drawable.emo_1f42c;
					break;
				case 58657:
					drawable = R.drawable.emo_1f426;
					break;
				case 58658:
					drawable = R.drawable.emo_1f420;
					break;
				case 58659:
					drawable = R.drawable.emo_1f423;
					break;
				case 58660:
					drawable = R.drawable.emo_1f439;
					break;
				case 58661:
					drawable = R.drawable.emo_1f41b;
					break;
				case 58662:
					drawable = R.drawable.emo_1f418;
					break;
				case 58663:
					drawable = R.drawable.emo_1f428;
					break;
				case 58664:
					drawable = R.drawable.emo_1f412;
					break;
				case 58665:
					drawable = R.drawable.emo_1f411;
					break;
				case 58666:
					drawable = R.drawable.emo_1f43a;
					break;
				case 58667:
					drawable = R.drawable.emo_1f42e;
					break;
				case 58668:
					drawable = R.drawable.emo_1f430;
					break;
				case 58669:
					drawable = R.drawable.emo_1f40d;
					break;
				case 58670:
					drawable = R.drawable.emo_1f414;
					break;
				case 58671:
					drawable = R.drawable.emo_1f417;
					break;
				case 58672:
					drawable = R.drawable.emo_1f42b;
					break;
				case 58673:
					drawable = R.drawable.emo_1f438;
					break;
				case 58674:
					drawable = R.drawable.emo_1f170;
					break;
				case 58675:
					drawable = R.drawable.emo_1f171;
					break;
				case 58676:
					drawable = R.drawable.emo_1f18e;
					break;
				case 58677:
					drawable = R.drawable.emo_1f17e;
					break;
				case 58678:
					drawable = R.drawable.emo_1f43e;
					break;
				// 58679 equals END_INDEX, so this is the highest value that can ever match.
				case 58679:
					drawable = R.drawable.emo_02122;
					break;
				// The lowest block, 57345 to 57434 (0xE001 to 0xE05A, 90 contiguous values), is
				// listed last here. Switch labels match by value, so this position does not affect
				// lookups. 57345 itself equals START_INDEX.
				case 57345:
					drawable = R.drawable.emo_1f466;
					break;
				case 57346:
					drawable = R.drawable.emo_1f467;
					break;
				case 57347:
					drawable = R.drawable.emo_1f48b;
					break;
				case 57348:
					drawable = R.drawable.emo_1f468;
					break;
				case 57349:
					drawable = R.drawable.emo_1f469;
					break;
				case 57350:
					drawable = R.drawable.emo_1f455;
					break;
				case 57351:
					drawable = R.drawable.emo_1f45e;
					break;
				case 57352:
					drawable = R.drawable.emo_1f4f7;
					break;
				case 57353:
					drawable = R.drawable.emo_0260e;
					break;
				case 57354:
					drawable = R.drawable.emo_1f4f1;
					break;
				case 57355:
					drawable = R.drawable.emo_1f4e0;
					break;
				case 57356:
					drawable = R.drawable.emo_1f4bb;
					break;
				case 57357:
					drawable = R.drawable.emo_1f44a;
					break;
				case 57358:
					drawable = R.drawable.emo_1f44d;
					break;
				case 57359:
					drawable = R.drawable.emo_0261d;
					break;
				case 57360:
					drawable = R.drawable.emo_0270a;
					break;
				case 57361:
					drawable = R.drawable.emo_0270c;
					break;
				case 57362:
					drawable = R.drawable.emo_0270b;
					break;
				case 57363:
					drawable = R.drawable.emo_1f3bf;
					break;
				case 57364:
					drawable = R.drawable.emo_026f3;
					break;
				case 57365:
					drawable = R.drawable.emo_1f3be;
					break;
				case 57366:
					drawable = R.drawable.emo_026be;
					break;
				case 57367:
					drawable = R.drawable.emo_1f3c4;
					break;
				case 57368:
					drawable = R.drawable.emo_026bd;
					break;
				case 57369:
					drawable = R.drawable.emo_1f3a3;
					break;
				case 57370:
					drawable = R.drawable.emo_1f434;
					break;
				case 57371:
					drawable = R.drawable.emo_1f697;
					break;
				case 57372:
					drawable = R.drawable.emo_026f5;
					break;
				case 57373:
					drawable = R.drawable.emo_02708;
					break;
				case 57374:
					drawable = R.drawable.emo_1f683;
					break;
				case 57375:
					drawable = R.drawable.emo_1f685;
					break;
				case 57376:
					drawable = R.drawable.emo_02753;
					break;
				case 57377:
					drawable = R.drawable.emo_02757;
					break;
				case 57378:
					drawable = R.drawable.emo_02764;
					break;
				case 57379:
					drawable = R.drawable.emo_1f494;
					break;
				case 57380:
					drawable = R.drawable.emo_1f550;
					break;
				case 57381:
					drawable = R.drawable.emo_1f551;
					break;
				case 57382:
					drawable = R.drawable.emo_1f552;
					break;
				case 57383:
					drawable = R.drawable.emo_1f553;
					break;
				case 57384:
					drawable = R.drawable.emo_1f554;
					break;
				case 57385:
					drawable = R.drawable.emo_1f555;
					break;
				case 57386:
					drawable = R.drawable.emo_1f556;
					break;
				case 57387:
					drawable = R.drawable.emo_1f557;
					break;
				case 57388:
					drawable = R.drawable.emo_1f558;
					break;
				case 57389:
					drawable = R.drawable.emo_1f559;
					break;
				case 57390:
					drawable = R.drawable.emo_1f55a;
					break;
				case 57391:
					drawable = R.drawable.emo_1f55b;
					break;
				case 57392:
					drawable = R.drawable.emo_1f338;
					break;
				case 57393:
					drawable = R.drawable.emo_1f531;
					break;
				case 57394:
					drawable = R.drawable.emo_1f339;
					break;
				case 57395:
					drawable = R.drawable.emo_1f384;
					break;
				case 57396:
					drawable = R.drawable.emo_1f48d;
					break;
				case 57397:
					drawable = R.drawable.emo_1f48e;
					break;
				case 57398:
					drawable = R.drawable.emo_1f3e0;
					break;
				case 57399:
					drawable = R.drawable.emo_026ea;
					break;
				case 57400:
					drawable = R.drawable.emo_1f3e2;
					break;
				case 57401:
					drawable = R.drawable.emo_1f689;
					break;
				case 57402:
					drawable = R.drawable.emo_026fd;
					break;
				case 57403:
					drawable = R.drawable.emo_1f5fb;
					break;
				case 57404:
					drawable = R.drawable.emo_1f3a4;
					break;
				case 57405:
					drawable = R.drawable.emo_1f3a5;
					break;
				case 57406:
					drawable = R.drawable.emo_1f3b5;
					break;
				case 57407:
					drawable = R.drawable.emo_1f511;
					break;
				case 57408:
					drawable = R.drawable.emo_1f3b7;
					break;
				case 57409:
					drawable = R.drawable.emo_1f3b8;
					break;
				case 57410:
					drawable = R.drawable.emo_1f3ba;
					break;
				case 57411:
					drawable = R.drawable.emo_1f374;
					break;
				case 57412:
					drawable = R.drawable.emo_1f377;
					break;
				case 57413:
					drawable = R.drawable.emo_02615;
					break;
				case 57414:
					drawable = R.drawable.emo_1f370;
					break;
				case 57415:
					drawable = R.drawable.emo_1f37a;
					break;
				case 57416:
					drawable = R.drawable.emo_026c4;
					break;
				// 57417, paired after 57418, also forms the pair (57418, 57417) in the
				// two-argument overload. There the pair maps to a resource unlike either single
				// lookup.
				case 57417:
					drawable = R.drawable.emo_02601;
					break;
				// 57418 is the first element of the pair (57418, 57417) in the two-argument
				// overload. The pair's resource differs both from this one and from the one for
				// 57417.
				case 57418:
					drawable = R.drawable.emo_02600;
					break;
				case 57419:
					drawable = R.drawable.emo_02614;
					break;
				case 57420:
					drawable = R.drawable.emo_1f313;
					break;
				case 57421:
					drawable = R.drawable.emo_1f304;
					break;
				case 57422:
					drawable = R.drawable.emo_1f47c;
					break;
				case 57423:
					drawable = R.drawable.emo_1f431;
					break;
				case 57424:
					drawable = R.drawable.emo_1f42f;
					break;
				case 57425:
					drawable = R.drawable.emo_1f43b;
					break;
				case 57426:
					drawable = R.drawable.emo_1f429;
					break;
				case 57427:
					drawable = R.drawable.emo_1f42d;
					break;
				case 57428:
					drawable = R.drawable.emo_1f433;
					break;
				case 57429:
					drawable = R.drawable.emo_1f427;
					break;
				case 57430:
					drawable = R.drawable.emo_1f60a;
					break;
				case 57431:
					drawable = R.drawable.emo_1f603;
					break;
				case 57432:
					drawable = R.drawable.emo_1f61e;
					break;
				case 57433:
					drawable = R.drawable.emo_1f620;
					break;
				case 57434:
					drawable = R.drawable.emo_1f4a9;
					break;
				// Reached only for in-range values without a label, such as 57500 or 58634.
				// drawable keeps its initial 0.
				default:
					break;
			}
		}
		// Single exit point, shared by out-of-range input, unmatched input and every successful
		// match.
		return drawable;
	}

	/**
	 * Resolves an exact ordered pair of codepoints to one drawable id. It recognises three pairs
	 * and returns 0 for every other combination. It does not call isInRange and does not fall back
	 * to the single-codepoint lookup. A pair that matches nothing here therefore returns 0, even
	 * when both codepoints resolve individually.
	 */
	@Override
	public int getEmojiResourceId(int codePoint1, int codePoint2) {
		// Uses the same 0 "no match" result as the single-codepoint lookup, so callers can handle
		// misses the same way for both overloads.
		int drawable = 0;
		// Order matters because each branch compares codepoint1 and codepoint2 against fixed
		// positions. For example, (57418, 57417) returns this resource, while the reversed (57417,
		// 57418) matches no branch and returns 0.
		if (codePoint1 == 57418 && codePoint2 == 57417) {
			drawable = R.drawable.emo_026c5;
		} else if (codePoint1 == 57603 && codePoint2 == 58152) {
			drawable = R.drawable.emo_1f48c;
		} else if(codePoint1 == 58389 && codePoint2 == 58161) {
			drawable = R.drawable.emo_1f605;
		}
		// Returns 0 unless exactly one of the three ordered pairs above matched.
		return drawable;
	}
}
