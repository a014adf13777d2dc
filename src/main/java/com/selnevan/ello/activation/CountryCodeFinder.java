/*
 * Resolves a phone number string that starts with '+' into the ordinal of a Countries enum
 * constant by matching its leading digits against fixed tables of calling codes.
 * getIndexForCountry first cleans the string with getCountryCode, then tries prefixes of five,
 * four, three, two and one digits in that order, calling the lookup method for each length and
 * returning at the first non-null result. Each lookup parses its prefix with Integer.parseInt,
 * switches over the codes it knows, and returns null when none matches, which tells the caller to
 * try a shorter prefix. Trying longer prefixes first lets a specific code such as 1876 win over a
 * shorter one such as 1. The only shared state is the constant log tag.
 */
package com.selnevan.ello.activation;

import com.selnevan.ello.activation.CountryCodes.Countries;
import com.selnevan.ello.activation.dto.KinLog;

/**
 * Holds only static methods and a constant, so it keeps no state between calls and its methods can
 * be called in any order.
 */
public class CountryCodeFinder {
	/**
	 * Prefix passed to KinLog with every debug message these methods write, including each prefix
	 * tried and its result.
	 */
	private static final String TAG = "SmartChat:CountryCodeFinder";

	/**
	 * Maps a one-digit prefix to a Countries constant, or null. Only 1 and 7 are known, so any
	 * other digit, such as 3, gives null and getIndexForCountry returns -1.
	 */
	public static Countries getSingleDigitCountryCode(String countryCode) {
		KinLog.d(TAG, "getSingleDigitCountryCode: " + countryCode);
		Countries countryCodeIndex = null;
		// Integer.parseInt throws NumberFormatException if the prefix holds anything but an
		// optional sign and digits, and it ignores leading zeros, so "07" is read as 7.
		switch (Integer.parseInt(countryCode)) {
		case 7:
			countryCodeIndex = Countries.RUSSIA;
			break;
		case 1:
			countryCodeIndex = Countries.UNITED_STATES;
			break;

		// Any unknown value leaves the result at null.
		default:
			break;
		}

		// Null here is the "no match" signal that getIndexForCountry checks before giving up.
		return countryCodeIndex;
	}

