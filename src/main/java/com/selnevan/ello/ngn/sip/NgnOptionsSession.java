/*
 * Builds and sends a SIP OPTIONS capability query to one remote URI through the native
 * OptionsSession. The constructor reads feature flags to choose which ICSI, IARI, IP-call and
 * audio capability tags to advertise. It adds them as caps and folds the same values into an
 * Accept-Contact header, then records the native session id against the target URI in a static map
 * shared by all instances. send() then issues the request, while the static getSession(long) and
 * releaseSession(long) look up and drop entries by that id.
 */
package com.selnevan.ello.ngn.sip;

import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.utils.NgnObservableHashMap;
import com.selnevan.ello.ui.util.FeaturesUtil;

import org.doubango.tinyWRAP.OptionsSession;
import org.doubango.tinyWRAP.SipSession;

public class NgnOptionsSession extends NgnSipSession {
    private static final String CHAT_TYPE_TAGS = "\"urn%3Aurn-7%3A3gpp-service.ims.icsi.oma.cpm.session,"
            + "urn%3Aurn-7%3A3gpp-service.ims.icsi.oma.cpm.msg," + "urn%3Aurn-7%3A3gpp-service.ims.icsi.oma.cpm.deferred";
    private static final String CHAT_TYPE_TAGS_IARI = "\"urn%3Aurn-7%3A3gpp-application.ims.iari.rcse.im,"
            + "urn%3Aurn-7%3A3gpp-application.ims.iari.rcs.fullsfgroupchat\"";
    private static final String GROUP_CHAT_TYPE_TAGS = "urn%3Aurn-7%3A3gpp-application.ims.iari.rcs.fullsfgroupchat\"";
    private static final String IPCALL_TAG = "+g.gsma.rcs.ipcall";
    private static final String TAG = "SmartChat:" + NgnOptionsSession.class.getSimpleName();
    /**
     * Shared by all instances, this maps a native session id to its target URI; entries are added
     * in the constructor and removed only by releaseSession.
     */
    private static final NgnObservableHashMap<Long, String> sSessions = new NgnObservableHashMap<Long, String>(true);
    private final OptionsSession mSession;

    public NgnOptionsSession(NgnSipStack sipStack, String toUri) {
        super(sipStack);
        this.mSession = new OptionsSession(sipStack);
        super.setSigCompId(sipStack.getSigCompId());
        super.setRemotePartyUri(toUri);
        String icsiOptionTags = "";
        String iariOptionTags = "";
        String ipCallTag = "";
        String sipIm = "+g.oma.sip-im";

        if (FeaturesUtil.isChatFeatureEnabled(NgnApplication.getContext())) {
            icsiOptionTags = icsiOptionTags + "\"urn%3Aurn-7%3A3gpp-service.ims.icsi.oma.cpm.session,"
                    + "urn%3Aurn-7%3A3gpp-service.ims.icsi.oma.cpm.msg," + "urn%3Aurn-7%3A3gpp-service.ims.icsi.oma.cpm.deferred";

            iariOptionTags = "\"urn%3Aurn-7%3A3gpp-application.ims.iari.rcse.im,"
                    + "urn%3Aurn-7%3A3gpp-application.ims.iari.rcs.fullsfgroupchat\"";

            super.addCaps("+g.3gpp.iari-ref=\"urn%3Aurn-7%3A3gpp-application.ims.iari.rcse.im,"
                    + "urn%3Aurn-7%3A3gpp-application.ims.iari.rcs.fullsfgroupchat\"");
        }
        // Closes the quoted ICSI list opened above; the IARI value already ends with its own
        // quote, and an empty ICSI value is left unquoted.
        if (!icsiOptionTags.equalsIgnoreCase("")) {
            icsiOptionTags = icsiOptionTags + "\"";
        }

        KinLog.d(TAG, "icsiOptionTags : " + icsiOptionTags);
        KinLog.d(TAG, "iariOptionTags : " + iariOptionTags);

        super.addCaps("+g.3gpp.icsi-ref=" + icsiOptionTags);
        // The same tag is reused in the Accept-Contact header below; when the feature is off it
        // stays empty.
        if (FeaturesUtil.isElloCallingFeatureEnabled(NgnApplication.getContext())) {
            KinLog.d(TAG, "isElloCallingFeatureEnabled : send the ipcall tag in registration request");
            ipCallTag = IPCALL_TAG;
            super.addCaps(ipCallTag);
        }

        super.addCaps(sipIm);

        if (FeaturesUtil.isWiFiCallingFeatureEnabled(NgnApplication.getContext()) || FeaturesUtil.isElloCallingFeatureEnabled(NgnApplication.getContext())) {
            // add audio for wificalling
            super.addCaps("audio");
        }

        // Missing features leave empty slots: with chat and calling both off, this yields
        // *;+g.3gpp.iari-ref=;+g.3gpp.icsi-ref=;;+g.oma.sip-im.
        super.addHeader("Accept-Contact", "*;+g.3gpp.iari-ref=" + iariOptionTags + ";+g.3gpp.icsi-ref=" + icsiOptionTags + ";"
                + ipCallTag + ";" + sipIm);
        super.addHeader("Accept-Language", "en");
        // gruu
        super.addHeader("Supported", "gruu");
        // This must come after mSession is created, since the key is the native session id.
        NgnOptionsSession.sSessions.put(this.mSession.getId(), toUri);
    }

    public boolean send() {
        String rUri = super.getRemotePartyUri();
        KinLog.d(TAG, String.format("send option request remoteuri : %s", rUri));
        return this.mSession.sendOpt(rUri);

    }

    @Override
    protected SipSession getSession() {
        return this.mSession;
    }

    /**
     * Returns null for unknown ids; locking the map keeps the check and the read together against
     * releaseSession.
     */
    public static String getSession(long id) {
        synchronized (NgnOptionsSession.sSessions) {
            return NgnOptionsSession.sSessions.containsKey(id) ? NgnOptionsSession.sSessions.get(id) : null;
        }
    }

    /**
     * An id with no entry is ignored.
     */
    public static void releaseSession(long id) {
        synchronized (NgnOptionsSession.sSessions) {
            if (NgnOptionsSession.sSessions.containsKey(id)) {
                NgnOptionsSession.sSessions.remove(id);
            }
        }
    }
}
