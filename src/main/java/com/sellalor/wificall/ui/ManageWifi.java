/*
 * Shows the remembered Wi-Fi access points stored through ProviderUtil, each with a checkbox that
 * turns it on or off, plus one checkbox for the "ask_to_enable" setting in the configuration
 * service. onCreate builds the screen and fills the list once, then listens for the list-changed
 * broadcast. onStart posts UPDATE_AP_LIST: updateAPList refreshes the stored list and posts
 * AP_LIST_UPDATED, and showList then reloads it. Broadcasts also post AP_LIST_UPDATED, so every
 * reload is queued on myViewUpdateHandler and runs on the thread that built the activity. Toggling
 * a row writes its state to the database and, if the row is the network now connected, calls
 * RegistrationRulesUtil.
 */
package com.sellalor.wificall.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.sellalor.wificall.R;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.ui.util.AccessPointItem;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

import java.util.ArrayList;

public class ManageWifi extends Activity {
  
	
	/**
	 *  TAG for Activity
	 */
	private static final String TAG = "SmartChat::ManageWifi";

	/**
	 *  Handler message codes
	 */
	public static final int NO_AP_FOUND = 0x002;
	/**
	 * AP_LIST_UPDATED and NO_AP_FOUND both lead to showList in the handler. UPDATE_AP_LIST leads
	 * to updateAPList.
	 */
	public static final int AP_LIST_UPDATED = 0x001;
	public static final int UPDATE_AP_LIST = 0x003;

    /**
     * Replaced on each showList call and handed to a new adapter, so the adapter reads this same
     * list.
     */
    private ArrayList<AccessPointItem> mApList;

    /**
     * Posts AP_LIST_UPDATED instead of calling showList directly, so the reload is queued on the
     * handler. Registered in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver mEventReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
        		 	
        	String action = intent.getAction();
        	KinLog.d(TAG, "mEventReceiver onReceive : action : " + action);
        			
        	if(action.equals("com.selnevan.ello.INTENT_AP_LIST_CHANGED"))
        	{
        		Message message = myViewUpdateHandler.obtainMessage(AP_LIST_UPDATED);
        		myViewUpdateHandler.sendMessage(message); 
        	}
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	CheckBox askBeforeEnablingChkBx ;

        KinLog.i(TAG, "onCreate Enter");
        
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.manage_wifi);
        
        askBeforeEnablingChkBx = (CheckBox)findViewById(R.id.manage_wifi_checkbox);

        // Defaults to true when the key was never stored, so the box starts checked.
        boolean isAskBeforeEnabling = Engine.getInstance().getConfigurationService().getBoolean("ask_to_enable",true);

        KinLog.i(TAG, "WIFI_SERVICE ASK_TO_ENABLE : "+ isAskBeforeEnabling);    

        if(isAskBeforeEnabling){

        	askBeforeEnablingChkBx.setChecked(true);
        }
        else{

        	askBeforeEnablingChkBx.setChecked(false);
        }

        // The listener is attached after the initial setChecked. Setting the box from the stored
        // value therefore does not write that value back.
        askBeforeEnablingChkBx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				if(isChecked){
							
        			KinLog.i(TAG, "Ask before Enabling : checked"); 
                   	
   					Engine.getInstance().getConfigurationService().putBoolean("ask_to_enable", true);
        		}
        		else{
        			
                   	KinLog.i(TAG, "Ask before Enabling : UNchecked"); 
        			Engine.getInstance().getConfigurationService().putBoolean("ask_to_enable", false);
        		}   
				
				NgnEngine.getInstance().getConfigurationService().commit() ;
				
			}
        });

        // Shows what the database holds now. The refreshed list arrives after onStart posts
        // UPDATE_AP_LIST.
        showList();
        
        IntentFilter intentfilter = new IntentFilter();
       	intentfilter.addAction("com.selnevan.ello.INTENT_AP_LIST_CHANGED");

        registerReceiver(mEventReceiver,intentfilter);	
        
        KinLog.i(TAG, "onCreate Exit");
    }
    
    @Override
    protected void onStart()  
    {   
    	super.onStart (); 
    	// Runs each time the activity starts, including a return from the background. The message
    	// is handled after onStart returns, then updateAPList and showList run in turn.
    	Message message = myViewUpdateHandler.obtainMessage(UPDATE_AP_LIST);
    	myViewUpdateHandler.sendMessage(message);
    }  

    @Override
    protected void onDestroy()
    {
    	unregisterReceiver(mEventReceiver);
    	super.onDestroy();
    }

    /**
     * Loads the list and shows either the list view or the no_ap_msg view. That view holds the
     * same header, status and checkbox ids as a row. For an empty list it hides the checkbox and
     * status and puts the error text in the header.
     */
    private void showList()
    {   
    	KinLog.i(TAG,"Enter showList");

    	ListView networkList = (ListView)findViewById(R.id.rememberedNetworksList);
    	View mView = findViewById(R.id.no_ap_msg);

    	// Without the list view nothing is shown or loaded, and mApList keeps its old value.
    	if(networkList != null)
    	{
    		mApList = ProviderUtil.getAPListFromDB(this);

    		if(mApList.size() == 0){

    			KinLog.i(TAG,"show error_msg_no_ap");

    			networkList.setVisibility(View.GONE);
    			mView.setVisibility(View.VISIBLE);



    			CheckBox chkBx = (CheckBox)mView.findViewById(R.id.remembered_network_checkbox);

    			chkBx.setVisibility(View.GONE);


    			TextView msgHeader = (TextView)mView.findViewById(R.id.remembered_network_header);

				
				msgHeader.setText(getString(R.string.error_msg_no_ap));

    			TextView msgStatus = (TextView)mView.findViewById(R.id.remembered_network_status);
    			
    			msgStatus.setVisibility(View.GONE);


    		}
    		else{

    			KinLog.i(TAG,"setAdapter");
    			networkList.setVisibility(View.VISIBLE);
    			mView.setVisibility(View.GONE);               
    			// A new adapter is built on each reload instead of updating the old one.
    			networkList.setAdapter(new RememberedNetworksAdapter(this, mApList));
    		}
    	}

    	KinLog.i(TAG,"Exit showList");

    }
    