	/**
	 * Maps a two-digit prefix to a Countries constant, or null for a code not listed here, such as
	 * 35, which is only the start of the three-digit codes 350 to 359.
	 */
	public static Countries getTwoDigitCountryCode(String countryCode) {
		KinLog.d(TAG, "getTwoDigitCountryCode: " + countryCode);
		Countries countryCodeIndex = null;
		switch (Integer.parseInt(countryCode)) {
		case 20:
			countryCodeIndex = Countries.EGYPT;
			break;
		case 27:
			countryCodeIndex = Countries.SOUTH_AFRICA;
			break;
		case 30:
			countryCodeIndex = Countries.GREECE;
			break;
		case 31:
			countryCodeIndex = Countries.NETHERLANDS;
			break;
		case 32:
			countryCodeIndex = Countries.BELGIUM;
			break;
		case 33:
			countryCodeIndex = Countries.FRANCE;
			break;
		case 34:
			countryCodeIndex = Countries.SPAIN;
			break;
		case 36:
			countryCodeIndex = Countries.HUNGARY;
			break;
		case 39:
			countryCodeIndex = Countries.ITALY;
			break;
		case 40:
			countryCodeIndex = Countries.ROMANIA;
			break;
		case 41:
			countryCodeIndex = Countries.SWITZERLAND;
			break;
		case 43:
			countryCodeIndex = Countries.AUSTRIA;
			break;
		case 44:
			countryCodeIndex = Countries.UNITED_KINGDOM;
			break;
		case 45:
			countryCodeIndex = Countries.DENMARK;
			break;
		case 46:
			countryCodeIndex = Countries.SWEDEN;
			break;
		case 47:
			countryCodeIndex = Countries.NORWAY;
			break;
		case 48:
			countryCodeIndex = Countries.POLAND;
			break;
		case 49:
			countryCodeIndex = Countries.GERMANY;
			break;
		case 51:
			countryCodeIndex = Countries.PERU;
			break;
		case 52:
			countryCodeIndex = Countries.MEXICO;
			break;
		case 53:
			countryCodeIndex = Countries.CUBA;
			break;
		case 54:
			countryCodeIndex = Countries.ARGENTINA;
			break;
		case 55:
			countryCodeIndex = Countries.BRAZIL;
			break;
		case 56:
			countryCodeIndex = Countries.CHILE;
			break;
		case 57:
			countryCodeIndex = Countries.COLOMBIA;
			break;
		case 58:
			countryCodeIndex = Countries.VENEZUELA;
			break;
		case 60:
			countryCodeIndex = Countries.MALAYSIA;
			break;
		case 61:
			countryCodeIndex = Countries.AUSTRALIA;
			break;
		case 62:
			countryCodeIndex = Countries.INDONESIA;
			break;
		case 63:
			countryCodeIndex = Countries.PHILIPPINES;
			break;
		case 64:
			countryCodeIndex = Countries.NEW_ZEALAND;
			break;
		case 65:
			countryCodeIndex = Countries.SINGAPORE;
			break;
		case 66:
			countryCodeIndex = Countries.THAILAND;
			break;
		// Because two-digit prefixes are tried before the one-digit table, "+76..." resolves here
		// to KAZAKHSTAN instead of falling through to 7 and RUSSIA.
		case 76:
			countryCodeIndex = Countries.KAZAKHSTAN;
			break;
		case 81:
			countryCodeIndex = Countries.JAPAN;
			break;
		case 82:
			countryCodeIndex = Countries.KOREA_SOUTH;
			break;
		case 84:
			countryCodeIndex = Countries.VIETNAM;
			break;
		case 86:
			countryCodeIndex = Countries.CHINA;
			break;
		case 90:
			countryCodeIndex = Countries.TURKEY;
			break;
		case 91:
			countryCodeIndex = Countries.INDIA;
			break;
		case 92:
			countryCodeIndex = Countries.PAKISTAN;
			break;
		case 93:
			countryCodeIndex = Countries.AFGHANISTAN;
			break;
		case 94:
			countryCodeIndex = Countries.SRI_LANKA;
			break;
		case 95:
			countryCodeIndex = Countries.BURMA;
			break;
		case 98:
			countryCodeIndex = Countries.IRAN;
			break;

		// Unknown two-digit values return null, so the caller goes on to try the first digit
		// alone.
		default:
			break;
		}

		return countryCodeIndex;
	}

