/*
 * Converts between spinner ordinals, ISO region codes and calling codes. Countries holds both
 * codes for each entry. fillCountryMap builds a region-code-to-ordinal index on first use.
 * getCountrycode consults that index first and falls back to libphonenumber for regions outside
 * the enum. The index getters share one bounds check and return null for any ordinal outside the
 * enum.
 */
package com.selnevan.ello.activation;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.selnevan.ello.activation.dto.KinLog;

import java.util.HashMap;
import java.util.Locale;

/**
 * Countries and their international dialling codes (ITU-T E.164). The ordinal of each Countries
 * constant is its position in the country spinner (R.array.country_arrays) minus one, since the
 * spinner's first entry is a header. CountryCodeFinder returns these ordinals for a typed number.
 */
public class CountryCodes {
	private static final String TAG = "SmartChat:CountryCodes";

	/**
	 * Declaration order is the contract: inserting, removing or reordering a constant shifts every
	 * later ordinal, and with it every spinner mapping. Many constants share a calling code
	 * (CANADA and UNITED_STATES both use "1"), so a calling code alone does not identify a
	 * constant. Of the 271 constants, ordinals 0 (AFGHANISTAN) through 248 (ZIMBABWE) are
	 * countries and 249 (ABKHAZIA) through 270 are the extra dialling areas.
	 */
	public enum Countries {
		AFGHANISTAN("af", "93"),
		ALAND_ISLANDS("ax", "358"),
		ALBANIA("al", "355"),
		ALGERIA("dz", "213"),
		AMERICAN_SAMOA("as", "1"),
		ANDORRA("ad", "376"),
		ANGOLA("ao", "244"),
		ANGUILLA("ai", "1"),
		ANTARCTICA("aq", "672"),
		ANTIGUA_AND_BARBUDA("ag", "1"),
		ARGENTINA("ar", "54"),
		ARMENIA("am", "374"),
		ARUBA("aw", "297"),
		AUSTRALIA("au", "61"),
		AUSTRIA("at", "43"),
		AZERBAIJAN("az", "994"),
		BAHAMAS("bs", "1"),
		BAHRAIN("bh", "973"),
		BANGLADESH("bd", "880"),
		BARBADOS("bb", "1"),
		BELARUS("by", "375"),
		BELGIUM("be", "32"),
		BELIZE("bz", "501"),
		BENIN("bj", "229"),
		BERMUDA("bm", "1"),
		BHUTAN("bt", "975"),
		BOLIVIA("bo", "591"),
		/**
		 * "bq" is shared with BONAIRE (252) and SABA, so getCountrycode("bq") resolves to this
		 * constant, ordinal 27.
		 */
		CARIBBEAN_NETHERLANDS("bq", "599"),
		BOSNIA_AND_HERZEGOVINA("ba", "387"),
		BOTSWANA("bw", "267"),
		BOUVET_ISLAND("bv", "47"),
		BRAZIL("br", "55"),
		BRITISH_INDIAN_OCEAN_TERRITORY("io", "246"),
		BRUNEI_DARUSSALAM("bn", "673"),
		BULGARIA("bg", "359"),
		BURKINA_FASO("bf", "226"),
		BURUNDI("bi", "257"),
		CAPE_VERDE("cv", "238"),
		CAMBODIA("kh", "855"),
		CAMEROON("cm", "237"),
		CANADA("ca", "1"),
		CAYMAN_ISLANDS("ky", "1"),
		CENTRAL_AFRICAN_REPUBLIC("cf", "236"),
		CHAD("td", "235"),
		CHILE("cl", "56"),
		CHINA("cn", "86"),
		CHRISTMAS_ISLAND("cx", "61"),
		COCOS_KEELING_ISLANDS("cc", "61"),
		COLOMBIA("co", "57"),
		COMOROS("km", "269"),
		CONGO("cg", "242"),
		CONGO_DEMOCRATIC_REPUBLIC_OF_THE_ZAIRE("cd", "243"),
		COOK_ISLANDS("ck", "682"),
		COSTA_RICA("cr", "506"),
		COTE_D_IVOIRE("ci", "225"),
		CROATIA("hr", "385"),
		CUBA("cu", "53"),
		CURACAO("cw", "599"),
		CYPRUS("cy", "357"),
		CZECH_REPUBLIC("cz", "420"),
		DENMARK("dk", "45"),
		DJIBOUTI("dj", "253"),
		DOMINICA("dm", "1"),
		DOMINICAN_REPUBLIC("do", "1"),
		ECUADOR("ec", "593"),
		EGYPT("eg", "20"),
		EL_SALVADOR("sv", "503"),
		EQUATORIAL_GUINEA("gq", "240"),
		ERITREA("er", "291"),
		ESTONIA("ee", "372"),
		ESWATINI("sz", "268"),
		ETHIOPIA("et", "251"),
		FALKLAND_ISLANDS("fk", "500"),
		FAROE_ISLANDS("fo", "298"),
		FIJI("fj", "679"),
		FINLAND("fi", "358"),
		FRANCE("fr", "33"),
		FRENCH_GUIANA("gf", "594"),
		FRENCH_POLYNESIA("pf", "689"),
		FRENCH_SOUTHERN_TERRITORIES("tf", "262"),
		GABON("ga", "241"),
		GAMBIA("gm", "220"),
		GEORGIA("ge", "995"),
		GERMANY("de", "49"),
		GHANA("gh", "233"),
		GIBRALTAR("gi", "350"),
		GREECE("gr", "30"),
		GREENLAND("gl", "299"),
		GRENADA("gd", "1"),
		GUADELOUPE("gp", "590"),
		GUAM("gu", "1"),
		GUATEMALA("gt", "502"),
		GUERNSEY("gg", "44"),
		GUINEA("gn", "224"),
		GUINEA_BISSAU("gw", "245"),
		GUYANA("gy", "592"),
		HAITI("ht", "509"),
		HEARD_ISLAND_AND_MCDONALD_ISLANDS("hm", "672"),
		VATICAN_CITY_STATE("va", "39"),
		HONDURAS("hn", "504"),
		HONG_KONG("hk", "852"),
		HUNGARY("hu", "36"),
		ICELAND("is", "354"),
		INDIA("in", "91"),
		INDONESIA("id", "62"),
		IRAN("ir", "98"),
		IRAQ("iq", "964"),
		IRELAND("ie", "353"),
		ISLE_OF_MAN("im", "44"),
		ISRAEL("il", "972"),
		ITALY("it", "39"),
		JAMAICA("jm", "1"),
		JAPAN("jp", "81"),
		JERSEY("je", "44"),
		JORDAN("jo", "962"),
		KAZAKHSTAN("kz", "7"),
		KENYA("ke", "254"),
		KIRIBATI("ki", "686"),
		KOREA_NORTH("kp", "850"),
		KOREA_SOUTH("kr", "82"),
		KUWAIT("kw", "965"),
		KYRGYZSTAN("kg", "996"),
		LAOS("la", "856"),
		LATVIA("lv", "371"),
		LEBANON("lb", "961"),
		LESOTHO("ls", "266"),
		LIBERIA("lr", "231"),
		LIBYA("ly", "218"),
		LIECHTENSTEIN("li", "423"),
		LITHUANIA("lt", "370"),
		LUXEMBOURG("lu", "352"),
		MACAU("mo", "853"),
		MADAGASCAR("mg", "261"),
		MALAWI("mw", "265"),
		MALAYSIA("my", "60"),
		MALDIVES("mv", "960"),
		MALI("ml", "223"),
		MALTA("mt", "356"),
		MARSHALL_ISLANDS("mh", "692"),
		MARTINIQUE("mq", "596"),
		MAURITANIA("mr", "222"),
		MAURITIUS("mu", "230"),
		MAYOTTE("yt", "262"),
		MEXICO("mx", "52"),
		MICRONESIA_FEDERATED_STATES_OF("fm", "691"),
		MOLDOVA("md", "373"),
		MONACO("mc", "377"),
		MONGOLIA("mn", "976"),
		MONTENEGRO("me", "382"),
		MONTSERRAT("ms", "1"),
		MOROCCO("ma", "212"),
		MOZAMBIQUE("mz", "258"),
		BURMA("mm", "95"),
		NAMIBIA("na", "264"),
		NAURU("nr", "674"),
		NEPAL("np", "977"),
		NETHERLANDS("nl", "31"),
		NEW_CALEDONIA("nc", "687"),
		NEW_ZEALAND("nz", "64"),
		NICARAGUA("ni", "505"),
		NIGER("ne", "227"),
		NIGERIA("ng", "234"),
		NIUE("nu", "683"),
		NORFOLK_ISLAND("nf", "672"),
		MACEDONIA("mk", "389"),
		NORTHERN_MARIANA_ISLANDS("mp", "1"),
		NORWAY("no", "47"),
		OMAN("om", "968"),
		PAKISTAN("pk", "92"),
		PALAU("pw", "680"),
		PALESTINIAN_TERRITORIES("ps", "970"),
		PANAMA("pa", "507"),
		PAPUA_NEW_GUINEA("pg", "675"),
		PARAGUAY("py", "595"),
		PERU("pe", "51"),
		PHILIPPINES("ph", "63"),
		PITCAIRN("pn", "64"),
		POLAND("pl", "48"),
		PORTUGAL("pt", "351"),
		PUERTO_RICO("pr", "1"),
		QATAR("qa", "974"),
		REUNION("re", "262"),
		ROMANIA("ro", "40"),
		RUSSIA("ru", "7"),
		RWANDA("rw", "250"),
		SAINT_BARTHELEMY("bl", "590"),
		SAINT_HELENA("sh", "290"),
		SAINT_KITTS_AND_NEVIS("kn", "1"),
		SAINT_LUCIA("lc", "1"),
		SAINT_MARTIN_FRANCE("mf", "590"),
		SAINT_PIERRE_AND_MIQUELON("pm", "508"),
		SAINT_VINCENT_AND_THE_GRENADINES("vc", "1"),
		SAMOA("ws", "685"),
		SAN_MARINO("sm", "378"),
		SAO_TOME_AND_PRINCIPE("st", "239"),
		SAUDI_ARABIA("sa", "966"),
		SENEGAL("sn", "221"),
		SERBIA("rs", "381"),
		SEYCHELLES("sc", "248"),
		SIERRA_LEONE("sl", "232"),
		SINGAPORE("sg", "65"),
		SINT_MAARTEN_NETHERLANDS("sx", "1"),
		SLOVAKIA("sk", "421"),
		SLOVENIA("si", "386"),
		SOLOMON_ISLANDS("sb", "677"),
		SOMALIA("so", "252"),
		SOUTH_AFRICA("za", "27"),
		SOUTH_GEORGIA_AND_THE_SOUTH_SANDWICH_ISLANDS("gs", "500"),
		SOUTH_SUDAN("ss", "211"),
		SPAIN("es", "34"),
		SRI_LANKA("lk", "94"),
		SUDAN("sd", "249"),
		SURINAME("sr", "597"),
		SVALBARD("sj", "47"),
		SWEDEN("se", "46"),
		SWITZERLAND("ch", "41"),
		SYRIA("sy", "963"),
		TAIWAN("tw", "886"),
		TAJIKISTAN("tj", "992"),
		TANZANIA("tz", "255"),
		THAILAND("th", "66"),
		EAST_TIMOR("tl", "670"),
		TOGO("tg", "228"),
		TOKELAU("tk", "690"),
		TONGA("to", "676"),
		TRINIDAD_AND_TOBAGO("tt", "1"),
		TUNISIA("tn", "216"),
		TURKEY("tr", "90"),
		TURKMENISTAN("tm", "993"),
		TURKS_AND_CAICOS_ISLANDS("tc", "1"),
		TUVALU("tv", "688"),
		UGANDA("ug", "256"),
		UKRAINE("ua", "380"),
		UNITED_ARAB_EMIRATES("ae", "971"),
		UNITED_KINGDOM("gb", "44"),
		UNITED_STATES("us", "1"),
		UNITED_STATES_MINOR_OUTLYING_ISLANDS("um", "1"),
		URUGUAY("uy", "598"),
		UZBEKISTAN("uz", "998"),
		VANUATU("vu", "678"),
		VENEZUELA("ve", "58"),
		VIETNAM("vn", "84"),
		BRITISH_VIRGIN_ISLANDS("vg", "1"),
		US_VIRGIN_ISLANDS("vi", "1"),
		WALLIS_AND_FUTUNA("wf", "681"),
		WESTERN_SAHARA("eh", "212"),
		YEMEN("ye", "967"),
		ZAMBIA("zm", "260"),
		ZIMBABWE("zw", "263"),
		// Dialling areas without an ISO 3166-1 entry of their own that CountryCodeFinder names.
		// country_arrays must end with them too, in this order, so that every ordinal is a spinner
		// entry. Their region is the one they dial under, if any.
		ABKHAZIA(null, "7"),
		ASCENSION("ac", "247"),
		/**
		 * "nf", "bq", "mq", "cu", "um" and "kn" here repeat codes of earlier constants, so
		 * region-code lookups never land on these entries; only their ordinal reaches them.
		 */
		AUSTRALIAN_EXTERNAL_TERRITORIES("nf", "672"),
		BONAIRE("bq", "599"),
		ELLIPSO(null, "881"),
		EMSAT(null, "882"),
		FRENCH_ANTILLES("mq", "596"),
		GLOBAL(null, "881"),
		GLOBALSTAR(null, "881"),
		GUANTANAMO_BAY_CUBA("cu", "53"),
		ICO_GLOBAL(null, "881"),
		INMARSAT_SNAC(null, "870"),
		INTERNATIONAL_FREEPHONE_SERVICE(null, "800"),
		INTERNATIONAL_SHARED_COST_SERVICE_ISCS(null, "808"),
		IRIDIUM(null, "881"),
		MIDWAY_ISLAND_USA("um", "1"),
		NEVIS("kn", "1"),
		SABA("bq", "599"),
		SOUTH_OSSETIA(null, "995"),
		THURAYA(null, "882"),
		TRISTAN_DA_CUNHA("ta", "290"),
		UNIVERSAL_PERSONAL_TELECOMMUNICATIONS_UPT(null, "878");

