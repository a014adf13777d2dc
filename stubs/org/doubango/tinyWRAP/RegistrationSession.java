// Stand-in for the native stack's RegistrationSession: the network registers the stack's own identity.
package org.doubango.tinyWRAP;

public class RegistrationSession extends SipSession {
    private static final int DEFAULT_EXPIRES = 3600;

    private boolean mRegistered;
    private String mLocation;

    public RegistrationSession(SipStack stack) {
        super(stack);
    }

    public boolean setLocation(double longitude, double latitude, double altitude) {
        mLocation = longitude + "," + latitude + "," + altitude;
        return true;
    }

    public boolean register_() {
        SipStack stack = stack();
        if (!stack.running()) {
            return false;
        }
        boolean refresh = mRegistered;
        int expires = expires(DEFAULT_EXPIRES);
        SipMessage request = request("REGISTER", "sip:" + stack.realmHost(), null, null, null);
        // Unlike the native stack, which waits for the registrar's answer, the outcome is decided
        // locally: registerRefusal picks a refusal code, and otherwise the 200 OK with Contact,
        // Expires, Service-Route and P-Associated-URI is built here.
        int refusal = stack.registerRefusal(request.getSipHeaderValue("Contact"));
        if (refusal != 0) {
            mRegistered = false;
            SipMessage answer = answer(request, refusal);
            if (!refresh) {
                stack.raise(new DialogEvent(tinyWRAPConstants.tsip_event_code_dialog_connecting, "Dialog connecting", this, null));
            }
            stack.raise(new RegistrationEvent(tsip_register_event_type_t.tsip_ao_register, refusal, refusal == 403 ? "Forbidden" : "Refused", this, answer));
            stack.raise(new DialogEvent(tinyWRAPConstants.tsip_event_code_dialog_terminated, "Dialog terminated", this, answer));
            return true;
        }
        mRegistered = true;
        stack.registration(this);
        SipMessage ok = answer(request, 200)
                .header("Contact", contact(expires)).header("Expires", String.valueOf(expires))
                .header("Service-Route", "<sip:orig@scscf." + stack.realmHost() + ";lr>")
                .header("P-Associated-URI", "<" + fromUri() + ">");
        String user = stack.user();
        if (user.matches("\\+?[0-9]+")) {
            ok.header("P-Associated-URI", "<tel:" + user + ">");
        }
        stack.preferredIdentity(fromUri());
        if (!refresh) {
            stack.raise(new DialogEvent(tinyWRAPConstants.tsip_event_code_dialog_connecting, "Dialog connecting", this, null));
        }
        stack.raise(new RegistrationEvent(tsip_register_event_type_t.tsip_ao_register, 200, "OK", this, ok));
        stack.raise(new DialogEvent(tinyWRAPConstants.tsip_event_code_dialog_connected,
                refresh ? "Periodic SIP Register" : "Dialog connected", this, ok));
        return true;
    }

    public boolean unRegister() {
        SipStack stack = stack();
        if (!stack.running() || !mRegistered) {
            return false;
        }
        mRegistered = false;
        addHeader("Expires", "0");
        // The 200 to the de-REGISTER is likewise built locally rather than received from a
        // registrar.
        SipMessage ok = answer(request("REGISTER", "sip:" + stack.realmHost(), null, null, null), 200)
                .header("Contact", contact(0)).header("Expires", "0");
        removeHeader("Expires");
        stack.raise(new DialogEvent(tinyWRAPConstants.tsip_event_code_dialog_terminating, "Dialog terminating", this, null));
        stack.raise(new RegistrationEvent(tsip_register_event_type_t.tsip_ao_unregister, 200, "OK", this, ok));
        stack.raise(new DialogEvent(tinyWRAPConstants.tsip_event_code_dialog_terminated, "Dialog terminated", this, ok));
        return true;
    }

    boolean connectionLost() {
        if (!mRegistered) {
            return false;
        }
        mRegistered = false;
        stack().raise(new DialogEvent(tinyWRAPConstants.tsip_event_code_dialog_transport_error, "Transport error", this, null));
        stack().raise(new DialogEvent(tinyWRAPConstants.tsip_event_code_dialog_terminated, "Dialog terminated", this, null));
        return true;
    }
}