	/**
	 * Maps a three-digit prefix to a Countries constant, or null. Every code listed starts with a
	 * digit from 2 to 9, and none overlaps a two-digit code that would be tried later.
	 */
	public static Countries getThreeDigitCountryCode(String countryCode) {
		KinLog.d(TAG, "getThreeDigitCountryCode: " + countryCode);
		Countries countryCodeIndex = null;
		switch (Integer.parseInt(countryCode)) {
		case 211:
			countryCodeIndex = Countries.SOUTH_SUDAN;
			break;
		case 212:
			countryCodeIndex = Countries.MOROCCO;
			break;
		case 213:
			countryCodeIndex = Countries.ALGERIA;
			break;
		case 216:
			countryCodeIndex = Countries.TUNISIA;
			break;
		case 218:
			countryCodeIndex = Countries.LIBYA;
			break;
		case 220:
			countryCodeIndex = Countries.GAMBIA;
			break;
		case 221:
			countryCodeIndex = Countries.SENEGAL;
			break;
		case 222:
			countryCodeIndex = Countries.MAURITANIA;
			break;
		case 223:
			countryCodeIndex = Countries.MALI;
			break;
		case 224:
			countryCodeIndex = Countries.GUINEA;
			break;
		case 225:
			countryCodeIndex = Countries.COTE_D_IVOIRE;
			break;
		case 226:
			countryCodeIndex = Countries.BURKINA_FASO;
			break;
		case 227:
			countryCodeIndex = Countries.NIGER;
			break;
		case 228:
			countryCodeIndex = Countries.TOGO;
			break;
		case 229:
			countryCodeIndex = Countries.BENIN;
			break;
		case 230:
			countryCodeIndex = Countries.MAURITIUS;
			break;
		case 231:
			countryCodeIndex = Countries.LIBERIA;
			break;
		case 232:
			countryCodeIndex = Countries.SIERRA_LEONE;
			break;
		case 233:
			countryCodeIndex = Countries.GHANA;
			break;
		case 234:
			countryCodeIndex = Countries.NIGERIA;
			break;
		case 235:
			countryCodeIndex = Countries.CHAD;
			break;
		case 236:
			countryCodeIndex = Countries.CENTRAL_AFRICAN_REPUBLIC;
			break;
		case 237:
			countryCodeIndex = Countries.CAMEROON;
			break;
		case 238:
			countryCodeIndex = Countries.CAPE_VERDE;
			break;
		case 239:
			countryCodeIndex = Countries.SAO_TOME_AND_PRINCIPE;
			break;
		case 240:
			countryCodeIndex = Countries.EQUATORIAL_GUINEA;
			break;
		case 241:
			countryCodeIndex = Countries.GABON;
			break;
		case 242:
			countryCodeIndex = Countries.CONGO;
			break;
		case 243:
			countryCodeIndex = Countries.CONGO_DEMOCRATIC_REPUBLIC_OF_THE_ZAIRE;
			break;
		case 244:
			countryCodeIndex = Countries.ANGOLA;
			break;
		case 245:
			countryCodeIndex = Countries.GUINEA_BISSAU;
			break;
		case 246:
			countryCodeIndex = Countries.BRITISH_INDIAN_OCEAN_TERRITORY;
			break;
		case 247:
			countryCodeIndex = Countries.ASCENSION;
			break;
		case 248:
			countryCodeIndex = Countries.SEYCHELLES;
			break;
		case 249:
			countryCodeIndex = Countries.SUDAN;
			break;
		case 250:
			countryCodeIndex = Countries.RWANDA;
			break;
		case 251:
			countryCodeIndex = Countries.ETHIOPIA;
			break;
		case 252:
			countryCodeIndex = Countries.SOMALIA;
			break;
		case 253:
			countryCodeIndex = Countries.DJIBOUTI;
			break;
		case 254:
			countryCodeIndex = Countries.KENYA;
			break;
		case 255:
			countryCodeIndex = Countries.TANZANIA;
			break;
		case 256:
			countryCodeIndex = Countries.UGANDA;
			break;
		case 257:
			countryCodeIndex = Countries.BURUNDI;
			break;
		case 258:
			countryCodeIndex = Countries.MOZAMBIQUE;
			break;
		case 260:
			countryCodeIndex = Countries.ZAMBIA;
			break;
		case 261:
			countryCodeIndex = Countries.MADAGASCAR;
			break;
		case 262:
			countryCodeIndex = Countries.MAYOTTE;
			break;
		case 264:
			countryCodeIndex = Countries.NAMIBIA;
			break;
		case 265:
			countryCodeIndex = Countries.MALAWI;
			break;
		case 266:
			countryCodeIndex = Countries.LESOTHO;
			break;
		case 267:
			countryCodeIndex = Countries.BOTSWANA;
			break;
		case 268:
			countryCodeIndex = Countries.ZIMBABWE;
			break;
		case 269:
			countryCodeIndex = Countries.COMOROS;
			break;
		case 290:
			countryCodeIndex = Countries.SAINT_HELENA;
			break;
		case 291:
			countryCodeIndex = Countries.ERITREA;
			break;
		case 297:
			countryCodeIndex = Countries.ARUBA;
			break;
		case 298:
			countryCodeIndex = Countries.FAROE_ISLANDS;
			break;
		case 299:
			countryCodeIndex = Countries.GREENLAND;
			break;
		case 350:
			countryCodeIndex = Countries.GIBRALTAR;
			break;
		case 351:
			countryCodeIndex = Countries.PORTUGAL;
			break;
		case 352:
			countryCodeIndex = Countries.LUXEMBOURG;
			break;
		case 353:
			countryCodeIndex = Countries.IRELAND;
			break;
		case 354:
			countryCodeIndex = Countries.ICELAND;
			break;
		case 355:
			countryCodeIndex = Countries.ALBANIA;
			break;
		case 356:
			countryCodeIndex = Countries.MALTA;
			break;
		case 357:
			countryCodeIndex = Countries.CYPRUS;
			break;
		case 358:
			countryCodeIndex = Countries.FINLAND;
			break;
		case 359:
			countryCodeIndex = Countries.BULGARIA;
			break;
		case 370:
			countryCodeIndex = Countries.LITHUANIA;
			break;
		case 371:
			countryCodeIndex = Countries.LATVIA;
			break;
		case 372:
			countryCodeIndex = Countries.ESTONIA;
			break;
		case 373:
			countryCodeIndex = Countries.MOLDOVA;
			break;
		case 374:
			countryCodeIndex = Countries.ARMENIA;
			break;
		case 375:
			countryCodeIndex = Countries.BELARUS;
			break;
		case 376:
			countryCodeIndex = Countries.ANDORRA;
			break;
		case 377:
			countryCodeIndex = Countries.MONACO;
			break;
		case 378:
			countryCodeIndex = Countries.SAN_MARINO;
			break;
		case 379:
			countryCodeIndex = Countries.VATICAN_CITY_STATE;
			break;
		case 380:
			countryCodeIndex = Countries.UKRAINE;
			break;
		case 381:
			countryCodeIndex = Countries.SERBIA;
			break;
		case 382:
			countryCodeIndex = Countries.MONTENEGRO;
			break;
		case 385:
			countryCodeIndex = Countries.CROATIA;
			break;
		case 386:
			countryCodeIndex = Countries.SLOVENIA;
			break;
		case 387:
			countryCodeIndex = Countries.BOSNIA_AND_HERZEGOVINA;
			break;
		case 389:
			countryCodeIndex = Countries.MACEDONIA;
			break;
		case 420:
			countryCodeIndex = Countries.CZECH_REPUBLIC;
			break;
		case 421:
			countryCodeIndex = Countries.SLOVAKIA;
			break;
		case 423:
			countryCodeIndex = Countries.LIECHTENSTEIN;
			break;
		case 500:
			countryCodeIndex = Countries.FALKLAND_ISLANDS;
			break;
		case 501:
			countryCodeIndex = Countries.BELIZE;
			break;
		case 502:
			countryCodeIndex = Countries.GUATEMALA;
			break;
		case 503:
			countryCodeIndex = Countries.EL_SALVADOR;
			break;
		case 504:
			countryCodeIndex = Countries.HONDURAS;
			break;
		case 505:
			countryCodeIndex = Countries.NICARAGUA;
			break;
		case 506:
			countryCodeIndex = Countries.COSTA_RICA;
			break;
		case 507:
			countryCodeIndex = Countries.PANAMA;
			break;
		case 508:
			countryCodeIndex = Countries.SAINT_PIERRE_AND_MIQUELON;
			break;
		case 509:
			countryCodeIndex = Countries.HAITI;
			break;
		case 590:
			countryCodeIndex = Countries.SAINT_MARTIN_FRANCE;
			break;
		case 591:
			countryCodeIndex = Countries.BOLIVIA;
			break;
		case 592:
			countryCodeIndex = Countries.GUYANA;
			break;
		case 593:
			countryCodeIndex = Countries.ECUADOR;
			break;
		case 594:
			countryCodeIndex = Countries.FRENCH_GUIANA;
			break;
		case 595:
			countryCodeIndex = Countries.PARAGUAY;
			break;
		case 596:
			countryCodeIndex = Countries.FRENCH_ANTILLES;
			break;
		case 597:
			countryCodeIndex = Countries.SURINAME;
			break;
		case 598:
			countryCodeIndex = Countries.URUGUAY;
			break;
		case 670:
			countryCodeIndex = Countries.EAST_TIMOR;
			break;
		case 672:
			countryCodeIndex = Countries.AUSTRALIAN_EXTERNAL_TERRITORIES;
			break;
		case 673:
			countryCodeIndex = Countries.BRUNEI_DARUSSALAM;
			break;
		case 674:
			countryCodeIndex = Countries.NAURU;
			break;
		case 675:
			countryCodeIndex = Countries.PAPUA_NEW_GUINEA;
			break;
		case 676:
			countryCodeIndex = Countries.TONGA;
			break;
		case 677:
			countryCodeIndex = Countries.SOLOMON_ISLANDS;
			break;
		case 678:
			countryCodeIndex = Countries.VANUATU;
			break;
		case 679:
			countryCodeIndex = Countries.FIJI;
			break;
		case 680:
			countryCodeIndex = Countries.PALAU;
			break;
		case 681:
			countryCodeIndex = Countries.WALLIS_AND_FUTUNA;
			break;
		case 682:
			countryCodeIndex = Countries.COOK_ISLANDS;
			break;
		case 683:
			countryCodeIndex = Countries.NIUE;
			break;
		case 685:
			countryCodeIndex = Countries.SAMOA;
			break;
		case 686:
			countryCodeIndex = Countries.KIRIBATI;
			break;
		case 687:
			countryCodeIndex = Countries.NEW_CALEDONIA;
			break;
		case 688:
			countryCodeIndex = Countries.TUVALU;
			break;
		case 689:
			countryCodeIndex = Countries.FRENCH_POLYNESIA;
			break;
		case 690:
			countryCodeIndex = Countries.TOKELAU;
			break;
		case 691:
			countryCodeIndex = Countries.MICRONESIA_FEDERATED_STATES_OF;
			break;
		case 692:
			countryCodeIndex = Countries.MARSHALL_ISLANDS;
			break;
		// The table also holds non-geographic service codes, such as 800 and 808, so a number
		// using them still gets an index.
		case 800:
			countryCodeIndex = Countries.INTERNATIONAL_FREEPHONE_SERVICE;
			break;
		case 808:
			countryCodeIndex = Countries.INTERNATIONAL_SHARED_COST_SERVICE_ISCS;
			break;
		case 850:
			countryCodeIndex = Countries.KOREA_NORTH;
			break;
		case 852:
			countryCodeIndex = Countries.HONG_KONG;
			break;
		case 853:
			countryCodeIndex = Countries.MACAU;
			break;
		case 855:
			countryCodeIndex = Countries.CAMBODIA;
			break;
		case 856:
			countryCodeIndex = Countries.LAOS;
			break;
		case 870:
			countryCodeIndex = Countries.INMARSAT_SNAC;
			break;
		case 878:
			countryCodeIndex = Countries.UNIVERSAL_PERSONAL_TELECOMMUNICATIONS_UPT;
			break;
		case 880:
			countryCodeIndex = Countries.BANGLADESH;
			break;
		case 881:
			// 881 is a prefix of the four-digit codes 8810 to 8818, which are tried first, so
			// "+8816..." resolves to IRIDIUM while "+8815..." falls back to GLOBAL.
			countryCodeIndex = Countries.GLOBAL;
			break;
		case 886:
			countryCodeIndex = Countries.TAIWAN;
			break;
		case 960:
			countryCodeIndex = Countries.MALDIVES;
			break;
		case 961:
			countryCodeIndex = Countries.LEBANON;
			break;
		case 962:
			countryCodeIndex = Countries.JORDAN;
			break;
		case 963:
			countryCodeIndex = Countries.SYRIA;
			break;
		case 964:
			countryCodeIndex = Countries.IRAQ;
			break;
		case 965:
			countryCodeIndex = Countries.KUWAIT;
			break;
		case 966:
			countryCodeIndex = Countries.SAUDI_ARABIA;
			break;
		case 967:
			countryCodeIndex = Countries.YEMEN;
			break;
		case 968:
			countryCodeIndex = Countries.OMAN;
			break;
		case 970:
			countryCodeIndex = Countries.PALESTINIAN_TERRITORIES;
			break;
		case 971:
			countryCodeIndex = Countries.UNITED_ARAB_EMIRATES;
			break;
		case 972:
			countryCodeIndex = Countries.ISRAEL;
			break;
		case 973:
			countryCodeIndex = Countries.BAHRAIN;
			break;
		case 974:
			countryCodeIndex = Countries.QATAR;
			break;
		case 975:
			countryCodeIndex = Countries.BHUTAN;
			break;
		case 976:
			countryCodeIndex = Countries.MONGOLIA;
			break;
		case 977:
			countryCodeIndex = Countries.NEPAL;
			break;
		case 992:
			countryCodeIndex = Countries.TAJIKISTAN;
			break;
		case 993:
			countryCodeIndex = Countries.TURKMENISTAN;
			break;
		case 994:
			countryCodeIndex = Countries.AZERBAIJAN;
			break;
		case 995:
			countryCodeIndex = Countries.GEORGIA;
			break;
		case 996:
			countryCodeIndex = Countries.KYRGYZSTAN;
			break;
		case 998:
			countryCodeIndex = Countries.UZBEKISTAN;
			break;

		default:
			break;
		}

		// Null here makes getIndexForCountry go on to try the two-digit table.
		return countryCodeIndex;
	}

