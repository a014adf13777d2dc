package com.sellalor.wificall;

import android.content.Context;
import android.telephony.TelephonyManager;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowTelephonyManager;

/** The phone the app runs on under Robolectric: a ready SIM with its subscriber id and number. */
public final class Device {
    public static final String IMSI = "310260000000001";
    public static final String NUMBER = "+15555550100";

    private Device() {}

    public static void insertSim(Context context) {
        ShadowTelephonyManager tm = Shadows.shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        tm.setSimState(TelephonyManager.SIM_STATE_READY);
        tm.setSubscriberId(IMSI);
        tm.setLine1Number(NUMBER);
        tm.setSimOperator("310260");
        tm.setSimCountryIso("us");
        tm.setNetworkOperator("310260");
        tm.setNetworkCountryIso("us");
    }
}
