/*
 * Shows, for one message, which recipients it was delivered to. onCreate reads message_id and
 * group_id from the intent extras, sets up a custom action bar, loads the delivery details and
 * attaches MessageDeliveryStatusAdapter. setUpMessageDeliveryStatusList sorts the details by a
 * name key in a TreeMap and refills the adapter. A receiver runs it again on a delivery update for
 * this message, a contact update or a discovery update. If there is no action bar, onCreate
 * returns before any list setup or receiver registration.
 */
package com.sellalor.wificall.ui;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.sellalor.wificall.R;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.model.NgnMessageDeliveryDetail;
import com.selnevan.ello.ngn.model.NgnSortingKeyDetail;
import com.selnevan.ello.ui.util.UIUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

public class MessageDeliveryStatusFragment extends FragmentActivity {

	private static final String TAG = "SmartChat::MessageDeliveryStatusFragment";
	private MessageDeliveryStatusAdapter mMessageDeliveryStatusAdapter;
	
	/**
	 * -1 until read from the extras. In the code here it is only logged.
	 */
	private int mGroupId = -1;
	/**
	 * Used both to query the delivery details and to filter delivery-update broadcasts.
	 */
	private String mMessageId = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		KinLog.i(TAG,  "onCreate()");
		// Set before super.onCreate so the theme applies when the window is created.
		setTheme(R.style.MessageDeliveryDetailTheme);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_delivery_status_layout);

		Bundle bundle = getIntent().getExtras();

		ActionBar mActionBar = getActionBar();
		if( null == mActionBar) {
		
			KinLog.e(TAG, "null == mActionBar");
			
			return;
			
		}
		else {
			
    		// The extras are read only in this branch, where an action bar exists.
    		mGroupId = bundle.getInt("group_id");
    		mMessageId = bundle.getString("message_id");

    		KinLog.d(TAG, "mGroupId : " + mGroupId + " mMessageId : " + mMessageId);
    		
    		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    		mActionBar.setCustomView(R.layout.message_delivery_status_actionbar_layout);
    		mActionBar.setDisplayShowCustomEnabled(true);
    		mActionBar.setDisplayShowTitleEnabled(false);
    		mActionBar.setDisplayUseLogoEnabled(false);
    		mActionBar.setDisplayShowHomeEnabled(false);
		
		
			ListView messageDeliveryStatusListView = (ListView) findViewById(R.id.message_delivery_status_list);
			messageDeliveryStatusListView.setItemsCanFocus(true);
			messageDeliveryStatusListView.setVerticalScrollBarEnabled(true); 
			messageDeliveryStatusListView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
			
			mMessageDeliveryStatusAdapter = new MessageDeliveryStatusAdapter(this);
	
			setUpMessageDeliveryStatusList();
		
			messageDeliveryStatusListView.setAdapter(mMessageDeliveryStatusAdapter);
		
			// Registered after the adapter is created, because onReceive calls
			// setUpMessageDeliveryStatusList, which uses the adapter.
			registerForEvents();
			
			KinLog.i(TAG,  "Exit onCreate()");
		}
    }
	
	/**
	 * Runs on each relevant broadcast and rebuilds the whole list from the database, not only the
	 * changed rows.
	 */
	private void setUpMessageDeliveryStatusList() {
		
		KinLog.i(TAG, "setUpMessageDeliveryStatusList");
		
		ArrayList<NgnMessageDeliveryDetail> mDeliveryDetail = 
			NgnEngine.getInstance().getDatabaseService().getGroupMesssageDeliveryDetail(mMessageId);
		
		TreeMap<String, NgnMessageDeliveryDetail> mMessageDeliveryTree;
		
		// Read on each rebuild, so a change to the name order applies at the next event.
		boolean sortListByFirstName = UIUtils.isSortByFirstName();
		
		KinLog.d(TAG, "sortListByFirstName : " + sortListByFirstName);
		
		mMessageDeliveryTree = new TreeMap<String, NgnMessageDeliveryDetail>();

		for(NgnMessageDeliveryDetail deliveryDetail : mDeliveryDetail ) {
			
			// Details without a display name are skipped and never shown.
			if(null != deliveryDetail.displayName) {
			
				NgnSortingKeyDetail sortingKeyDetail = new  NgnSortingKeyDetail();
				sortingKeyDetail.displayName = deliveryDetail.displayName;
				sortingKeyDetail.firstName = deliveryDetail.firstName;
				sortingKeyDetail.middleName = deliveryDetail.middleName;
				sortingKeyDetail.lastName = deliveryDetail.lastName;
				sortingKeyDetail.prefix = deliveryDetail.prefix;
				sortingKeyDetail.suffix = deliveryDetail.suffix;
				sortingKeyDetail.isSortingByFirstName = sortListByFirstName;
				
				String sortingKey = UIUtils.getSortingKey(sortingKeyDetail);
				
				// Contact id keeps entries with equal names apart
				sortingKey = (sortingKey+deliveryDetail.contactId);
				
				// The TreeMap orders keys as strings, and put replaces an entry with an equal key.
				// Two details with the same name and the same contactId therefore leave only the
				// last one.
				mMessageDeliveryTree.put( sortingKey, deliveryDetail);
				
			}
		}

		
		// The adapter is emptied first so the refill replaces the old rows instead of adding to
		// them.
		mMessageDeliveryStatusAdapter.clear();
		
		// keySet iterates in ascending key order, so the rows are added in sorted order.
		Iterator<String> p = mMessageDeliveryTree.keySet().iterator();
		
		while (p.hasNext()){
			String key = p.next();
			mMessageDeliveryStatusAdapter.add(mMessageDeliveryTree.get(key));
		}
		
		KinLog.d(TAG, "mMessageDeliveryStatusAdapter.getCount() : " + mMessageDeliveryStatusAdapter.getCount());
		
	}
	
	private final BroadcastReceiver mEventReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
        		 	
        	KinLog.i(TAG, "mEventReceiver : onReceive Enter");
        	String action = intent.getAction();
        	KinLog.d(TAG, "onReceive : action : " + action);
        	
        	// A delivery update refreshes only when its message_id matches this screen's id,
        	// ignoring case. Contact and discovery updates refresh for any message.
        	if(action.equals("com.selnevan.ello.GROUP_DELIVERY_STATUS_UPDATE")) {
        		
        		String messageId = intent.getExtras().getString("message_id");
        		KinLog.d(TAG, "mEventReceiver : messageId : " + messageId + " mMessageId : "+ mMessageId);
        		
        		if(messageId.equalsIgnoreCase(mMessageId)) {
        		
        			setUpMessageDeliveryStatusList();
        			
        		}
        			
        	}
        	else if(action.equals("com.selnevan.ello.ACTION_CONTACT_UPDATE")) {
        		
        		setUpMessageDeliveryStatusList();
        		
        	}
        	else if(action.equals("com.ixvolia.discover.intent.INTENT_DISCOVERY_UPDATE")) {
        		
        		setUpMessageDeliveryStatusList();
        		
        	}
        	
        }
    };
	
    protected void onDestroy() {
    	
        KinLog.i(TAG, "onDestroy");
        unregisterReceiver(mEventReceiver);
        super.onDestroy();
    
    }


	
    /**
     * Registers one receiver for the three actions that onReceive handles. onDestroy unregisters
     * it.
     */
    private void registerForEvents(){
	
		KinLog.i(TAG, "registerForEvents()");
        IntentFilter intentfilter = new IntentFilter();
       	intentfilter.addAction("com.selnevan.ello.GROUP_DELIVERY_STATUS_UPDATE");
       	intentfilter.addAction("com.selnevan.ello.ACTION_CONTACT_UPDATE");
       	intentfilter.addAction("com.ixvolia.discover.intent.INTENT_DISCOVERY_UPDATE");
        registerReceiver(mEventReceiver,intentfilter);	
		
	}

}
