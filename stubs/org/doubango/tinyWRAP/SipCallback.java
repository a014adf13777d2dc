// Stand-in for the native stack's SipCallback: the stack raises its events through these methods.
package org.doubango.tinyWRAP;

public class SipCallback {
    public SipCallback() {
    }

    public int OnDialogEvent(DialogEvent e) {
        return 0;
    }

    public int OnStackEvent(StackEvent e) {
        return 0;
    }

    public int OnInviteEvent(InviteEvent e) {
        return 0;
    }

    public int OnMessagingEvent(MessagingEvent e) {
        return 0;
    }

    public int OnRegistrationEvent(RegistrationEvent e) {
        return 0;
    }

    public int OnSubscriptionEvent(SubscriptionEvent e) {
        return 0;
    }
}
