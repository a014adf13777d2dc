// Stand-in for the native stack's SMSData: the values of one decoded RP message and of the TPDU it carries.
package org.doubango.tinyWRAP;

import com.android.internal.telephony.SmsConstants;
import com.android.internal.telephony.SmsHeader;
import com.android.internal.telephony.WspTypeDecoder;
import com.android.internal.telephony.gsm.SmsMessage;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class SMSData {
    private final twrap_sms_type_t mType;
    private final int mMr;
    private final int mCause;
    private byte[] mPayload;
    private String mOA;
    private int mDcs = -1;
    private int mPid;
    private int mMsgClass = -1;
    private boolean mMwi;
    private int mPort = -1;
    private String mContentType;

    SMSData(twrap_sms_type_t type, int mr, int cause, byte[] payload) {
        mType = type;
        mMr = mr;
        mCause = cause;
        mPayload = payload;
    }

    SMSData(twrap_sms_type_t type, int mr, SmsMessage sms) {
        this(type, mr, 0, sms.getUserData());
        mOA = sms.getOriginatingAddress();
        mPid = sms.getProtocolIdentifier();
        mMwi = sms.isMWISetMessage() || sms.isMWIClearMessage();
        SmsConstants.MessageClass cls = sms.getMessageClass();
        mMsgClass = cls == SmsConstants.MessageClass.UNKNOWN ? -1 : cls.ordinal() - 1;
        SmsHeader header = sms.getUserDataHeader();
        if (header != null && header.portAddrs != null) {
            mPort = header.portAddrs.destPort;
        }
        // 0: GSM 7-bit (payload is the decoded text), 1: 8-bit data, 2: UCS2
        mDcs = sms.getReceivedEncodingType() - SmsConstants.ENCODING_7BIT;
        if (mDcs == 0) {
            mPayload = sms.getMessageBody() == null ? new byte[0] : sms.getMessageBody().getBytes(StandardCharsets.UTF_8);
        } else if (mDcs == 1 && mPort == SmsHeader.PORT_WAP_PUSH && mPayload != null && mPayload.length > 2) {
            WspTypeDecoder wsp = new WspTypeDecoder(mPayload);
            if (wsp.decodeUintvarInteger(2)) {
                int headersStart = 2 + wsp.getDecodedDataLength();
                int bodyStart = headersStart + (int) wsp.getValue32();
                if (wsp.decodeContentType(headersStart) && bodyStart <= mPayload.length) {
                    mContentType = wsp.getValueString();
                    byte[] body = new byte[mPayload.length - bodyStart];
                    System.arraycopy(mPayload, bodyStart, body, 0, body.length);
                    mPayload = body;
                }
            }
        }
        if (mPayload == null) {
            mPayload = new byte[0];
        }
    }

    public twrap_sms_type_t getType() {
        return mType;
    }

    public int getMR() {
        return mMr;
    }

    public String getOA() {
        return mOA;
    }

    public int getCause() {
        return mCause;
    }

    public int getDcs() {
        return mDcs;
    }

    public int getPid() {
        return mPid;
    }

    public int getMsgClass() {
        return mMsgClass;
    }

    public boolean getMwiMsg() {
        return mMwi;
    }

    public int getPortNumber() {
        return mPort;
    }

    public String getContentType() {
        return mContentType;
    }

    public long getPayloadLength() {
        return mPayload.length;
    }

    public long getPayload(ByteBuffer output, int size) {
        return new RPMessage(mPayload).getPayload(output, size);
    }
}