	/**
	 * Maps a four-digit prefix to a Countries constant, or null. Most entries start with 1
	 * followed by a three-digit area code, so "+1 (876) ..." resolves here to JAMAICA before the
	 * one-digit table can return UNITED_STATES.
	 */
	public static Countries getFourDigitCountryCode(String countryCode) {
		KinLog.d(TAG, "getFourDigitCountryCode: " + countryCode);
		Countries countryCodeIndex = null;
		switch (Integer.parseInt(countryCode)) {
		case 1242:
			countryCodeIndex = Countries.BAHAMAS;
			break;
		case 1246:
			countryCodeIndex = Countries.BARBADOS;
			break;
		case 1264:
			countryCodeIndex = Countries.ANGUILLA;
			break;
		case 1268:
			countryCodeIndex = Countries.ANTIGUA_AND_BARBUDA;
			break;
		case 1284:
			countryCodeIndex = Countries.BRITISH_VIRGIN_ISLANDS;
			break;
		case 1340:
			countryCodeIndex = Countries.US_VIRGIN_ISLANDS;
			break;
		case 1345:
			countryCodeIndex = Countries.CAYMAN_ISLANDS;
			break;
		case 1441:
			countryCodeIndex = Countries.BERMUDA;
			break;
		case 1473:
			countryCodeIndex = Countries.GRENADA;
			break;
		case 1649:
			countryCodeIndex = Countries.TURKS_AND_CAICOS_ISLANDS;
			break;
		case 1664:
			countryCodeIndex = Countries.MONTSERRAT;
			break;
		case 1670:
			countryCodeIndex = Countries.NORTHERN_MARIANA_ISLANDS;
			break;
		case 1671:
			countryCodeIndex = Countries.GUAM;
			break;
		case 1684:
			countryCodeIndex = Countries.AMERICAN_SAMOA;
			break;
		case 1721:
			countryCodeIndex = Countries.SINT_MAARTEN_NETHERLANDS;
			break;
		case 1758:
			countryCodeIndex = Countries.SAINT_LUCIA;
			break;
		case 1767:
			countryCodeIndex = Countries.DOMINICA;
			break;
		case 1784:
			countryCodeIndex = Countries.SAINT_VINCENT_AND_THE_GRENADINES;
			break;
		case 1787:
			countryCodeIndex = Countries.PUERTO_RICO;
			break;
		case 1808:
			countryCodeIndex = Countries.MIDWAY_ISLAND_USA;
			break;
		case 1809:
			countryCodeIndex = Countries.DOMINICAN_REPUBLIC;
			break;
		case 1868:
			countryCodeIndex = Countries.TRINIDAD_AND_TOBAGO;
			break;
		case 1869:
			countryCodeIndex = Countries.NEVIS;
			break;
		case 1876:
			countryCodeIndex = Countries.JAMAICA;
			break;
		case 2908:
			countryCodeIndex = Countries.TRISTAN_DA_CUNHA;
			break;
		case 4779:
			countryCodeIndex = Countries.SVALBARD;
			break;
		// 5399 is checked before the two-digit 53, so "+5399..." gives GUANTANAMO_BAY_CUBA while
		// "+5398..." gives CUBA.
		case 5399:
			countryCodeIndex = Countries.GUANTANAMO_BAY_CUBA;
			break;
		case 5993:
			countryCodeIndex = Countries.CARIBBEAN_NETHERLANDS;
			break;
		case 5994:
			countryCodeIndex = Countries.SABA;
			break;
		case 5997:
			countryCodeIndex = Countries.BONAIRE;
			break;
		case 5999:
			countryCodeIndex = Countries.CURACAO;
			break;
		// 7840 is checked before the two-digit 78 (not listed) and the one-digit 7, so "+7840..."
		// gives ABKHAZIA rather than RUSSIA.
		case 7840:
			countryCodeIndex = Countries.ABKHAZIA;
			break;
		case 8810:
			countryCodeIndex = Countries.ICO_GLOBAL;
			break;
		case 8812:
			countryCodeIndex = Countries.ELLIPSO;
			break;
		case 8816:
			countryCodeIndex = Countries.IRIDIUM;
			break;
		case 8818:
			countryCodeIndex = Countries.GLOBALSTAR;
			break;

		// Unknown four-digit values return null, and the three-digit table is tried next.
		default:
			break;
		}

		return countryCodeIndex;
	}