		/** Lower-case ISO 3166-1 alpha-2 code, or null for a dialling area without one. */
		private final String mRegionCode;
		/** Country calling code digits, without '+'. */
		private final String mCountryCode;

		Countries(String regionCode, String countryCode) {
			mRegionCode = regionCode;
			mCountryCode = countryCode;
		}
	}

	/** Lower-case ISO 3166-1 alpha-2 code to ordinal of Countries; filled by fillCountryMap. */
	public static HashMap<String, Integer> mCountryMap = new HashMap<String, Integer>();

	/**
	 * Fills mCountryMap once. Where a region code appears twice, the first constant keeps it, so a
	 * code maps to its country's own spinner entry.
	 */
	public static synchronized void fillCountryMap() {
		// A non-empty map means the fill is done. The method is synchronized, so concurrent first
		// callers fill the map only once.
		if (!mCountryMap.isEmpty()) {
			return;
		}
		for (Countries country : Countries.values()) {
			// Constants with a null region, such as ELLIPSO, get no map entry. containsKey keeps
			// the earliest ordinal: "bq" stays 27 (CARIBBEAN_NETHERLANDS) and is not overwritten
			// by 252 (BONAIRE).
			if (country.mRegionCode != null && !mCountryMap.containsKey(country.mRegionCode)) {
				mCountryMap.put(country.mRegionCode, country.ordinal());
			}
		}
		KinLog.d(TAG, "fillCountryMap : " + mCountryMap.size() + " regions");
	}

