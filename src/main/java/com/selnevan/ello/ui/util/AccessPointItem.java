package com.selnevan.ello.ui.util;

import com.selnevan.ello.activation.dto.KinLog;

/**
 * This class holds the details about the Access Point
 */
public class AccessPointItem {
    private static final String TAG = "SmartChat::AccessPointItem";
    private String name;
    private boolean status;
    
    /**
     * Name and enabled flag are fixed at construction; there are no setters.
     */
    public AccessPointItem(String apName,boolean enabled){
        KinLog.i(TAG, apName+" : "+enabled);
        name   = apName;
        status = enabled;        
    }//END AccessPointItem()
    
    public String getName(){
        return name;
    }//END getName()
    
    public boolean getStatus(){
        return status;
    }
}//END class