	/**
	 * Maps a five-digit prefix to a Countries constant, or null. Each entry extends a shorter
	 * code, such as 35818 under 358 or 99534 under 995, and wins because five digits are tried
	 * first.
	 */
	public static Countries getFiveDigitCountryCode(String countryCode) {
		KinLog.d(TAG, "getFiveDigitCountryCode: " + countryCode);
		Countries countryCodeIndex = null;
		switch (Integer.parseInt(countryCode)) {
		// "+358 18 1234" cleans to "358181234", whose first five digits 35818 give ALAND_ISLANDS,
		// while "+358 40 1234" gives no five- or four-digit match and ends at 358 and FINLAND.
		case 35818:
			countryCodeIndex = Countries.ALAND_ISLANDS;
			break;
		case 88213:
			countryCodeIndex = Countries.EMSAT;
			break;
		case 88216:
			countryCodeIndex = Countries.THURAYA;
			break;
		case 99534:
			countryCodeIndex = Countries.SOUTH_OSSETIA;
			break;

		default:
			break;
		}

		return countryCodeIndex;
	}

	/**
	 * Removes every '+', space, hyphen and parenthesis from the string, wherever it appears, and
	 * keeps all other characters in order. "+1 (876) 555-0100" becomes "18765550100". An empty
	 * string yields an empty string, and letters or dots are kept, so they reach Integer.parseInt
	 * in the lookups.
	 */
	private static String getCountryCode(String country) {
		String countryCode = "";

		// Builds the result one character at a time by string concatenation, which creates a new
		// String for each kept character.
		for (int i = 0; i < country.length(); i++) {
			if (country.charAt(i) == '+' || country.charAt(i) == ' ' || country.charAt(i) == '-' || country.charAt(i) == '(' || country.charAt(i) == ')') {
				continue;
			}

			countryCode += country.charAt(i);
		}

		return countryCode;
	}

