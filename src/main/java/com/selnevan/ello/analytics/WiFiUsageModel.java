package com.selnevan.ello.analytics;

import java.sql.Date;

/**
 * Plain holder of usage totals. Numeric fields start at zero and the strings and date start as
 * null.
 */
public class WiFiUsageModel {

    // usage date
    public Date     wifiUsageDate;

    // total registration duration
    public long     registrationTimeTot;

    // total wifi connected duration
    public long     wifiConnectedTimeTot;

    /**
     * Call minute totals, split between placed (MO) and received (MT), over cellular and wifi.
     */
    public long     cellularCallMinutesTotMO;
    public long     wifiCallMintuesTotMO;
    public long     cellularCallMinutesTotMT;
    public long     wifiCallMintuesTotMT;

    // Numbers of calls placed/received [MO/MT]
    public int      numCellularCallsMO;
    public int      numWiFiCallsMO;
    public int      numCellularCallsMT;
    public int      numWiFiCallsMT;

    // counts of sms/mms over wifi/cellular
    public int      wifiSMSNumMO;
    public int      wifiMMSNumMO;
    public int      cellularMMSNumMO;
    public int      wifiSMSNumMT;
    public int      wifiMMSNumMT;
    public int      cellularMMSNumMT;

    public String   registeredAps;
    public String   connectedAps;
}