    /**
     * The database is refreshed before AP_LIST_UPDATED is posted, so showList reads the updated
     * rows.
     */
    private void updateAPList()
    {
    	KinLog.i(TAG,"Enter updateAPList");
    	ProviderUtil.updateRemberedAPListInDb(this);
    	Message message = myViewUpdateHandler.obtainMessage(AP_LIST_UPDATED);
 		myViewUpdateHandler.sendMessage(message);
    }
    

    
    final Handler myViewUpdateHandler = new Handler()   
    {
    	public void handleMessage(Message msg)
    	{
    		KinLog.d(TAG,"myViewUpdateHandler handleMessage : "+ msg.what);

    		switch (msg.what)
    		{	        			
    		case AP_LIST_UPDATED:
    		case NO_AP_FOUND:
    				showList();
    			break;
    		case UPDATE_AP_LIST:
        			updateAPList();
    			break;
    		default:
    			break;
    		}
    	}
    };
    
    /**
     * Built fresh for each row in getView and captured by that row's checkbox listener.
     */
    private class ItemViewHolder 
    {
    	TextView networkHeader;
    	TextView networkStatus;
    	CheckBox networkCheckBox;
    }   			


    /**
     * The super constructor gets no objects, so ArrayAdapter's own list stays empty. getCount is
     * overridden to return mNetworkList's size, and getView reads from mNetworkList.
     */
    public class RememberedNetworksAdapter extends ArrayAdapter<AccessPointItem>
    {
    	private static final String TAG = "SmartChat:RememberedNetworksAdapter";
    	ArrayList<AccessPointItem> mNetworkList;
    	Context mContext;


    	public RememberedNetworksAdapter(Context context, ArrayList<AccessPointItem> objects) 
    	{
    		super(context, R.layout.remembered_network_list_item);
    		KinLog.i(TAG, "new RememberedNetworksAdapter");
    		mContext = context;
    		mNetworkList = objects;
    	}
    	
		/**
		 * Rows cannot be selected or clicked. The only interaction is the row checkbox.
		 */
		public boolean isEnabled(int position) {
			return false;	
    	}