	/**
	 * Returns the ordinal of the Countries constant whose calling code is the longest prefix of
	 * the cleaned number, or -1 when the string does not start with '+' or no prefix matches. The
	 * ordinal follows the declaration order of Countries, so reordering that enum changes the
	 * indexes returned. A null argument throws NullPointerException at startsWith.
	 */
	public static int getIndexForCountry(String country) {
		int countryIndex = -1;
		// Only strings starting with '+' are looked up; any other string, such as "0044...",
		// returns -1 with no log output.
		if (country.startsWith("+")) {

			String countryCodeWithoutPlus = getCountryCode(country);
			KinLog.d(TAG, "countryCodeWithoutPlus : " + countryCodeWithoutPlus);

			// Each prefix length k is tried only when the cleaned string has at least k + 2
			// characters. "18765550100" has 11, so all five lengths are allowed, while "+12"
			// cleans to "12" with length 2, so no prefix is tried and -1 is returned.
			if (countryCodeWithoutPlus.length() > 6) {
				// The first five characters are passed as a string, and the lookup parses them
				// itself.
				Countries ci = getFiveDigitCountryCode(countryCodeWithoutPlus.substring(0, 5));
				KinLog.d(TAG, "5 countryIndex : " + ci);
				// Returning at the first non-null result is what makes the longest listed code
				// win.
				if (ci != null) {
					return ci.ordinal();
				}
			}

			// For "18765550100" the five-digit "18765" matched nothing, so "1876" is tried here
			// and returns the ordinal of JAMAICA.
			if (countryCodeWithoutPlus.length() > 5) {
				Countries ci = getFourDigitCountryCode(countryCodeWithoutPlus.substring(0, 4));
				KinLog.d(TAG, "4 countryIndex : " + ci);
				if (ci != null) {
					return ci.ordinal();
				}
			}

			// Reached when no four-digit code matched or the string was too short for one; "+44 20
			// 7946" cleans to "44207946", and "4420" and "442" both give null.
			if (countryCodeWithoutPlus.length() > 4) {
				Countries ci = getThreeDigitCountryCode(countryCodeWithoutPlus.substring(0, 3));
				KinLog.d(TAG, "3 countryIndex : " + ci);
				if (ci != null) {
					return ci.ordinal();
				}

			}

			// Continuing the "44207946" example, "44" matches here and the ordinal of
			// UNITED_KINGDOM is returned.
			if (countryCodeWithoutPlus.length() > 3) {
				Countries ci = getTwoDigitCountryCode(countryCodeWithoutPlus.substring(0, 2));
				KinLog.d(TAG, "2 countryIndex : " + ci);
				if (ci != null) {
					return ci.ordinal();
				}
			}

			// Last fallback: needs only three cleaned characters, so "+123" reaches this check and
			// resolves through "1" to UNITED_STATES.
			if (countryCodeWithoutPlus.length() > 2) {
				Countries ci = getSingleDigitCountryCode(countryCodeWithoutPlus.substring(0, 1));
				KinLog.d(TAG, "1 countryIndex : " + ci);
				if (ci != null) {
					return ci.ordinal();
				}
			}
		}

		// Still -1 here when the string did not start with '+', was too short, or none of the
		// tried prefixes is in any table.
		return countryIndex;
	}

}