	private static Countries getCountryByIndex(int index) {
		Countries[] countries = Countries.values();
		// The valid range is 0 to 270; -1, the spinner header's position minus one, returns null
		// like any other out-of-range index.
		if (index < 0 || index >= countries.length) {
			return null;
		}
		return countries[index];
	}

	/** The lower-case ISO region code ("be") of the country at this ordinal, or null. */
	public static String getCountryRegionCodeByIndex(int index) {
		// Worked example: index 21 is BELGIUM, giving "be"; an index past the end gives null
		// instead of throwing.
		Countries country = getCountryByIndex(index);
		return country == null ? null : country.mRegionCode;
	}

	/** The calling code ("+32") of the country at this ordinal, or null. */
	public static String getCountryCodeByIndex(int index) {
		Countries country = getCountryByIndex(index);
		// The '+' is added here because the enum stores bare digits, so index 21 yields "+32".
		return country == null ? null : "+" + country.mCountryCode;
	}

	/**
	 * The calling code ("+1") for an ISO region code in either case, or null when the region is
	 * unknown. Regions outside the list are looked up in libphonenumber's metadata.
	 */
	public static String getCountrycode(String regionCode) {
		// Null is rejected before the map is touched, so a missing region never triggers a fill or
		// a library call.
		if (regionCode == null) {
			return null;
		}
		// Lazy fill, so callers need not call fillCountryMap first.
		fillCountryMap();
		// Locale.US keeps case mapping locale-independent; under a Turkish default locale, "IN"
		// would otherwise lower-case to a dotless-i key that matches nothing.
		Integer index = mCountryMap.get(regionCode.toLowerCase(Locale.US));
		if (index != null) {
			// Example: "US" becomes "us", which is ordinal 235 (UNITED_STATES), giving "+1".
			return getCountryCodeByIndex(index);
		}
		// libphonenumber expects upper-case region codes and returns 0 for a region it does not
		// know.
		int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(regionCode.toUpperCase(Locale.US));
		KinLog.d(TAG, "getCountrycode : " + regionCode + " not listed, metadata gives " + code);
		// A 0 from the library means unknown and becomes null; any other value gets the same "+"
		// prefix as the listed countries.
		return code == 0 ? null : "+" + code;
	}
}
