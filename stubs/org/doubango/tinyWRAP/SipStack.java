// Stand-in for the native SIP/IMS stack (tinyWRAP SipStack): an in-process network that accepts everything and answers on one worker thread.
package org.doubango.tinyWRAP;

import android.util.Log;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unlike the native stack, no SIP traffic leaves the process: settings go into a map, outgoing
 * messages are recorded in a list, and each event the network would cause is built here and handed
 * to the callback, in order, on one daemon worker thread. That thread logs and drops any
 * RuntimeException the callback throws rather than passing it on.
 */
public class SipStack {
    private static final String TAG = "tinyWRAP:SipStack";
    /** Keep-alive interval the network asks for (Via "keep", RFC 6223) when the stack offers keep-alives. */
    static final int KEEP_ALIVE_SECONDS = 120;
    private static final Map<tdav_codec_id_t, Integer> sCodecPriority = new EnumMap<tdav_codec_id_t, Integer>(tdav_codec_id_t.class);
    private static int sCodecs;
    private static boolean sInitialized;

    private final SipCallback mCallback;
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "tinyWRAP-stack");
            t.setDaemon(true);
            return t;
        }
    });
    private final Map<String, Object> mConfig = new HashMap<String, Object>();
    private final List<SipMessage> mSent = new ArrayList<SipMessage>();
    private final Map<Long, InviteSession> mDialogs = new HashMap<Long, InviteSession>();
    private final AtomicInteger mCallCount = new AtomicInteger();
    private DDebugCallback mDebugCallback;
    private int mDebugLevel;
    private String mPreferredIdentity;
    private volatile boolean mRunning;
    private volatile String mConferenceFactory;
    private volatile int mRefusal;
    private volatile String mRefusedCap;
    private volatile RegistrationSession mRegistration;

    public SipStack(SipCallback callback, String realmUri, String impiUri, String impuUri) {
        mCallback = callback;
        setRealm(realmUri);
        setIMPI(impiUri);
        setIMPU(impuUri);
    }

    public static boolean initialize() {
        // This only sets a flag and always returns true, whereas the native call initializes the
        // network and media layers and can fail.
        sInitialized = true;
        return true;
    }

    public static boolean setCodecPriority(tdav_codec_id_t codec, int priority) {
        synchronized (sCodecPriority) {
            // The priority is only recorded here and orders no codecs in any SDP.
            sCodecPriority.put(codec, priority);
        }
        return true;
    }

    public static boolean setCodecs_2(int codecs) {
        sCodecs = codecs;
        return true;
    }

    public boolean isValid() {
        // This is true whenever a callback was given, whereas the native check is whether the
        // stack handle was created.
        return mCallback != null;
    }

    public boolean start() {
        // This always succeeds and opens no transport, unlike the native start, which can fail.
        mRunning = true;
        raise(new StackEvent(tinyWRAPConstants.tsip_event_code_stack_started, "Stack started"));
        return true;
    }

    public boolean stop() {
        RegistrationSession registration = mRegistration;
        if (registration != null) {
            registration.unRegister();
        }
        mRunning = false;
        raise(new StackEvent(tinyWRAPConstants.tsip_event_code_stack_stopped, "Stack stopped"));
        return true;
    }

    private boolean set(String key, Object value) {
        synchronized (mConfig) {
            mConfig.put(key, value);
        }
        return true;
    }

    private Object get(String key) {
        synchronized (mConfig) {
            return mConfig.get(key);
        }
    }

    public boolean setRealm(String realmUri) {
        return set("realm", realmUri);
    }

    public boolean setIMPI(String impi) {
        return set("impi", impi);
    }

    public boolean setIMPU(String impuUri) {
        return set("impu", impuUri);
    }

    public boolean setPassword(String password) {
        return set("password", password);
    }

    public boolean setAMF(String amf) {
        return set("amf", amf);
    }

    public boolean setOperatorId(String opid) {
        return set("opid", opid);
    }

    public boolean setProxyCSCF(String host, int port, String transport, String ipversion) {
        set("pcscf", host + ":" + port);
        set("ipversion", ipversion);
        return set("transport", transport);
    }

    public boolean setLocalIP(String ip) {
        return set("localip", ip);
    }

    public boolean setDscp(int signalling, int rtp) {
        return set("dscp", signalling + "/" + rtp);
    }

    public boolean setSTUNServer(String hostname, int port) {
        return set("stun", hostname == null ? null : hostname + ":" + port);
    }

    public boolean setTLSSecAgree(boolean enabled) {
        return set("tlssecagree", enabled);
    }

    public boolean setTlsPort(int port) {
        return set("tlsport", port);
    }

    public boolean setResRouting(int proxyRouting) {
        return set("resrouting", proxyRouting);
    }

    public boolean setUseOfSecurityHeaders(int use) {
        return set("secheaders", use);
    }

    public boolean setKeepfeature(boolean enabled) {
        return set("keep", enabled);
    }

    public boolean setQoS(boolean enabled) {
        return set("qos", enabled);
    }

    public boolean setDnsDiscovery(boolean enabled) {
        return set("dnsdiscovery", enabled);
    }

    public boolean setEarlyIMS(boolean enabled) {
        return set("earlyims", enabled);
    }

    public boolean setSSLCertificates(String privKey, String pubKey, String caKey, boolean verify) {
        return set("tls", privKey + "|" + pubKey + "|" + caKey + "|" + verify);
    }

    public boolean setDebugCallback(DDebugCallback callback) {
        mDebugCallback = callback;
        return true;
    }

    public boolean setDebuglevel(int level) {
        mDebugLevel = level;
        return true;
    }

    public boolean setDebugPathAndFileSize(String path, int size) {
        return set("debugpath", path + "|" + size);
    }

    /** The in-process network has no DNS: every query fails. */
    public String dnsSrv(String service, int[] port) {
        return null;
    }

    public String dnsENUM(String service, String e164num, String domain) {
        return null;
    }

    public boolean setXpressIPSecParametersForPh1(String encAlg, String hashAlg, String prf, int dhGroup, int lifetime) {
        return set("ike1", encAlg + "|" + hashAlg + "|" + prf + "|" + dhGroup + "|" + lifetime);
    }

    public boolean setXpressIPSecParametersForPh2(String encAlg, String hashAlg, int lifetime, int dpd) {
        return set("ike2", encAlg + "|" + hashAlg + "|" + lifetime + "|" + dpd);
    }

    public boolean ipsecAddCertificate(String caPath) {
        return set("ipseccert", caPath);
    }

    public boolean ipsecOpenTunnel(String idi, String fqdn, String psk, String eapPassword) {
        set("ipsec", idi + "@" + fqdn);
        raise(new StackEvent(tinyWRAPConstants.tsip_event_code_ipsec_intf_up, host()));
        return true;
    }

    public boolean ipsecCloseTunnel() {
        set("ipsec", null);
        raise(new StackEvent(tinyWRAPConstants.tsip_event_code_ipsec_intf_down, "IPSec tunnel closed"));
        return true;
    }

    public boolean ipsecAlarmExpiry() {
        if (get("ipsec") == null) {
            return false;
        }
        raise(new StackEvent(tinyWRAPConstants.tsip_event_code_ipsec_dpd_normal, "DPD answered"));
        return true;
    }

    public boolean sendkeepAlive() {
        if (!mRunning) {
            return false;
        }
        raise(new StackEvent(tinyWRAPConstants.tsip_event_code_stack_keepalive_received, "Keep-alive answered"));
        return true;
    }

    public String getPreferredIdentity() {
        return mPreferredIdentity;
    }

    void conferenceFactory(String uri) {
        mConferenceFactory = uri;
    }

    /** The Contact the far end at this URI answers an INVITE with: a conference focus for the conference factory. */
    String contactOf(String remoteUri) {
        return remoteUri.equalsIgnoreCase(mConferenceFactory)
                ? "<sip:conf-" + token() + "@" + realmHost() + ">;isfocus" : "<" + remoteUri + ">";
    }

    void refuseRegistration(int code, String cap) {
        mRefusedCap = cap;
        mRefusal = code;
    }

    /** The status the network answers a REGISTER with this Contact (0: it accepts it). */
    int registerRefusal(String contact) {
        String cap = mRefusedCap;
        return cap == null || contact.contains(cap) ? mRefusal : 0;
    }

    void registration(RegistrationSession session) {
        mRegistration = session;
    }

    boolean loseConnection() {
        RegistrationSession session = mRegistration;
        return session != null && session.connectionLost();
    }

    boolean running() {
        return mRunning;
    }

    String token() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    String impu() {
        Object impu = get("impu");
        return impu == null ? "" : (String) impu;
    }

    String user() {
        String uri = impu();
        uri = uri.substring(uri.indexOf(':') + 1);
        return uri.contains("@") ? uri.substring(0, uri.indexOf('@')) : uri;
    }

    String realmHost() {
        Object realm = get("realm");
        return realm == null ? "" : ((String) realm).substring(((String) realm).indexOf(':') + 1);
    }

    String host() {
        Object ip = get("localip");
        return ip != null ? (String) ip : InetAddress.getLoopbackAddress().getHostAddress();
    }

    String transport() {
        Object transport = get("transport");
        return transport == null ? "UDP" : ((String) transport).toUpperCase();
    }

    boolean keepAlive() {
        return Boolean.TRUE.equals(get("keep"));
    }

    void callCount(int delta) {
        mCallCount.addAndGet(delta);
    }

    void preferredIdentity(String identity) {
        mPreferredIdentity = identity;
    }

    void sent(SipMessage message) {
        synchronized (mSent) {
            mSent.add(message);
        }
        if (mDebugCallback != null && mDebugLevel >= 4) {
            mDebugCallback.OnDebugInfo("SEND " + message);
        }
    }

    List<SipMessage> sentMessages() {
        synchronized (mSent) {
            return new ArrayList<SipMessage>(mSent);
        }
    }

    /** Returns once the app has handled every event raised so far. */
    void settle() {
        try {
            mWorker.submit(new Runnable() {
                @Override
                public void run() {
                }
            }).get();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    void post(final Runnable task) {
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (RuntimeException ex) {
                    Log.e(TAG, "callback failed", ex);
                }
            }
        });
    }

    void raise(final SipEvent e) {
        post(new Runnable() {
            @Override
            public void run() {
                if (e instanceof DialogEvent) {
                    mCallback.OnDialogEvent((DialogEvent) e);
                } else if (e instanceof StackEvent) {
                    mCallback.OnStackEvent((StackEvent) e);
                } else if (e instanceof InviteEvent) {
                    mCallback.OnInviteEvent((InviteEvent) e);
                } else if (e instanceof MessagingEvent) {
                    mCallback.OnMessagingEvent((MessagingEvent) e);
                } else if (e instanceof RegistrationEvent) {
                    mCallback.OnRegistrationEvent((RegistrationEvent) e);
                } else if (e instanceof SubscriptionEvent) {
                    mCallback.OnSubscriptionEvent((SubscriptionEvent) e);
                }
            }
        });
    }

    void dialog(InviteSession session, boolean add) {
        synchronized (mDialogs) {
            if (add) {
                mDialogs.put(session.getId(), session);
            } else {
                mDialogs.remove(session.getId());
            }
        }
    }

    private InviteSession dialog(long sessionId) {
        synchronized (mDialogs) {
            return mDialogs.get(sessionId);
        }
    }

    /** The dialog of that Call-ID, else the one whose far end is at that URI. */
    InviteSession dialogWith(String callId, String uri) {
        synchronized (mDialogs) {
            for (InviteSession session : mDialogs.values()) {
                if (session.mCallId.equals(callId)) {
                    return session;
                }
            }
            for (InviteSession session : mDialogs.values()) {
                if (uri.equals(session.toUri())) {
                    return session;
                }
            }
        }
        return null;
    }

    boolean deliverMsrp(long sessionId, byte[] content) {
        InviteSession session = dialog(sessionId);
        return session instanceof MsrpSession && ((MsrpSession) session).receive(content);
    }

    boolean deliverInDialog(long sessionId, String method, String contentType, byte[] content) {
        InviteSession session = dialog(sessionId);
        return session != null && session.fromFarEnd(incoming(method, session.toUri(), contentType, content,
                new String[] { "Call-ID: " + session.mCallId }));
    }

    private SipMessage incoming(String method, String from, String contentType, byte[] content, String[] headers) {
        SipMessage m = SipMessage.request(method, impu());
        for (String h : headers) {
            m.header(h.substring(0, h.indexOf(':')).trim(), h.substring(h.indexOf(':') + 1).trim());
        }
        return m.header("Via", "SIP/2.0/" + transport() + " " + realmHost() + ";branch=z9hG4bK" + token())
                .header("From", from).header("To", impu()).header("Call-ID", token()).header("CSeq", "1 " + method)
                .header("Contact", "<" + from + ">").header("Content-Type", contentType)
                .header("P-Asserted-Identity", from).tags(token(), null).content(content);
    }

    long deliverMessage(String from, String contentType, byte[] content, String... headers) {
        if (!mRunning) {
            return 0;
        }
        SipMessage request = incoming("MESSAGE", from, contentType, content, headers);
        MessagingSession session = new MessagingSession(this, request);
        raise(new MessagingEvent(tsip_message_event_type_t.tsip_i_message, 0, "Incoming request", session, request));
        return session.getId();
    }

    long deliverInvite(String from, twrap_media_type_t media, String contentType, byte[] content, String... headers) {
        if (!mRunning) {
            return 0;
        }
        SipMessage request = incoming("INVITE", from, contentType, content, headers);
        InviteSession session = media == twrap_media_type_t.twrap_media_msrp ? new MsrpSession(this) : new CallSession(this);
        session.incoming(request, media);
        raise(new InviteEvent(tsip_invite_event_type_t.tsip_i_newcall, 0, "Incoming call", session, request));
        return session.getId();
    }
}
