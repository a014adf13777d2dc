/*
 * Holds registration settings as plain mutable fields. Each field is written by its setter and
 * read back by its getter, with no checks, defaults or conversions. Nothing is static, so
 * instances are independent and no call order is needed. A getter called before its setter returns
 * the field's initial value.
 */
package com.selnevan.ello.ngn.sip;

/**
 * The registration settings NgnSipService reads from configuration before each REGISTER and
 * hands on to the stack. Every value starts unset (null, 0 or false).
 */
public class NgnSipPrefrences {
    private boolean mPresence;
    private boolean mXcap;
    private boolean mMWI;
    private String mIMPI;
    private String mIMPU;
    private String mRealm;
    private String mPcscfHost;
    /**
     * Ports are plain ints with no range check, so 0, negative numbers or values above 65535 are
     * stored exactly as given.
     */
    private int mPcscfPort;
    private int mTlsPort;
    /**
     * Transport, IP version, local IP and response routing are free strings; no set of allowed
     * values is enforced and null is accepted.
     */
    private String mTransport;
    private String mIPVersion;
    private String mLocalIP;
    private String mResponseRouting;
    /**
     * Both DSCP values are stored unmasked, so an int such as 300 is kept as is and is not clamped
     * to any field width.
     */
    private int mDscpSignalling;
    private int mDscpRtp;
    private String mIpsecFQDN;
    /**
     * The key and password stay in these String fields until a setter overwrites them, and their
     * getters hand back the same references.
     */
    private String mIpsecKey;
    private String mIpsecpwd;
    private boolean mHackAoR;

    public NgnSipPrefrences() {
    }

    public void setPresenceEnabled(boolean presence) {
        mPresence = presence;
    }

    public void setXcapEnabled(boolean xcap) {
        mXcap = xcap;
    }

    public void setMWI(boolean mwi) {
        mMWI = mwi;
    }

    public String getIMPI() {
        return mIMPI;
    }

    public void setIMPI(String impi) {
        mIMPI = impi;
    }

    public String getIMPU() {
        return mIMPU;
    }

    public void setIMPU(String impu) {
        mIMPU = impu;
    }

    public String getRealm() {
        return mRealm;
    }

    public void setRealm(String realm) {
        mRealm = realm;
    }

    public String getPcscfHost() {
        return mPcscfHost;
    }

    public void setPcscfHost(String pcscfHost) {
        mPcscfHost = pcscfHost;
    }

    public int getPcscfPort() {
        return mPcscfPort;
    }

    /**
     * Stores the port as given; a caller that wants a fallback port when configuration has none
     * must apply it before calling.
     */
    public void setPcscfPort(int pcscfPort) {
        mPcscfPort = pcscfPort;
    }

    public int getTlsPort() {
        return mTlsPort;
    }

    public void setTlsPort(int tlsPort) {
        mTlsPort = tlsPort;
    }

    public String getTransport() {
        return mTransport;
    }

    public void setTransport(String transport) {
        mTransport = transport;
    }

    public String getIPVersion() {
        return mIPVersion;
    }

    public void setIPVersion(String ipVersion) {
        mIPVersion = ipVersion;
    }

    public String getLocalIP() {
        return mLocalIP;
    }

    public void setLocalIP(String localIP) {
        mLocalIP = localIP;
    }

    public String getResponseRouting() {
        return mResponseRouting;
    }

    public void setResponseRouting(String responseRouting) {
        mResponseRouting = responseRouting;
    }

    public int getDscpSignalling() {
        return mDscpSignalling;
    }

    public void setDscpSignalling(int dscpSignalling) {
        mDscpSignalling = dscpSignalling;
    }

    public int getDscpRtp() {
        return mDscpRtp;
    }

    public void setDscpRtp(int dscpRtp) {
        mDscpRtp = dscpRtp;
    }

    public String getIpsecFQDN() {
        return mIpsecFQDN;
    }

    public void setIpsecFQDN(String ipsecFQDN) {
        mIpsecFQDN = ipsecFQDN;
    }

    public String getIpsecKey() {
        return mIpsecKey;
    }

    public void setIpsecKey(String ipsecKey) {
        mIpsecKey = ipsecKey;
    }

    public String getIpsecpwd() {
        return mIpsecpwd;
    }

    public void setIpsecpwd(String ipsecpwd) {
        mIpsecpwd = ipsecpwd;
    }

    public boolean isHackAoR() {
        return mHackAoR;
    }

    public void setHackAoR(boolean hackAoR) {
        mHackAoR = hackAoR;
    }
}
