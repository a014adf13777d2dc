// Stand-in for the native stack's SipUri parser (sip:, sips: and tel: URIs).
package org.doubango.tinyWRAP;

public class SipUri {
    private final String mScheme;
    private final String mUserName;
    private final String mHost;

    public SipUri(String uri) {
        String u = uri == null ? "" : uri.trim().replaceAll("^<|>$", "");
        int colon = u.indexOf(':');
        mScheme = colon > 0 ? u.substring(0, colon).toLowerCase() : "";
        String rest = u.substring(colon + 1).split("[;?]", 2)[0];
        int at = rest.indexOf('@');
        mUserName = "tel".equals(mScheme) ? rest : at >= 0 ? rest.substring(0, at) : null;
        mHost = "tel".equals(mScheme) ? null : rest.substring(at + 1);
    }

    public boolean isValid() {
        return "tel".equals(mScheme) ? mUserName.length() > 0
                : ("sip".equals(mScheme) || "sips".equals(mScheme)) && mHost.length() > 0;
    }

    public String getUserName() {
        return mUserName;
    }

    /**
     * This frees nothing, whereas the SWIG-generated delete releases the native object.
     */
    public void delete() {
    }
}