    	/**
    	 * Inflates a new row on each call and binds the name, status text and checkbox of the item
    	 * at position.
    	 */
    	public View getView(int position, View convertView, ViewGroup parent) 
    	{
			KinLog.i(TAG, "getView position : " + position );
			
    		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    		View listItem = inflater.inflate(R.layout.remembered_network_list_item, parent, false);
    		
    		final ItemViewHolder holder = new ItemViewHolder();
    		
    		
			// Declared final, like holder, because the checkbox listener below uses both.
			final AccessPointItem item = mNetworkList.get(position);
			KinLog.i(TAG, "getView name : " + item.getName());
    		
    		holder.networkHeader = (TextView)listItem.findViewById(R.id.remembered_network_header);

    		holder.networkHeader.setText(item.getName());
    		
    		holder.networkStatus = (TextView)listItem.findViewById(R.id.remembered_network_status);
    		holder.networkCheckBox = (CheckBox)listItem.findViewById(R.id.remembered_network_checkbox);
			
    		WifiManager mWifiManager = (WifiManager)SmartChatApplication.getContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo wInfo = mWifiManager.getConnectionInfo();
			FeaturesUtil.removeDoubleQuotes(wInfo.getSSID());
			Context activationServiceContext = NgnApplication.getContext();
			SharedPreferences mPrefs = activationServiceContext.getSharedPreferences(
					"com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", Context.MODE_PRIVATE);
			String imsi_currentSIM=mPrefs.getString("ACTIVATION_IMSI.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry", "");
					
			if(imsi_currentSIM.equals(""))
			{


			}

			// A true status shows a checked box with the enabled text. False shows unchecked with
			// the disabled text.
			if (item.getStatus()){

				holder.networkCheckBox.setChecked(true);
				holder.networkStatus.setText(mContext.getResources().getString(R.string.remembered_network_enabled));
				KinLog.i(TAG, "remembered_network_enabled : " + item.getName());
			}
			else{

				holder.networkCheckBox.setChecked(false);
				holder.networkStatus.setText(mContext.getResources().getString(R.string.remembered_network_disabled));
				KinLog.i(TAG, "remembered_network_disabled : " + item.getName());	
			}
			// Set after setChecked, so binding a row does not trigger database writes or
			// registration calls.
			holder.networkCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    		{
    			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) 
    			{
    			  KinLog.i(TAG, "onCheckedChanged : isChecked: " + isChecked + " item.getName() : "+ item.getName());    			
    				// Stays null when Wi-Fi is off or there is no connection info. Then only the
    				// database is updated and no registration call is made.
    				String ssid = null;
  				  WifiManager mWifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		        	if(null != mWifiManager && mWifiManager.isWifiEnabled()){

			        	final WifiInfo info = mWifiManager.getConnectionInfo();
			        	
			        	if(info!= null){
			        		
							// getSSID returns UTF-8 network names inside double quotes, so they
							// are removed before comparing with the stored name.
							ssid = FeaturesUtil.removeDoubleQuotes(info.getSSID());				
			        		KinLog.d(TAG,"getServiceStatus : current ssid : "+ ssid);
			        	
			        	}
		        	}    				
    		
    				if(isChecked)
    				{		
    					holder.networkStatus.setText(mContext.getResources().getString(R.string.remembered_network_enabled));
    					// The state is stored by network name, 1 for enabled and 0 for disabled.
    					ProviderUtil.updateAPState(mContext, item.getName(),1);
					// Only fires for the connected network, compared without case. For example,
					// connected to "HomeNet" and checking "homenet" calls onAPEnabled.
					if(ssid!=null && null!=item &&ssid.equalsIgnoreCase(item.getName()) )
    					{
   									RegistrationRulesUtil.onAPEnabled();
	                                
	
   									KinLog.i(TAG, "Re-Register");
   								
    					}

    				}
    				else
    				{
    					holder.networkStatus.setText(mContext.getResources().getString(R.string.remembered_network_disabled));
    	             		
    					ProviderUtil.updateAPState(mContext, item.getName(),0);
					if(ssid !=null && null!=item &&ssid.equalsIgnoreCase(item.getName()))
    					{
    						KinLog.i(TAG, "De-Register");
					
                        	RegistrationRulesUtil.onAPDisabled();
                            

    					}

    				}    
 

    			}
    		});
				
    		return listItem;
    	}

    	/**
    	 * Returns 0 when no list was given, so the ListView shows no rows.
    	 */
    	public int getCount()
    	{
    		if(mNetworkList != null)
    		{
    			KinLog.i(TAG, "getCount : size : " + mNetworkList.size());
    			return mNetworkList.size();
    		}
    		else
    		{
    			KinLog.i(TAG, "getCount : 0");
    			return 0;
    		}
    	}
    	
    }
}
