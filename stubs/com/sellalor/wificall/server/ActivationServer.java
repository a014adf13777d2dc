// Stand-in for the operator's sign-in service: the activation server (OTP request and the OTP SMS, configuration
// request, cellular activation, configuration pull on version) and the discovery server (GCM sender id, registration
// id, contact upload, update, delete and contact info). A plain HTTP server on 127.0.0.1; it never leaves the machine.
package com.sellalor.wificall.server;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.selnevan.ello.ui.util.AppLibIntf;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public final class ActivationServer {
    public static final String ACTIVATION_PATH = "/activation-server/2.0/activate";
    /** The short code the OTP SMS comes from. */
    public static final String SMS_ORIGINATOR = "7726";
    private static final String DISCOVERY_PATH = "/discovery-server/1.0/";
    /** Seconds a client may use a configuration before it pulls again. */
    private static final int VALIDITY = 86400;
    /** Status the app reads as "wrong access code". */
    private static final int INVALID_ACCESS_CODE = 511;

    /** A subscriber as the operator knows it: the number, its pending OTP and what its activation issued. */
    private static final class Subscriber {
        final String msisdn;
        String operator = "";
        String otp;
        String token;
        String sipPassword;
        String discoveryPassword;
        String registrationId;
        boolean activated;
        long activatedAt;
        int version;
        final Set<String> contacts = new LinkedHashSet<String>();

        Subscriber(String msisdn) {
            this.msisdn = msisdn;
        }
    }

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final String senderId;
    private final Map<String, Subscriber> subscribers = new HashMap<String, Subscriber>();
    private final Map<String, String> sessions = new HashMap<String, String>();
    private final List<String[]> sentSms = new ArrayList<String[]>();
    private final List<String[]> pushes = new ArrayList<String[]>();
    private Date expiry;
    private String mobileNumber;
    private int version = 1;
    private boolean discovery;
    private int voiceCallAccess = 1;
    private int failure;

    private ActivationServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        senderId = String.valueOf(100000000000L + (random.nextLong() & 0xFFFFFFFFL));
        http.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                activation(ex);
            }
        });
        http.createContext(DISCOVERY_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                discovery(ex);
            }
        }).setAuthenticator(new BasicAuthenticator("discovery") {
            @Override
            public boolean checkCredentials(String user, String password) {
                synchronized (ActivationServer.this) {
                    Subscriber s = subscribers.get(user);
                    return s != null && s.activated && password.equals(s.discoveryPassword);
                }
            }
        });
        http.start();
    }

    public static ActivationServer start() throws IOException {
        return new ActivationServer();
    }

    public void stop() {
        http.stop(0);
    }

    /** The activation URL (stage 1 and 2) to put in the app's settings. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + ACTIVATION_PATH;
    }

    /** The discovery server as its configuration names it: host and port, to which the app adds scheme and path. */
    private String discoveryServer() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    /** The expiry the configuration carries from now on (until a run asks for one, a year after the activation). */
    public synchronized void setExpiry(Date date) {
        expiry = date;
    }

    /** The phone on the operator's mobile network, which adds its number to the requests that lack the X-MSISDN header. */
    public synchronized void setMobileNumber(String msisdn) {
        mobileNumber = msisdn;
    }

    /** The configuration version served from now on (a new one makes a pulling client save it again). */
    public synchronized void setVersion(int version) {
        this.version = version;
    }

    /** The accesses Wi-Fi calling is granted on, as the VoiceCallAuth bits (from the right: Wi-Fi, 3G, HSPA, LTE). */
    public synchronized void setVoiceCallAccess(int bits) {
        voiceCallAccess = bits;
    }

    /** Whether the configuration grants contact discovery. */
    public synchronized void setDiscovery(boolean enabled) {
        discovery = enabled;
    }

    /** Answers every activation request with this status (a server fault); 0 serves normally again. */
    public synchronized void setFailure(int status) {
        failure = status;
    }

    /**
     * Another phone activates the service: discovery reports it as a user from now on, and each subscriber that has it
     * in the address book is told by a push carrying the number as that subscriber uploaded it.
     */
    public synchronized void addSubscriber(String msisdn) {
        subscriber(msisdn).activated = true;
        for (Subscriber s : subscribers.values()) {
            for (String contact : s.contacts) {
                if (s.registrationId != null && msisdn.equals(e164(contact, s))) {
                    pushes.add(new String[]{s.registrationId, contact});
                }
            }
        }
    }

    /** The MSISDNs pushed (through GCM) to this registration id, oldest first. */
    public synchronized List<String> pushesTo(String registrationId) {
        return valuesFor(pushes, registrationId);
    }

    public String senderId() {
        return senderId;
    }

    /** The SMS texts sent to a number, oldest first. */
    public synchronized List<String> smsTo(String msisdn) {
        return valuesFor(sentSms, msisdn);
    }

    /** The second items of the (key, value) pairs whose key is this one, oldest first. */
    private static List<String> valuesFor(List<String[]> pairs, String key) {
        List<String> values = new ArrayList<String>();
        for (String[] pair : pairs) {
            if (pair[0].equals(key)) {
                values.add(pair[1]);
            }
        }
        return values;
    }

    /** The GCM registration id the subscriber sent, or null. */
    public synchronized String registrationId(String msisdn) {
        Subscriber s = subscribers.get(msisdn);
        return s == null ? null : s.registrationId;
    }

    /** The address book the subscriber uploaded, in E.164. */
    public synchronized Set<String> contactsOf(String msisdn) {
        Set<String> numbers = new LinkedHashSet<String>();
        Subscriber s = subscribers.get(msisdn);
        if (s != null) {
            for (String contact : s.contacts) {
                numbers.add(e164(contact, s));
            }
        }
        return numbers;
    }

    public synchronized boolean isActivated(String msisdn) {
        Subscriber s = subscribers.get(msisdn);
        return s != null && s.activated;
    }

    private Subscriber subscriber(String msisdn) {
        Subscriber s = subscribers.get(msisdn);
        if (s == null) {
            s = new Subscriber(msisdn);
            subscribers.put(msisdn, s);
        }
        return s;
    }

    private synchronized void activation(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (failure != 0) {
            send(ex, failure, "text/plain", "");
        } else if (q.containsKey("OTP")) {
            configurationRequest(ex, q);
        } else if (q.containsKey("product_type")) {
            cellularConfiguration(ex, q);
        } else if (q.get("token") != null && !q.get("token").isEmpty()) {
            versionPull(ex, q);
        } else if (q.containsKey("msisdn")) {
            otpRequest(ex, q);
        } else {
            cellularStage1(ex);
        }
    }

    /** Sends the OTP by SMS to the number and opens a session for the configuration request. */
    private void otpRequest(HttpExchange ex, Map<String, String> q) throws IOException {
        String msisdn = q.get("msisdn");
        if (msisdn == null || !msisdn.matches("\\+[0-9]{6,15}")) {
            send(ex, 403, "text/plain", "");
            return;
        }
        Subscriber s = subscriber(msisdn);
        s.operator = value(q.get("kw_operator_id"));
        s.otp = String.format(Locale.US, "%04d", random.nextInt(10000));
        // The text of the OTP SMS is the one the carrier's rules describe.
        sentSms.add(new String[]{msisdn, AppLibIntf.getCarrierRulesInstance().getCarrierSpecificMTSMSFormatForActivation() + s.otp});
        ex.getResponseHeaders().add("Set-Cookie", "session=" + openSession(msisdn) + "; Path=/");
        send(ex, 200, "text/plain", "");
    }

    private void configurationRequest(HttpExchange ex, Map<String, String> q) throws IOException {
        Subscriber s = sessionSubscriber(ex);
        if (s == null) {
            send(ex, 403, "text/plain", "");
        } else if (s.otp == null || !s.otp.equals(q.get("OTP"))) {
            send(ex, INVALID_ACCESS_CODE, "text/plain", "");
        } else {
            s.otp = null;
            s.operator = value(q.get("kw_operator_id"));
            activate(ex, s);
        }
    }

    /** Stage 1 of cellular activation: the number comes from the X-MSISDN header, else from the mobile network. */
    private void cellularStage1(HttpExchange ex) throws IOException {
        String msisdn = ex.getRequestHeaders().containsKey("X-MSISDN") ? ex.getRequestHeaders().getFirst("X-MSISDN") : mobileNumber;
        if (msisdn == null || msisdn.isEmpty()) {
            send(ex, 403, "text/plain", "");
            return;
        }
        ex.getResponseHeaders().add("Set-Cookie", "session=" + openSession(msisdn) + "; Path=/");
        send(ex, 200, "text/plain", "");
    }

    private void cellularConfiguration(HttpExchange ex, Map<String, String> q) throws IOException {
        Subscriber s = sessionSubscriber(ex);
        if (s == null) {
            send(ex, 403, "text/plain", "");
            return;
        }
        s.operator = value(q.get("kw_operator_id"));
        activate(ex, s);
    }

    /** A client asking, with the token of its activation, whether its configuration is still current. */
    private void versionPull(HttpExchange ex, Map<String, String> q) throws IOException {
        Subscriber s = subscribers.get(q.get("msisdn"));
        if (s == null || !s.activated || !q.get("token").equals(s.token)) {
            send(ex, 403, "text/plain", "");
            return;
        }
        s.operator = value(q.get("kw_operator_id"));
        send(ex, 200, "text/xml", document(s));
    }

    private void activate(HttpExchange ex, Subscriber s) throws IOException {
        if (s.token == null || s.version != version) { // the credentials go with the configuration version
            s.token = secret(12);
            s.sipPassword = secret(8);
            s.discoveryPassword = secret(8);
            s.version = version;
        }
        s.activated = true;
        s.activatedAt = System.currentTimeMillis();
        send(ex, 200, "text/xml", document(s));
    }

    private String openSession(String msisdn) {
        String id = secret(16);
        sessions.put(id, msisdn);
        return id;
    }

    private Subscriber sessionSubscriber(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String cookie : cookies) {
                for (String part : cookie.split(";")) {
                    String[] kv = part.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals("session") && sessions.containsKey(kv[1])) {
                        return subscriber(sessions.get(kv[1]));
                    }
                }
            }
        }
        return null;
    }

    /** The subscriber's configuration: IMS identities and P-CSCF of the operator's domain, services and timers. */
    private String document(Subscriber s) {
        String operator = s.operator.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
        String domain = (operator.isEmpty() ? "" : operator + ".") + "ims.test";
        String user = s.msisdn.substring(1);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<wap-provisioningdoc version=\"1.1\">\n");
        open(xml, "VERS");
        parm(xml, "version", version);
        parm(xml, "validity", VALIDITY);
        close(xml);
        open(xml, "TOKEN");
        parm(xml, "token", s.token);
        parm(xml, "validity", VALIDITY);
        close(xml);
        open(xml, "APPLICATION");
        parm(xml, "AppID", "ap2001");
        parm(xml, "Name", "IMS Settings");
        parm(xml, "AppRef", "IMS-Settings");
        parm(xml, "Private_User_Identity", user + "@" + domain);
        parm(xml, "Public_User_Identity", "sip:" + s.msisdn + "@" + domain);
        parm(xml, "Home_network_domain_name", domain);
        parm(xml, "Address", "pcscf." + domain);
        parm(xml, "AddressType", "FQDN");
        parm(xml, "PCSCFPort", 5060);
        parm(xml, "TLSPort", 5061);
        parm(xml, "wifiSignalling", "SIPoUDP");
        parm(xml, "wifiRTMedia", "RTP");
        parm(xml, "AuthType", "Digest");
        parm(xml, "Realm", domain);
        parm(xml, "UserName", s.msisdn);
        parm(xml, "UserPwd", s.sipPassword);
        parm(xml, "NetworkName", "Wi-Fi Calling");
        parm(xml, "conf-fcty-uri", "sip:conference@" + domain);
        parm(xml, "Conference_Factory_URI", "sip:conference@" + domain);
        parm(xml, "MaxUsers", 5);
        close(xml);
        open(xml, "SERVICES");
        parm(xml, "ChatAuth", 1);
        parm(xml, "GroupChatAuth", 1);
        parm(xml, "rcsIPVoiceCallAuth", 1);
        parm(xml, "VoiceCallAuth", voiceCallAccess);
        parm(xml, "SecondLineCallAuth", 0);
        parm(xml, "SMS_Over_IP_Networks_Indication", 1);
        parm(xml, "SM-SC_Uri", "sip:+15555550999@" + domain);
        parm(xml, "SMS_SegmentSize", 140);
        parm(xml, "Timer_TR1M", 40);
        parm(xml, "Timer_CW", 30);
        parm(xml, "NumberExpansionAuth", 1);
        parm(xml, "MinDigits", 7);
        parm(xml, "LocationInfoAuth", 1);
        parm(xml, "PullbackAuth", 0);
        parm(xml, "MMICommandRouting", "routeOverIP");
        parm(xml, "MMICommandRoveOutTime", 60);
        parm(xml, "roveOutSmsAddress", SMS_ORIGINATOR);
        close(xml);
        open(xml, "DISCOVERY");
        parm(xml, "DiscoveryAuth", discovery ? 1 : 0);
        parm(xml, "discoveryServer", discoveryServer());
        parm(xml, "discoveryPwd", s.discoveryPassword);
        close(xml);
        open(xml, "MOBILITY");
        parm(xml, "AccessType", "3GPP-UTRAN-FDD");
        parm(xml, "DefaultCellIdentity", "3102600001000a2b3");
        parm(xml, "CellIdValidity", 30);
        parm(xml, "roveInTimer", 5);
        parm(xml, "roveInWiFiRSSI", -75);
        parm(xml, "roveOutWiFiRSSI", -85);
        parm(xml, "roveInCellularRSSI", -100);
        parm(xml, "HandoutToCS", "manual");
        parm(xml, "HandoutToCSWiFiRSSI", -88);
        parm(xml, "HandoutToCSDlJitter", 100);
        parm(xml, "HandoutToCSDlPktLoss", 10);
        close(xml);
        open(xml, "MMS");
        parm(xml, "MMSC_URL", "http://mmsc." + domain + "/mms");
        parm(xml, "MMS_PROXY", "http://mmsproxy." + domain);
        parm(xml, "MMS_Port", 80);
        parm(xml, "MMS_MaxSize", 300);
        parm(xml, "Maximum Group MMS Recipients", 10);
        close(xml);
        open(xml, "SECURITY");
        parm(xml, "SeGW_Address", "segw." + domain);
        parm(xml, "EAPMethod", "EAP-MD5");
        parm(xml, "EAPPwd", s.sipPassword);
        parm(xml, "IKEEncryptionAlgorithm", "AES-CBC-128");
        parm(xml, "IKEIntegrityAlgorithm", "HMAC-SHA1-96");
        parm(xml, "IKEPseudorandomFunction", "HMAC-SHA1");
        parm(xml, "IKEDiffieHellmanGroup", 14);
        parm(xml, "ESPEncryptionAlgorithm", "AES-CBC-128");
        parm(xml, "ESPIntegrityAlgorithm", "HMAC-SHA1-96");
        parm(xml, "SIPSignallingDSCP", 26);
        parm(xml, "RTMediaDSCP", 46);
        close(xml);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        open(xml, "LICENSE");
        parm(xml, "expiry", format.format(expiry != null ? expiry : new Date(s.activatedAt + 365L * 86400000L)));
        close(xml);
        return xml.append("</wap-provisioningdoc>\n").toString();
    }

    private static void open(StringBuilder xml, String type) {
        xml.append("  <characteristic type=\"").append(type).append("\">\n");
    }

    private static void close(StringBuilder xml) {
        xml.append("  </characteristic>\n");
    }

    private static void parm(StringBuilder xml, String name, Object value) {
        xml.append("    <parm name=\"").append(name).append("\" value=\"").append(value).append("\"/>\n");
    }

    private synchronized void discovery(HttpExchange ex) throws IOException {
        Subscriber user = subscribers.get(ex.getPrincipal().getUsername());
        String resource = ex.getRequestURI().getPath().substring(DISCOVERY_PATH.length());
        String method = ex.getRequestMethod();
        try {
            if (resource.equals("config") && method.equals("GET")) {
                JSONObject parameters = new JSONObject().put("senderId", senderId);
                send(ex, 200, "application/json", new JSONObject().put("configurationParameters", parameters).toString());
            } else if (resource.equals("subscriber") && method.equals("POST")) {
                user.registrationId = new JSONObject(body(ex)).getJSONObject("registrationParameters").getString("registrationId");
                send(ex, 200, "application/json", "{}");
            } else if (resource.equals("contact") && method.equals("GET")) {
                Set<String> asked = new LinkedHashSet<String>();
                asked.add(value(query(ex.getRequestURI().getRawQuery()).get("contactnumber")));
                send(ex, 200, "application/json", users(asked, user));
            } else if (resource.equals("contact") && method.equals("POST")) {
                Set<String> numbers = numbers(body(ex));
                user.contacts.addAll(numbers);
                send(ex, 200, "application/json", users(numbers, user));
            } else if (resource.equals("contact") && method.equals("DELETE")) {
                user.contacts.removeAll(numbers(body(ex)));
                send(ex, 200, "application/json", "{}");
            } else {
                send(ex, 404, "text/plain", "");
            }
        } catch (JSONException e) {
            send(ex, 400, "text/plain", e.getMessage());
        }
    }

    /** The numbers of a contact list the app sent. */
    private static Set<String> numbers(String json) throws JSONException {
        Set<String> numbers = new LinkedHashSet<String>();
        JSONArray contacts = new JSONObject(json).optJSONArray("contacts");
        for (int i = 0; contacts != null && i < contacts.length(); i++) {
            numbers.add(contacts.getJSONObject(i).getString("phoneNumber"));
        }
        return numbers;
    }

    /** The numbers among these (as the user wrote them) that belong to activated subscribers, as a contact list response. */
    private String users(Set<String> numbers, Subscriber user) throws JSONException {
        JSONArray contacts = new JSONArray();
        for (String number : numbers) {
            Subscriber s = subscribers.get(e164(number, user));
            if (s != null && s.activated) {
                contacts.put(new JSONObject().put("phoneNumber", number).put("capability", "chat"));
            }
        }
        return new JSONObject().put("numberOfContacts", contacts.length()).put("contacts", contacts).toString();
    }

    /** A number as a subscriber wrote it, in E.164: a national one is of the subscriber's own country. */
    private static String e164(String number, Subscriber of) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            String region = util.getRegionCodeForCountryCode(util.parse(of.msisdn, null).getCountryCode());
            return util.format(util.parse(number, region), PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return number;
        }
    }

    private String secret(int bytes) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            hex.append(String.format(Locale.US, "%02x", random.nextInt(256)));
        }
        return hex.toString().substring(0, Math.min(24, hex.length()));
    }

    private static String value(String s) {
        return s == null ? "" : s;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                if (!pair.isEmpty()) {
                    String[] kv = pair.split("=", 2);
                    q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
        }
        return q;
    }

    private static String body(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
