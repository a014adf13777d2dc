package com.selnevan.ello.mmslib;

/**
 * One APN profile. Every field starts as an empty string, so a field that a constructor does not
 * assign reads as empty rather than null.
 */
public class MMSApnSettings {
	/*
	 * APN settings
	 */
	public static MMSApnSettings SprintApn310120 = new MMSApnSettings(
			"Sprint",
			"cinet.spcs",
			"http://mms.sprintpcs.com/servlets/mms",
			"68.28.31.7",
			"80",
			"310",
			"120",
			"APN",
			"IPv4print");

	/**
	 * These presets are public, static and mutable. Changing a field on one of them changes it for
	 * every caller that uses the same constant.
	 */
	public static MMSApnSettings VerizonApn310012 = new MMSApnSettings(
			"Verizon",
			"vzwinternet",
			"http://mms.vtext.com/servlets/mms",
			"",
			"80",
			"310",
			"012",
			"",
			"");

	public static MMSApnSettings TMobileApn310260 = new MMSApnSettings(
			"T-Mobile",
			"epc.tmobile.coms",
			"http://mms.msg.eng.t-mobile.com/mms/wapenc",
			"",
			"80",
			"310",
			"260",
			"APN",
			"IPv4print");

	public static MMSApnSettings Airtel404045 = new MMSApnSettings(
			"Airtel",
			"airtelmms.com",
			"http://100.1.201.171:10021/mmsc",
			"100.1.201.172",
			"8799",
			"404",
			"45",
			"mms",
			"IPv4");

	public static MMSApnSettings Vodafone404086 = new MMSApnSettings(
			"Vodafone",
			"portalnmms",
			"http://mms1.live.vodafone.in/mms/",
			"10.10.1.100",
			"9401",
			"404",
			"86",
			"internet + mms",
			"IPv4");

	public static MMSApnSettings ATT310410 = new MMSApnSettings(
			"ATT HSPA+",
			"phone",
			"http://mmsc.mobile.att.net",
			"proxy.mobile.att.net",
			"80",
			"310",
			"410",
			"APN",
			"WAP 2.0");

	/**
	 * The fields are public and written directly. Code reading them must accept an empty string as
	 * "not given".
	 */
	public String NAME = "";
	public String APN = "";
	public String PROXY = "";
	public String PORT = "";
	public String MMSPROXY = "";
	public String MMSPORT = "";
	public String SERVER = "";
	public String USER = "";
	public String PASSWORD = "";
	public String MMSC = "";
	public String MCC = "";
	public String MNC = "";
	public String NUMERIC = "";
	public String AUTH_TYPE = "";
	public String TYPE = "";
	public String PROTOCOL = "";

	
	/* Generic MMS constructor */
	public MMSApnSettings(
			String name, String apn, 
			String mmsc, String mmsProxy, String mmsPort,
			String mcc, String mnc, String type, String protocol) {

		// Only these fields are assigned; the rest keep their empty-string default.
		NAME = name;
		APN = apn;
		MMSPROXY = mmsProxy;
		MMSPORT = mmsPort;
		MMSC = mmsc;
		MCC = mcc;
		MNC = mnc;
		TYPE = type;
		PROTOCOL = protocol;
	}


	/*
	 * column, type, not null, default single row
	 * _id, INTEGER PRIMARY KEY, true, true
	 * name, TEXT, true, false
	 * numeric, TEXT, true, false
	 * mcc, TEXT, true, false
	 * mnc, TEXT, true, false
	 * apn, TEXT, true, false
	 * user, TEXT, true, false
	 * server, TEXT, true, false
	 * password, TEXT, true, false
	 * proxy, TEXT, true, false
	 * port, TEXT, true, false
	 * mmsproxy, TEXT, true, false
	 * mmsport, TEXT, true, false
	 * mmsc, TEXT, true, false
	 * authtype, INTEGER, true, false, 0
	 * type, TEXT, true, false
	 * current, INTEGER, false, false
	 * protocol, TEXT, false, false
	 * roaming_protocol, TEXT, false, false
	 */
	public MMSApnSettings(String NAME,
			String APN, String PROXY, String PORT, String MMSPROXY,
			String MMSPORT, String SERVER, String USER, String PASSWORD,
			String MMSC, String MCC, String MNC, String NUMERIC, String AUTH,
			String TYPE, String PROTOCOL) {

		// The parameters shadow the fields, so each assignment needs "this.". The AUTH parameter
		// is stored in AUTH_TYPE.
		this.NAME = NAME;
		this.APN = APN;
		this.PROXY = PROXY;
		this.PORT = PORT;
		this.MMSPROXY = MMSPROXY;
		this.MMSPORT = MMSPORT;
		this.SERVER = SERVER;
		this.USER = USER;
		this.PASSWORD = PASSWORD;
		this.MMSC = MMSC;
		this.MCC = MCC;
		this.MNC = MNC;
		this.NUMERIC = NUMERIC;
		this.AUTH_TYPE = AUTH;
		this.TYPE = TYPE;
		this.PROTOCOL = PROTOCOL;
	}

}
