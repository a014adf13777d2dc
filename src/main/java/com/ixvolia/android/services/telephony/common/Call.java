/*
 * Holds one call's state as a mutable value: the id, fixed when the call is built, plus the state,
 * the capability bit mask, the connect time, the ids of conference children, the caller number and
 * CNAP name with their presentation, and the engine's session, focus, type and IP fields. The copy
 * constructor makes a snapshot whose child set is its own. Identification takes a fixed copy of
 * the fields a contact lookup reads. A capability check passes only when every requested bit is
 * set. The static isIPCall is shared by all instances and is overwritten by each setCallIPStatus,
 * while canHandout reads the engine configuration rather than anything held in the call.
 */
package com.ixvolia.android.services.telephony.common;

import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.utils.NgnConfigurationEntry;
import com.selnevan.ello.ui.util.AVChat;

import java.util.SortedSet;
import java.util.TreeSet;

/**
 * One call as the call modeler keeps it and the in-call UI shows it.
 */
public class Call {

    /**
     * Call states; the call modeler and the UI compare them as raw numbers too.
     */
    public static class State {
        /**
         * States are plain ints rather than an enum, so setState accepts any int. INVALID (0) is
         * also the state every new call starts in.
         */
        public static final int INVALID = 0;
        public static final int IDLE = 1;
        public static final int ACTIVE = 2;
        public static final int INCOMING = 3;
        public static final int CALL_WAITING = 4;
        public static final int DIALING = 5;
        public static final int REDIALING = 6;
        public static final int ONHOLD = 7;
        public static final int DISCONNECTING = 8;
        public static final int DISCONNECTED = 9;
        public static final int CONFERENCED = 10;

        /**
         * A first dial and a redial both count as dialing. Every other value, INVALID included,
         * gives false.
         */
        public static boolean isDialing(int state) {
            return state == DIALING || state == REDIALING;
        }
    }

    /**
     * Capability bits, combined in the masks the call modeler sets (for example 81 = HOLD | ADD_CALL | MUTE).
     */
    public static class Capabilities {
        /**
         * Each constant is a single bit, so masks combine with |. For example, HOLD | MUTE is 0x41
         * (65).
         */
        public static final int HOLD = 0x00000001;
        public static final int MERGE_CALLS = 0x00000004;
        public static final int SWAP_CALLS = 0x00000008;
        public static final int ADD_CALL = 0x00000010;
        public static final int RESPOND_VIA_TEXT = 0x00000020;
        public static final int MUTE = 0x00000040;
        public static final int GENERIC_CONFERENCE = 0x00000080;
        public static final int HANDOUT = 0x00000100;
    }

    public enum DisconnectCause {
        NOT_DISCONNECTED,
        NORMAL,
        HANDOVER
    }

    /**
     * Presentation values are single bits (1, 2, 4). A new call's number and CNAP name both start
     * as PRESENTATION_ALLOWED.
     */
    public static final int PRESENTATION_ALLOWED = 1;
    public static final int PRESENTATION_RESTRICTED = 2;
    public static final int PRESENTATION_PAYPHONE = 4;

    /**
     * IP status of the call last given one (1 = IP call), read by the call buttons.
     */
    public static int isIPCall = 0;

    /**
     * What the contact lookup needs to know about a call.
     */
    public static class Identification {
        private final int mCallId;
        private final String mNumber;
        private final int mNumberPresentation;
        private final String mCnapName;
        private final int mCnapNamePresentation;

        /**
         * The fields are copied when the object is built, so later setNumber or
         * setNumberPresentation calls on the call are not seen by an Identification that already
         * exists.
         */
        private Identification(Call call) {
            mCallId = call.mCallId;
            mNumber = call.mNumber;
            mNumberPresentation = call.mNumberPresentation;
            mCnapName = call.mCnapName;
            mCnapNamePresentation = call.mCnapNamePresentation;
        }

        public int getCallId() {
            return mCallId;
        }

        public String getNumber() {
            return mNumber;
        }

        public int getNumberPresentation() {
            return mNumberPresentation;
        }

        public String getCnapName() {
            return mCnapName;
        }

        public int getCnapNamePresentation() {
            return mCnapNamePresentation;
        }
    }

    /**
     * This id is the call's only identity; getCallToDisplay, for example, tells calls apart by
     * comparing getCallId.
     */
    private final int mCallId;
    private int mState = State.INVALID;
    /**
     * Every new call starts as NOT_DISCONNECTED and stays so until setDisconnectCause changes it.
     */
    private DisconnectCause mDisconnectCause = DisconnectCause.NOT_DISCONNECTED;
    private int mCapabilities;
    private long mConnectTime;
    /**
     * The TreeSet keeps child ids in ascending order and drops duplicates. A non-empty set is what
     * makes isConferenceCall true.
     */
    private final SortedSet<Integer> mChildCallIds = new TreeSet<Integer>();
    private String mNumber;
    private int mNumberPresentation = PRESENTATION_ALLOWED;
    private String mCnapName;
    private int mCnapNamePresentation = PRESENTATION_ALLOWED;
    private long mSessionId;
    private int mCallFocusState;
    private int mCallType;
    private int mCallIPStatus;

