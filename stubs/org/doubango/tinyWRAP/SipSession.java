// Stand-in for the native stack's SipSession: headers, caps and URIs of one session, and the SIP requests it sends.
package org.doubango.tinyWRAP;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class SipSession {
    private static final AtomicLong sNextId = new AtomicLong(1);

    private final SipStack mStack;
    private final long mId = sNextId.getAndIncrement();
    private final List<String[]> mHeaders = new ArrayList<String[]>();
    private final List<String> mCaps = new ArrayList<String>();
    private String mFromUri;
    private String mToUri;
    private String mSigCompId;
    private boolean mSilentHangup;
    private int mExpires;
    private int mCSeq;
    String mCallId;
    String mFromTag;
    String mToTag;

    SipSession(SipStack stack) {
        mStack = stack;
        mCallId = stack.token();
        mFromTag = stack.token();
    }

    public long getId() {
        return mId;
    }

    public boolean addHeader(String name, String value) {
        return mHeaders.add(new String[]{name, value});
    }

    public boolean removeHeader(String name) {
        boolean removed = false;
        for (Iterator<String[]> it = mHeaders.iterator(); it.hasNext(); ) {
            if (it.next()[0].equalsIgnoreCase(name)) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    public boolean addCaps(String name) {
        return mCaps.add(name);
    }

    public boolean addCaps(String name, String value) {
        return mCaps.add(name + "=" + value);
    }

    public boolean setFromUri(String uri) {
        mFromUri = uri;
        return true;
    }

    public boolean setToUri(String uri) {
        mToUri = uri;
        return true;
    }

    public boolean setSilentHangup(boolean silent) {
        mSilentHangup = silent;
        return true;
    }

    public boolean setExpires(int expires) {
        mExpires = expires;
        return true;
    }

    public boolean addSigCompCompartment(String compId) {
        // Unlike the native stack, no SigComp compression is done: the id only makes later
        // requests carry ;comp=sigcomp in their Via.
        mSigCompId = compId;
        return true;
    }

    public boolean removeSigCompCompartment() {
        mSigCompId = null;
        return true;
    }

    /**
     * Unlike the native delete, which frees the underlying object, this only empties the headers
     * and caps, and the session stays usable afterwards.
     */
    public void delete() {
        mHeaders.clear();
        mCaps.clear();
    }

    SipStack stack() {
        return mStack;
    }

    String fromUri() {
        return mFromUri != null ? mFromUri : mStack.impu();
    }

    String toUri() {
        return mToUri != null ? mToUri : fromUri();
    }

    int expires(int orElse) {
        String header = header("Expires", null);
        return mExpires > 0 ? mExpires : header != null ? Integer.parseInt(header.trim()) : orElse;
    }

    String header(String name, ActionConfig config) {
        List<String[]> all = new ArrayList<String[]>(mHeaders);
        if (config != null) {
            all.addAll(config.mHeaders);
        }
        for (String[] h : all) {
            if (h[0].equalsIgnoreCase(name)) {
                return h[1];
            }
        }
        return null;
    }

    String contact(int expires) {
        StringBuilder b = new StringBuilder("<sip:").append(mStack.user()).append('@').append(mStack.host()).append('>');
        if (expires >= 0) {
            b.append(";expires=").append(expires);
        }
        for (String cap : mCaps) {
            b.append(';').append(cap);
        }
        return b.toString();
    }

    SipMessage request(String method, String requestUri, byte[] body, ActionConfig config, String branch) {
        SipMessage m = SipMessage.request(method, requestUri)
                .header("Via", "SIP/2.0/" + mStack.transport() + " " + mStack.host() + ";branch=z9hG4bK"
                        + (branch != null ? branch : mStack.token())
                        + ("REGISTER".equals(method) && mStack.keepAlive() ? ";keep" : "")
                        + (mSigCompId != null ? ";comp=sigcomp" : ""))
                .header("From", fromUri()).header("To", toUri()).header("Call-ID", mCallId)
                .header("CSeq", ++mCSeq + " " + method);
        if ("MESSAGE".equals(method)) {
            StringBuilder caps = new StringBuilder("*");
            for (String cap : mCaps) {
                caps.append(';').append(cap);
            }
            m.header("Accept-Contact", mCaps.isEmpty() ? null : caps.toString());
        } else {
            m.header("Contact", contact(-1));
        }
        for (String[] h : mHeaders) {
            m.header(h[0], h[1]);
        }
        if (config != null) {
            for (String[] h : config.mHeaders) {
                m.header(h[0], h[1]);
            }
        }
        m.tags(mFromTag, mToTag).content(body);
        // Unlike the native stack, nothing goes on the wire: the request is only handed to the
        // stack's sent hook and returned, so the caller can build its answer with answer().
        mStack.sent(m);
        return m;
    }

    SipMessage answer(SipMessage request, int code) {
        if (mToTag == null) {
            mToTag = mStack.token();
        }
        return SipMessage.response(code)
                .header("Via", request.getSipHeaderValue("Via").replace(";keep", ";keep=" + SipStack.KEEP_ALIVE_SECONDS))
                .header("From", request.getSipHeaderValue("From")).header("To", request.getSipHeaderValue("To"))
                .header("Call-ID", request.getSipHeaderValue("Call-ID")).header("CSeq", request.getSipHeaderValue("CSeq"))
                .tags(request.getSipTagValue("From"), mToTag);
    }
}
