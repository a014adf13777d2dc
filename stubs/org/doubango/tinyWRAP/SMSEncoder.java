// Stand-in for the native stack's SMSEncoder: 3GPP TS 24.011 RP-DATA/RP-ACK/RP-ERROR around TPDUs made and read by the framework's GSM SMS code.
package org.doubango.tinyWRAP;

import android.telephony.PhoneNumberUtils;

import com.android.internal.telephony.gsm.SmsMessage;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class SMSEncoder {
    private static final int RP_USER_DATA_IEI = 0x41;
    private static final int RP_CAUSE_PROTOCOL_ERROR = 111;

    /** The number of a sip:/tel: URI or of a plain number, e.g. "sip:+1555@x;user=phone" gives "+1555". */
    static String number(String uri) {
        if (uri == null) {
            return "";
        }
        String n = uri.replaceAll("[<>]", "");
        n = n.substring(n.indexOf(':') + 1);
        for (char end : new char[]{'@', ';'}) {
            if (n.indexOf(end) >= 0) {
                n = n.substring(0, n.indexOf(end));
            }
        }
        return n;
    }

    private static byte[] address(String uri) {
        byte[] bcd = PhoneNumberUtils.networkPortionToCalledPartyBCDWithLength(number(uri));
        return bcd == null ? new byte[]{0} : bcd;
    }

    private static RPMessage rp(int mti, int mr, byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(mti);
        out.write(mr);
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return new RPMessage(out.toByteArray());
    }

    private static byte[] lengthOf(byte[] tpdu) {
        byte[] b = new byte[tpdu.length + 1];
        b[0] = (byte) tpdu.length;
        System.arraycopy(tpdu, 0, b, 1, tpdu.length);
        return b;
    }

    private static byte[] userData(byte[] tpdu) {
        byte[] b = lengthOf(tpdu);
        byte[] ud = new byte[b.length + 1];
        ud[0] = RP_USER_DATA_IEI;
        System.arraycopy(b, 0, ud, 1, b.length);
        return ud;
    }

    /** RP-DATA (MS to network) carrying an SMS-SUBMIT of the text to the destination, through the given SMSC; null when the text does not fit one SMS. */
    public static RPMessage encodeSubmit(int mr, String smsc, String destination, String text) {
        SmsMessage.SubmitPdu pdu = SmsMessage.getSubmitPdu(null, number(destination), text, false);
        if (pdu == null) {
            return null;
        }
        byte[] tpdu = pdu.encodedMessage;
        tpdu[1] = (byte) mr;
        return rp(0, mr, new byte[]{0}, address(smsc), lengthOf(tpdu));
    }

    /** RP-DATA (network to MS) carrying an SMS-DELIVER of the text from the originator, sent by the given SMSC. */
    public static RPMessage encodeDeliver(int mr, String smsc, String originator, String text) {
        byte[] tpdu = SmsMessage.getDeliverPdu(null, number(originator), text, System.currentTimeMillis()).encodedMessage;
        return rp(1, mr, address(smsc), new byte[]{0}, lengthOf(tpdu));
    }

    /** RP-ACK; mobOrg tells that the acknowledged RP-DATA came from the MS (the ACK then goes network to MS). */
    public static RPMessage encodeACK(int mr, String smsc, String destination, boolean mobOrg) {
        return mobOrg ? rp(3, mr) : rp(2, mr, userData(new byte[]{0x00, 0x00}));
    }

    /** RP-ERROR; a cause above 127 is a TP-FCS: RP cause 111, and from the MS a DELIVER-REPORT carrying it. */
    public static RPMessage encodeError(int mr, String smsc, String destination, boolean mobOrg, int cause) {
        int mti = mobOrg ? 5 : 4;
        if (cause <= 0x7F) {
            return rp(mti, mr, new byte[]{1, (byte) cause});
        }
        byte[] rpCause = {1, RP_CAUSE_PROTOCOL_ERROR};
        return mobOrg ? rp(mti, mr, rpCause) : rp(mti, mr, rpCause, userData(new byte[]{0x00, (byte) cause, 0x00}));
    }

    public static SMSData decode(ByteBuffer buffer, int size, boolean mobOrg) {
        byte[] b = MessagingSession.bytes(buffer, size);
        if (b.length < 2) {
            return null;
        }
        int mti = b[0] & 0x07;
        int mr = b[1] & 0xFF;
        int i = 2;
        try {
            switch (mti) {
                case 0:
                case 1: {
                    int oa = i;
                    i += 1 + (b[i] & 0xFF);
                    int da = i;
                    i += 1 + (b[i] & 0xFF);
                    int udLength = b[i] & 0xFF;
                    int sc = mti == 1 ? oa : da;
                    int scLength = 1 + (b[sc] & 0xFF);
                    byte[] pdu = new byte[scLength + udLength];
                    System.arraycopy(b, sc, pdu, 0, scLength);
                    System.arraycopy(b, i + 1, pdu, scLength, udLength);
                    SmsMessage sms = SmsMessage.createFromPdu(pdu);
                    return sms == null ? null : new SMSData(twrap_sms_type_t.twrap_sms_type_rpdata, mr, sms);
                }
                case 2:
                case 3:
                    return new SMSData(twrap_sms_type_t.twrap_sms_type_ack, mr, 0, tpdu(b, i));
                case 4:
                case 5:
                    return new SMSData(twrap_sms_type_t.twrap_sms_type_error, mr, b[i + 1] & 0x7F, tpdu(b, i + 1 + (b[i] & 0xFF)));
                case 6:
                    return new SMSData(twrap_sms_type_t.twrap_sms_type_smma, mr, 0, new byte[0]);
                default:
                    return null;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    private static byte[] tpdu(byte[] b, int i) {
        if (i + 1 >= b.length || (b[i] & 0xFF) != RP_USER_DATA_IEI) {
            return new byte[0];
        }
        byte[] tpdu = new byte[b[i + 1] & 0xFF];
        System.arraycopy(b, i + 2, tpdu, 0, tpdu.length);
        return tpdu;
    }
}