    /**
     * A new call has state INVALID, session id 0 and call type 0, so isIncomingCall is false until
     * setCallType(1) is called.
     */
    public Call(int callId) {
        mCallId = callId;
    }

    /**
     * Child ids are added to this call's own set, so adding children to either call afterwards
     * leaves the other unchanged. Every other field is a primitive, an enum or a String reference.
     */
    public Call(Call call) {
        mCallId = call.mCallId;
        mState = call.mState;
        mDisconnectCause = call.mDisconnectCause;
        mCapabilities = call.mCapabilities;
        mConnectTime = call.mConnectTime;
        mChildCallIds.addAll(call.mChildCallIds);
        mNumber = call.mNumber;
        mNumberPresentation = call.mNumberPresentation;
        mCnapName = call.mCnapName;
        mCnapNamePresentation = call.mCnapNamePresentation;
        mSessionId = call.mSessionId;
        mCallFocusState = call.mCallFocusState;
        mCallType = call.mCallType;
        mCallIPStatus = call.mCallIPStatus;
    }

    public int getCallId() {
        return mCallId;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        mState = state;
    }

    public String getNumber() {
        return mNumber;
    }

    public void setNumber(String number) {
        mNumber = number;
    }

    public int getNumberPresentation() {
        return mNumberPresentation;
    }

    public void setNumberPresentation(int presentation) {
        mNumberPresentation = presentation;
    }

    public String getCnapName() {
        return mCnapName;
    }

    public int getCnapNamePresentation() {
        return mCnapNamePresentation;
    }

    /**
     * The engine's AV session id of this call; 0 means no session.
     */
    public long getSessionId() {
        return mSessionId;
    }

    public void setSessionId(long sessionId) {
        mSessionId = sessionId;
    }

    public void setCapabilities(int capabilities) {
        mCapabilities = capabilities;
    }

    /**
     * Worked example with mCapabilities = 81 (HOLD | ADD_CALL | MUTE): can(HOLD | MUTE) gives 81 &
     * 65 = 65, which is true; can(MERGE_CALLS) gives 81 & 4 = 0, not 4, which is false. can(0) is
     * always true.
     */
    public boolean can(int capabilities) {
        return (capabilities == (mCapabilities & capabilities));
    }

    /**
     * Only the MERGE_CALLS bit changes; for example, 81 becomes 85 when enabled and goes back to
     * 81 when disabled.
     */
    public void enableMergeCapability(boolean enable) {
        if (enable) {
            mCapabilities |= Capabilities.MERGE_CALLS;
        } else {
            mCapabilities &= ~Capabilities.MERGE_CALLS;
        }
    }

    /**
     * 1 = foreground, 2 = background, 0 = rejected or disconnected.
     */
    public int getCallFocusState() {
        return mCallFocusState;
    }

    public void setCallFocusState(int callFocusState) {
        mCallFocusState = callFocusState;
    }

    /**
     * 1 marks a mobile-terminated (incoming) call.
     */
    public void setCallType(int callType) {
        mCallType = callType;
    }

    public boolean isIncomingCall() {
        return mCallType == 1;
    }

    public int getCallIPStatus() {
        return mCallIPStatus;
    }

    /**
     * The static isIPCall is overwritten too, so it follows whichever call was set last, not the
     * call on screen.
     */
    public void setCallIPStatus(int status) {
        mCallIPStatus = status;
        isIPCall = status;
    }

    public long getConnectTime() {
        return mConnectTime;
    }

    public void setConnectTime(long connectTime) {
        mConnectTime = connectTime;
    }

    /**
     * Returns the live set, not a copy, so changes made through it affect isConferenceCall and any
     * copy made afterwards.
     */
    public SortedSet<Integer> getChildCallIds() {
        return mChildCallIds;
    }

    public void addChildId(int callId) {
        mChildCallIds.add(callId);
    }

    public boolean isConferenceCall() {
        return !mChildCallIds.isEmpty();
    }

    public DisconnectCause getDisconnectCause() {
        return mDisconnectCause;
    }

    public void setDisconnectCause(DisconnectCause cause) {
        mDisconnectCause = cause;
    }

    /**
     * Builds a new snapshot on each call.
     */
    public Identification getIdentification() {
        return new Identification(this);
    }

    /**
     * True while hand-out to cellular is configured (automatic or manual).
     */
    public boolean canHandout() {
        // Read from the configuration on every call, with no caching. When the key is absent,
        // DEFAULT_HANDOUT_STATUS is compared in its place; any value other than HANDOUT_DISABLED
        // gives true.
        return NgnEngine.getInstance().getConfigurationService()
                .getInt("HANDOUT_STATUS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", NgnConfigurationEntry.DEFAULT_HANDOUT_STATUS)
                != AVChat.HANDOUT_DISABLED;
    }

    @Override
    public String toString() {
        // Leaves out the number and names. State and caps print as raw decimals, for example
        // caps=81.
        return "Call{id=" + mCallId + ", state=" + mState + ", caps=" + mCapabilities
                + ", children=" + mChildCallIds + "}";
    }
}
