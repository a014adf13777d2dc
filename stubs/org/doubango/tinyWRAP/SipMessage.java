// Stand-in for the native stack's SipMessage: a SIP request or response kept as headers, tags and body.
package org.doubango.tinyWRAP;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SipMessage {
    private static final String[][] COMPACT = {
            {"i", "Call-ID"}, {"m", "Contact"}, {"e", "Content-Encoding"}, {"l", "Content-Length"},
            {"c", "Content-Type"}, {"f", "From"}, {"s", "Subject"}, {"k", "Supported"}, {"t", "To"},
            {"v", "Via"}, {"o", "Event"}, {"r", "Refer-To"}, {"b", "Referred-By"}, {"a", "Accept-Contact"}};

    private final String mMethod;
    private final String mRequestUri;
    private final short mCode;
    private final List<String[]> mHeaders = new ArrayList<String[]>();
    private String mFromTag;
    private String mToTag;
    private byte[] mContent;

    private SipMessage(String method, String requestUri, short code) {
        mMethod = method;
        mRequestUri = requestUri;
        mCode = code;
    }

    static SipMessage request(String method, String requestUri) {
        return new SipMessage(method, requestUri, (short) 0);
    }

    static SipMessage response(int code) {
        return new SipMessage(null, null, (short) code);
    }

    private static String fullName(String name) {
        for (String[] c : COMPACT) {
            if (c[0].equalsIgnoreCase(name)) {
                return c[1];
            }
        }
        return name;
    }

    SipMessage header(String name, String value) {
        if (value != null) {
            mHeaders.add(new String[]{fullName(name), value});
        }
        return this;
    }

    SipMessage tags(String fromTag, String toTag) {
        mFromTag = fromTag;
        mToTag = toTag;
        return this;
    }

    SipMessage content(byte[] content) {
        mContent = content;
        return this;
    }

    public String getSipHeaderValue(String name) {
        return getSipHeaderValue(name, 0);
    }

    public String getSipHeaderValue(String name, long index) {
        String full = fullName(name);
        long n = 0;
        for (String[] h : mHeaders) {
            if (h[0].equalsIgnoreCase(full) && n++ == index) {
                return h[1];
            }
        }
        return null;
    }

    public String getSipHeaderValue(String name, int index) {
        return getSipHeaderValue(name, (long) index);
    }

    public String getSipTagValue(String name) {
        String full = fullName(name);
        if (full.equalsIgnoreCase("From")) {
            return mFromTag;
        }
        return full.equalsIgnoreCase("To") ? mToTag : null;
    }

    public byte[] getSipContent() {
        return mContent;
    }

    public SdpMessage getSdpMessage() {
        String type = getSipHeaderValue("Content-Type");
        if (mContent == null || type == null || !(type.toLowerCase(Locale.US).contains("sdp") || type.toLowerCase(Locale.US).contains("multipart"))) {
            return null;
        }
        String text = new String(mContent);
        return text.contains("m=") ? new SdpMessage(text) : null;
    }

    /** For a response, the type of the request it answers. */
    public tsip_request_type_t getRequestType() {
        String cseq = getSipHeaderValue("CSeq");
        String method = mMethod != null ? mMethod : cseq != null ? cseq.substring(cseq.indexOf(' ') + 1) : null;
        for (tsip_request_type_t type : tsip_request_type_t.values()) {
            if (type.name().equals("tsip_" + method)) {
                return type;
            }
        }
        return tsip_request_type_t.tsip_NONE;
    }

    public String getRequestUri() {
        return mRequestUri;
    }

    public boolean isResponse() {
        return mMethod == null;
    }

    public short getResponseCode() {
        return mCode;
    }

    public String getContactHeader() {
        return getSipHeaderValue("Contact");
    }

    public String getBranchValue() {
        return param(getSipHeaderValue("Via"), "branch");
    }

    public int getRefreshValue() {
        String expires = getSipHeaderValue("Expires");
        if (expires == null) {
            expires = param(getContactHeader(), "expires");
        }
        return expires == null ? -1 : Integer.parseInt(expires.trim());
    }

    public int getKeepAlive() {
        String keep = param(getSipHeaderValue("Via"), "keep");
        return keep == null ? -1 : Integer.parseInt(keep);
    }

    private static String param(String value, String name) {
        if (value == null) {
            return null;
        }
        for (String p : value.split(";")) {
            String[] kv = p.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equalsIgnoreCase(name)) {
                return kv[1];
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(isResponse() ? "SIP/2.0 " + mCode : mMethod + " " + mRequestUri);
        for (String[] h : mHeaders) {
            b.append("\r\n").append(h[0]).append(": ").append(h[1]);
        }
        return b.toString();
    }
}
