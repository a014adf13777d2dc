package com.selnevan.ello.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.selnevan.ello.Constants;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.NgnEngine;
import com.selnevan.ello.ngn.services.INgnConfigurationService;
import com.selnevan.ello.ngn.utils.NgnMsrpUtil;
import com.selnevan.ello.ui.util.AppLibIntf;

import java.util.regex.Matcher;

public class SmartChatDatabaseHelper extends SQLiteOpenHelper {

	private static final String TAG = "SmartChat:SmartChatDatabaseHelper";
	
	/**
	 * Database Name
	 */
	public static final String DATABASE_NAME = "smartchat.db";
  
	/**
	 * Database versions
	 */
    static final int DB_VERSION_2 = 2;
    static final int DB_VERSION_3 = 3;
    static final int DB_VERSION_4 = 4;
    static final int DB_VERSION_5 = 5;   
    static final int DB_VERSION_6 = 6;
    static final int DB_VERSION_7 = 7;
    static final int DB_VERSION_8 = 8;
    static final int DB_VERSION_9 = 9;
    static final int DB_VERSION_10 = 10;
    static final int DB_VERSION_11 = 11;
    static final int DB_VERSION_12 = 12;
    static final int DB_VERSION_13 = 13;
    static final int DB_VERSION_14 = 14;
    static final int DB_VERSION_15 = 15;
    static final int DB_VERSION_16 = 16;
    static final int DB_VERSION_17 = 17;
    static final int DB_VERSION_18 = 18;
    static final int DB_VERSION_19 = 19;
    static final int DB_VERSION_20 = 20;
    static final int DB_VERSION_21 = 21;
    static final int DB_VERSION_22 = 22;
    static final int DB_VERSION_23 = 23;
    static final int DB_VERSION_24 = 24;
    static final int DB_VERSION_25 = 25;

    // CAUTION!! If you increment this constant you must ensure that the onUpgrade
    // method has a section to upgrade your database scheme from this version.
    static final int DB_VERSION_CURRENT = DB_VERSION_25;

    /**
     * Singleton instance
     */
    private static SmartChatDatabaseHelper mInstance = null;
    
    /**
     * Temporary table names
     */
    private final String TEMP_CHAT_TABLE_NAME = "chat_temp";
    private final String TEMP_VOICE_CHAT_TABLE_NAME = "voice_chat_temp";    
    private final String TEMP_LONG_CHAT_TABLE_NAME = "long_chat_temp";  
    /**
     * All the ForVersion rebuilds share this one name. Each rebuild must drop it before the next
     * one renames a table, or a step that calls two rebuilds in a row fails on the name clash.
     * Indexes on a renamed table move with it and are dropped together with it, so a rebuilt table
     * starts with no indexes.
     */
    private final String TEMP_TABLE_NAME = "temp"; 
    
    /**
     * This value is written into NULL locked cells before the version 2 rebuilds, and it matches
     * the DEFAULT 0 of the rebuilt tables.
     */
    private final int LOCKED_DEFAULT_VALUE = 0;
    
    /**
     * Stays null until the first getCountryRegionCode lookup stores a region.
     */
    String mCountryRegionCode = null;   
    
    /**
	 * Creates a new instance of SmartChatDatabaseHelper
	 * 
	 * @param context context within which the class is working
	 */
	private SmartChatDatabaseHelper(Context context) {   
		// The version passed here decides which callback runs: onCreate for a new file, onUpgrade
		// when the stored version is lower, onDowngrade when it is higher.
		super(context, DATABASE_NAME, null, DB_VERSION_CURRENT);
	}

	/**
	 * Get a SmartChatDatabaseHelper instance
	 * 
	 * @return the current DatabaseHelper instance.
	 */
	synchronized static SmartChatDatabaseHelper getInstance(Context context) {
		// There is one helper per process. Once the first instance exists, the context passed to
		// later calls is ignored.
		if (mInstance == null) {
			mInstance = new SmartChatDatabaseHelper(context);
		}
		return mInstance;
	}
	
	@Override
	public void onCreate(SQLiteDatabase sqliteDb) {
		KinLog.i(TAG,"Enter onCreate");
		
		createAddressesTable(sqliteDb);
		createUserInfoTable(sqliteDb);
		createCapabilityStatusTable(sqliteDb);
		createStatusMessageTable(sqliteDb);
		createGroupInfoTable(sqliteDb);
		createGroupMembersTable(sqliteDb);
		createConversationsTable(sqliteDb);
		createConversationDetailTable(sqliteDb);
		createCallTable(sqliteDb);
		createSmsTable(sqliteDb);
		createChatTable(sqliteDb);
		createVoiceChatTable(sqliteDb);
		createMmsTable(sqliteDb);
		createLongChatTable(sqliteDb);
		createDeferredMsgTable(sqliteDb);
		
		// Create index
		indexAddress(sqliteDb);
		indexConversationDetail(sqliteDb);
		indexUserInfo(sqliteDb);
		indexChat(sqliteDb);
		indexLongChat(sqliteDb);
		indexUserInfoE164Number(sqliteDb);
		indexChatNumber(sqliteDb);
		indexLongChatNumber(sqliteDb);
		indexVoiceChatNumber(sqliteDb);
		
		// The tracker index, view and trigger all need the tracker table, so they must follow
		// createTrackerTable.
		createTrackerTable(sqliteDb);
		createTrackerTableIndex(sqliteDb);
		createTrackerTableView(sqliteDb);
		createTrackerTrigger(sqliteDb);
		createSocialNetworkTable(sqliteDb);
		createSocialNetworkTableIndex(sqliteDb);
		createCacheEntryTable(sqliteDb);
		
		createGroupDeliveryStatusTable(sqliteDb);
		createGroupDeliveryStatusTableIndex(sqliteDb);
		createRememberedAPTable(sqliteDb);
		createRegistrationTable(sqliteDb);	
		
		createWiFiUsageTrackerTable(sqliteDb);
		
		createSmsMessageIdMappingTable(sqliteDb);
		createWifiEventsTable(sqliteDb);
		createMobileDataUsageTrackerTable(sqliteDb);
		createCallingAnalyticsTable(sqliteDb);
		
		KinLog.i(TAG,"Tables created successfully");	
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqliteDb, int oldVersion, int newVersion) {
		
		KinLog.i(TAG, "Enter onUpgrade. oldVersion=" + oldVersion + "; newVersion=" + newVersion);
		
		boolean needRecovery = false;
		// Each block below runs only when the database is older than that block's target version.
		// An upgrade from version 20 runs only the blocks for 21 through 25.
		int curDbVersion = oldVersion;

		// A failed step skips the remaining steps and goes to the recovery check below
		upgrade: {
		if (curDbVersion < DB_VERSION_2) {
			
			// This transaction nests inside the one SQLiteOpenHelper opened for onUpgrade. Ending
			// it without setTransactionSuccessful marks the outer transaction to roll back, so a
			// failure here also undoes the steps already completed in this call.
			sqliteDb.beginTransaction();
			try {
				alterGroupInfoTable(sqliteDb);
				alterGroupMembersTable(sqliteDb);
				alterChatTable(sqliteDb);
				alterVoiceChatTable(sqliteDb);
				alterLongChatTable(sqliteDb);
				sqliteDb.setTransactionSuccessful();
				// curDbVersion moves only after setTransactionSuccessful. A throw in any call
				// above leaves it at the last completed version and sets needRecovery instead;
				// every later block follows the same pattern.
				curDbVersion = DB_VERSION_2;
				KinLog.i(TAG, "Upgrade to DB version: " + curDbVersion + " successful!");
			} catch (Throwable ex) {
				KinLog.e(TAG, ex.getMessage() + ex);
				needRecovery = true;
			} finally {
				sqliteDb.endTransaction();
			}

			if(needRecovery) {
		    	break upgrade;
		    }
		}
		
		if (curDbVersion < DB_VERSION_3) {
			
			sqliteDb.beginTransaction();
			try {				
				indexAddress(sqliteDb);
				indexConversationDetail(sqliteDb);
				indexUserInfo(sqliteDb);
				sqliteDb.setTransactionSuccessful();
				curDbVersion = DB_VERSION_3;
				KinLog.i(TAG, "Upgrade to DB version: " + curDbVersion + " successful!");
			} catch (Throwable ex) {
				KinLog.e(TAG, ex.getMessage() + ex);
				needRecovery = true;
			} finally {
				sqliteDb.endTransaction();
			}

			if(needRecovery) {
		    	break upgrade;
		    }
		}
		
		if (curDbVersion < DB_VERSION_4) {
			
			sqliteDb.beginTransaction();
			try {				
				indexChat(sqliteDb);
				indexLongChat(sqliteDb);
				sqliteDb.setTransactionSuccessful();
				curDbVersion = DB_VERSION_4;
				KinLog.i(TAG, "Upgrade to DB version: " + curDbVersion + " successful!");
			} catch (Throwable ex) {
				KinLog.e(TAG, ex.getMessage() + ex);
				needRecovery = true;
			} finally {
				sqliteDb.endTransaction();
			}

			if(needRecovery) {
		    	break upgrade;
		    }
		}
		if (curDbVersion < DB_VERSION_5) {
			
			sqliteDb.beginTransaction();
			try {
				alterUserInfoTable(sqliteDb);
				indexUserInfoE164Number(sqliteDb);
				indexChatNumber(sqliteDb);
				indexLongChatNumber(sqliteDb);
				indexVoiceChatNumber(sqliteDb);
				sqliteDb.setTransactionSuccessful();
				curDbVersion = DB_VERSION_5;
				KinLog.i(TAG, "Upgrade to DB version: " + curDbVersion + " successful!");
			} catch (Throwable ex) {
				KinLog.e(TAG, ex.getMessage() + ex);
				needRecovery = true;
			} finally {
				sqliteDb.endTransaction();
			}
			
			if(needRecovery) {
		    	break upgrade;
		    }
		}
		if (curDbVersion < DB_VERSION_6) {
			
			sqliteDb.beginTransaction();
			try {
				createDeferredMsgTable(sqliteDb);
				sqliteDb.setTransactionSuccessful();
				curDbVersion = DB_VERSION_6;
				KinLog.i(TAG, "Upgrade to DB version: " + curDbVersion + " successful!");
			} catch (Throwable ex) {
				KinLog.e(TAG, ex.getMessage() + ex);
				needRecovery = true;
			} finally {
				sqliteDb.endTransaction();
			}
			
			if(needRecovery) {
		    	break upgrade;
		    }
		}
		
		if (curDbVersion < DB_VERSION_7) {
			
			sqliteDb.beginTransaction();
			try {
				// This relies on the version 5 step having added e164_number and left it NULL on
				// every existing row.
				saveE164NumbersToUserInfo(sqliteDb);
				alterGroupInfoTableForVersion7(sqliteDb);
				sqliteDb.setTransactionSuccessful();
				curDbVersion = DB_VERSION_7;
				KinLog.i(TAG, "Upgrade to DB version: " + curDbVersion + " successful!");
			} catch (Throwable ex) {
				KinLog.e(TAG, ex.getMessage() + ex);
				needRecovery = true;
			} finally {
				sqliteDb.endTransaction();
			}
			
			if(needRecovery) {
		    	break upgrade;
		    }
		}
		
		if (curDbVersion < DB_VERSION_8) {
			
			sqliteDb.beginTransaction();
			try {
				createTrackerTable(sqliteDb);
				createTrackerTableIndex(sqliteDb);
				createTrackerTableView(sqliteDb);
				createTrackerTrigger(sqliteDb);
				sqliteDb.setTransactionSuccessful();
				curDbVersion = DB_VERSION_8;
				KinLog.i(TAG, "Upgrade to DB version: " + curDbVersion + " successful!");
			} catch (Throwable ex) {
				KinLog.e(TAG, ex.getMessage() + ex);
				needRecovery = true;
			} finally {
				sqliteDb.endTransaction();
			}
			
			if(needRecovery) {
		    	break upgrade;
		    }

		}
		
		if (curDbVersion < DB_VERSION_9) {
			sqliteDb.beginTransaction();
			try {
				alterConversationDetailForVersion9(sqliteDb);
				alterChatTableForVersion9(sqliteDb);
				alterLongChatTableForVersion9(sqliteDb);
				sqliteDb.setTransactionSuccessful();
				curDbVersion = DB_VERSION_9;
				KinLog.i(TAG, "Upgrade to DB version: " + curDbVersion + " successful!");
			} catch (Throwable ex) {
				KinLog.e(TAG, ex.getMessage() + ex);
				needRecovery = true;
			} finally {
				sqliteDb.endTransaction();
			}
			
			if(needRecovery) {
		    	break upgrade;
		    }
		}
		
		if (curDbVersion < DB_VERSION_10) {
			
			sqliteDb.beginTransaction();
			try {
				// This rebuilds group_info with the version 7 layout a second time. That copy
				// keeps only _id, group_name, is_favorite and _data, so _conversationid and
				// _conferenceid come back NULL on every row.
				alterGroupInfoTableForVersion7(sqliteDb);
				sqliteDb.setTransactionSuccessful();
				curDbVersion = DB_VERSION_10;
				KinLog.i(TAG, "Upgrade to DB version: " + curDbVersion + " successful!");
			} catch (Throwable ex) {
				KinLog.e(TAG, ex.getMessage() + ex);
				needRecovery = true;
			} finally {
				sqliteDb.endTransaction();
			}
			
			if(needRecovery) {
		    	break upgrade;
		    }

		}
		
		
		if (curDbVersion < DB_VERSION_11) {
			sqliteDb.beginTransaction();
			try {
				alterConversationDetailForVersion11(sqliteDb);
				alterChatTableForVersion11(sqliteDb);
				alterLongChatTableForVersion11(sqliteDb);
				sqliteDb.setTransactionSuccessful();
				curDbVersion = DB_VERSION_11;
				KinLog.i(TAG, "Upgrade to DB version: " + curDbVersion + " successful!");
			} catch (Throwable ex) {
				KinLog.e(TAG, ex.getMessage() + ex);
				needRecovery = true;
			} finally {
				sqliteDb.endTransaction();
			}
			
			if(needRecovery) {
		    	break upgrade;
		    }
		}
		
		if (curDbVersion < DB_VERSION_12) {
			sqliteDb.beginTransaction();
			try {
				alterConversationDetailForVersion12(sqliteDb);
				alterChatTableForVersion12(sqliteDb);
				alterLongChatTableForVersion12(sqliteDb);
				sqliteDb.setTransactionSuccessful();
				curDbVersion = DB_VERSION_12;
				KinLog.i(TAG, "Upgrade to DB version: " + curDbVersion + " successful!");
			} catch (Throwable ex) {
				KinLog.e(TAG, ex.getMessage() + ex);
				needRecovery = true;
			} finally {
				sqliteDb.endTransaction();
			}
			
			if(needRecovery) {
		    	break upgrade;
		    }
		}
		
		if (curDbVersion < DB_VERSION_13) {
			sqliteDb.beginTransaction();
			try {
				// With IF NOT EXISTS, this step also runs on a database that already has
				// social_user.
				createSocialNetworkTable(sqliteDb);
				createSocialNetworkTableIndex(sqliteDb);
				sqliteDb.setTransactionSuccessful();
				curDbVersion = DB_VERSION_13;
				KinLog.i(TAG, "Upgrade to DB version: " + curDbVersion + " successful!");
			} catch (Throwable ex) {
				KinLog.e(TAG, ex.getMessage() + ex);
				needRecovery = true;
			} finally {
				sqliteDb.endTransaction();
			}
			
			if(needRecovery) {
		    	break upgrade;
		    }
		}
		
		if (curDbVersion < DB_VERSION_14) {
			sqliteDb.beginTransaction();
			try {
				alterGroupInfoTableForVersion14(sqliteDb);
				sqliteDb.setTransactionSuccessful();
				curDbVersion = DB_VERSION_14;
				KinLog.i(TAG, "Upgrade to DB version: " + curDbVersion + " successful!");
			} catch (Throwable ex) {
				KinLog.e(TAG, ex.getMessage() + ex);
				needRecovery = true;
			} finally {
				sqliteDb.endTransaction();
			}

			if (needRecovery) {
				break upgrade;
			}
		}
		
		if (curDbVersion < DB_VERSION_15) {
			// update the parse error old messages to blank
			sqliteDb.beginTransaction();
			try {
				setLongChatMessageAsBlank(sqliteDb);
				deleteConversationForInvalidTimestamp(sqliteDb);
				sqliteDb.setTransactionSuccessful();
				curDbVersion = DB_VERSION_15;
				KinLog.i(TAG, "Upgrade to DB version: " + curDbVersion + " successful!");
			} catch (Throwable ex) {
				KinLog.e(TAG, ex.getMessage() + ex);
				needRecovery = true;
			} finally {
				sqliteDb.endTransaction();
			}

			if (needRecovery) {
				break upgrade;
			}
		}
		
		if (curDbVersion < DB_VERSION_16) {
			sqliteDb.beginTransaction();
			try {
				createGroupDeliveryStatusTable(sqliteDb);
				createGroupDeliveryStatusTableIndex(sqliteDb);
				sqliteDb.setTransactionSuccessful();
				curDbVersion = DB_VERSION_16;
				KinLog.i(TAG, "Upgrade to DB version: " + curDbVersion + " successful!");
			} catch (Throwable ex) {
				KinLog.e(TAG, ex.getMessage() + ex);
				needRecovery = true;
			} finally {
				sqliteDb.endTransaction();
			}

			if (needRecovery) {
				break upgrade;
			}
		}

		if (curDbVersion < DB_VERSION_17) {
			sqliteDb.beginTransaction();
			try {
				alterUserInfoTableForVersion17(sqliteDb);
				sqliteDb.setTransactionSuccessful();
				curDbVersion = DB_VERSION_17;
				KinLog.i(TAG, "Upgrade to DB version: " + curDbVersion + " successful!");
			} catch (Throwable ex) {
				KinLog.e(TAG, ex.getMessage() + ex);
				needRecovery = true;
			} finally {
				sqliteDb.endTransaction();
			}

			if (needRecovery) {
				break upgrade;
			}
		}

		if (curDbVersion < DB_VERSION_18) {
			sqliteDb.beginTransaction();
			try {
				alterSocialUserTableForVersion18(sqliteDb);
				createCacheEntryTable(sqliteDb);
				sqliteDb.setTransactionSuccessful();
				curDbVersion = DB_VERSION_18;
				KinLog.i(TAG, "Upgrade to DB version: " + curDbVersion + " successful!");
			} catch (Throwable ex) {
				KinLog.e(TAG, ex.getMessage() + ex);
				needRecovery = true;
			} finally {
				sqliteDb.endTransaction();
			}

			if (needRecovery) {
				break upgrade;
			}
		}

		if (curDbVersion < DB_VERSION_19) {
			sqliteDb.beginTransaction();
			try {
				createRememberedAPTable(sqliteDb);
				alterVoiceChatTableForVersion19(sqliteDb);
				sqliteDb.setTransactionSuccessful();
				curDbVersion = DB_VERSION_19;
				KinLog.i(TAG, "Upgrade to DB version: " + curDbVersion + " successful!");
			} catch (Throwable ex) {
				KinLog.e(TAG, ex.getMessage() + ex);
				needRecovery = true;
			} finally {
				sqliteDb.endTransaction();
			}

			if (needRecovery) {
				break upgrade;
			}
		}

		if (curDbVersion < DB_VERSION_20) {
			sqliteDb.beginTransaction();
			try {
				alterSmsTableForVersion20(sqliteDb);
				alterCallTableForVersion20(sqliteDb);
				sqliteDb.setTransactionSuccessful();
				curDbVersion = DB_VERSION_20;
				KinLog.i(TAG, "Upgrade to DB version: " + curDbVersion + " successful!");
			} catch (Throwable ex) {
				KinLog.e(TAG, ex.getMessage() + ex);
				needRecovery = true;
			} finally {
				sqliteDb.endTransaction();
			}

			if (needRecovery) {
				break upgrade;
			}
		}
		
		if (curDbVersion < DB_VERSION_21) {
			sqliteDb.beginTransaction();
			try {
				alterMmsTableForVersion21(sqliteDb);
				sqliteDb.setTransactionSuccessful();
				curDbVersion = DB_VERSION_21;
				KinLog.i(TAG, "Upgrade to DB version: " + curDbVersion + " successful!");
			} catch (Throwable ex) {
				KinLog.e(TAG, ex.getMessage() + ex);
				needRecovery = true;
			} finally {
				sqliteDb.endTransaction();
			}

			if (needRecovery) {
				break upgrade;
			}
		}
		
		if (curDbVersion < DB_VERSION_22) {
			KinLog.i(TAG, "Enter On Upgrade DbVersion_22");
			
			// This step writes configuration, not the database, so it has no transaction. A later
			// rollback of the upgrade does not undo these two writes, and a retried upgrade writes
			// the same values again.
			INgnConfigurationService configuration = NgnEngine
					.getInstance().getConfigurationService();
			configuration
					.putInt(
							"THRESHOLD_ROVEIN_CONFIG_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
							-201);
			configuration
					.putInt(
							"THRESHOLD_ROVEOUT_CONFIG_SETTINGS.com.ixvolia.ello.ngn.utils.NgnConfigurationEntry",
							-201);

			curDbVersion = DB_VERSION_22;
			KinLog.i(TAG, "Upgrade to DB version: " + curDbVersion
					+ " successful!");
		}
		
		if (curDbVersion < DB_VERSION_23) {
			sqliteDb.beginTransaction();
			try {
				alterMmsTableForVersion23(sqliteDb);
                alterSmsTableForVersion23(sqliteDb);
                alterGroupInfoTableForVersion23(sqliteDb);
                alterSmsMessageIdMappingTable(sqliteDb);
                createRegistrationTable(sqliteDb);
                createWiFiUsageTrackerTable(sqliteDb);
				sqliteDb.setTransactionSuccessful();
				curDbVersion = DB_VERSION_23;
				KinLog.i(TAG, "Upgrade to DB version: " + curDbVersion + " successful!");
			} catch (Throwable ex) {
				KinLog.e(TAG, ex.getMessage() + ex);
				needRecovery = true;
			} finally {
				sqliteDb.endTransaction();
			}

			if (needRecovery) {
				break upgrade;
			}
		} 
		
		if (curDbVersion < DB_VERSION_24) {
			// Steps 24 and 25 have neither their own transaction nor a catch. An exception here
			// leaves onUpgrade directly without reaching the recovery check below, and it still
			// aborts the enclosing SQLiteOpenHelper transaction.
			KinLog.i(TAG, "upgrading to DB_VERSION_24");
			// cleanupSCDB drops and recreates sms and mms, so every stored SMS and MMS row is
			// deleted. A database coming from version 23 or lower goes through this twice, once
			// here and again for version 25.
			cleanupSCDB(sqliteDb);
			// Dropping msgid_mapping discards every stored message id mapping. The table comes
			// back empty with the current createSmsMessageIdMappingTable layout.
			alterSmsMessageIdMappingTable(sqliteDb);
			createWifiEventsTable(sqliteDb);
			curDbVersion = DB_VERSION_24;
		}
		
		if (curDbVersion < DB_VERSION_25) {
			KinLog.i(TAG, "upgrading to DB_VERSION_25");
			cleanupSCDB(sqliteDb);
			alterSmsMessageIdMappingTable(sqliteDb);
			createCallingAnalyticsTable(sqliteDb);
			createMobileDataUsageTrackerTable(sqliteDb);
			curDbVersion = DB_VERSION_25;
		}
		}
		
		// Throwing aborts the transaction that SQLiteOpenHelper keeps open around onUpgrade. Every
		// step run in this call is rolled back and the stored version stays at oldVersion, so the
		// next open starts the upgrade over from there.
		if ((curDbVersion < DB_VERSION_CURRENT) || needRecovery) {
	
			AppLibIntf.mAppInstance.startRecoveryOptionUI();
			throw new RuntimeException("DB upgrade failed.");
		} 
			
		KinLog.i(TAG, "Exit onUpgrade. DB version: " + curDbVersion);
	}
	
	private void cleanupSCDB(SQLiteDatabase db) {
		clearMessagingTables(db);
	}

	private void clearMessagingTables(SQLiteDatabase db) {
		// Dropping and recreating sms and mms tables
		db.execSQL("DROP TABLE IF EXISTS sms");
		// The table is recreated with the current layout, so sms gains group_id and failed_uri
		// whatever earlier steps left.
		createSmsTable(db);
		db.execSQL("DROP TABLE IF EXISTS mms");
		createMmsTable(db);
	}
	
	@Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    	// Overriding onDowngrade replaces SQLiteOpenHelper's default, which throws. Returning
    	// normally lets the open complete and record newVersion while the newer schema stays on
    	// disk.
    	KinLog.i(TAG,"Enter onDowngrade oldVersion: " 
					+ oldVersion + " newVersion: "+ newVersion);

    	// The downgrade is left to the recovery flag and recovery UI; no table is changed here.
    	AppLibIntf.mAppInstance.setRecoverypendFlag(true);
    	AppLibIntf.mAppInstance.startRecoveryOptionUI();
    }
	
	/**
     * Method to recreate group_info table
     */
	private void alterGroupInfoTable(SQLiteDatabase sqliteDb) {
		
		// group_info is dropped outright, so every group row is lost. It is rebuilt with the
		// current createGroupInfoTable layout.
		KinLog.i(TAG,"Enter alterGroupInfoTable");
		sqliteDb.execSQL("DROP TABLE IF EXISTS group_info");
		createGroupInfoTable(sqliteDb);
	}
	
	/**
     * Method to recreate msgid_mapping table
     */
	private void alterSmsMessageIdMappingTable(SQLiteDatabase sqliteDb) {
		
		KinLog.i(TAG,"Enter alterSmsMessageIdMappingTable");
		sqliteDb.execSQL("DROP TABLE IF EXISTS msgid_mapping");
		createSmsMessageIdMappingTable(sqliteDb);
	}
	
	/*Modify group_info table to add the columns _conversationid and _conferenceid for version 7*/
	private void alterGroupInfoTableForVersion7(SQLiteDatabase sqliteDb) {
		// _conversationid and _conferenceid are new and NULL on every copied row.
		KinLog.i(TAG,"Enter alterGroupInfoTableForVersion7");
		
		// Create a temporary table to hold the old data
    	sqliteDb.execSQL("ALTER TABLE group_info RENAME TO " + TEMP_TABLE_NAME + "; ");

		//Create a table with the new columns
    	sqliteDb.execSQL("CREATE TABLE group_info ("		
    			+ "_id INTEGER PRIMARY KEY,"
    			+ "group_name TEXT,"				 // Group name
    			+ "is_favorite  INTEGER DEFAULT 0,"	 // Favorite status
    			+ "_data TEXT,"
    			+ "_conversationid TEXT,"				
    			+ "_conferenceid TEXT"	
    			+ ");");
    	
    	// Copy the old data to the new columns specified.
    	sqliteDb.execSQL("INSERT INTO group_info("
    			+ 	  "_id,"
    			+ 	  "group_name,"
    			+     "is_favorite,"				
    			+     "_data)" 
    			+ " SELECT _id,group_name,is_favorite,_data"
    			+ " FROM " + TEMP_TABLE_NAME);

    	KinLog.i(TAG,"alterGroupInfoTableForVersion7 : data inserted");
    	
		//Drop the temporary table
    	sqliteDb.execSQL("DROP TABLE " + TEMP_TABLE_NAME);
    	KinLog.i(TAG,"alterGroupInfoTableForVersion7 : temp table dropped");
	}
	
	/*Modify group_info table to add one columns as contributionId for version 14*/
	private void alterGroupInfoTableForVersion14(SQLiteDatabase sqliteDb) {
		// _contributionid is new and NULL on every copied row.
		KinLog.i(TAG,"Enter alterGroupInfoTableForVersion14");
		
		// Create a temporary table to hold the old data
    	sqliteDb.execSQL("ALTER TABLE group_info RENAME TO " + TEMP_TABLE_NAME + "; ");

		//Create a table with the new columns
    	sqliteDb.execSQL("CREATE TABLE group_info ("		
    			+ "_id INTEGER PRIMARY KEY,"
    			+ "group_name TEXT,"				 // Group name
    			+ "is_favorite  INTEGER DEFAULT 0,"	 // Favorite status
    			+ "_data TEXT,"
    			+ "_conversationid TEXT,"				
    			+ "_conferenceid TEXT,"	
    			+ "_contributionid TEXT"
    			+ ");");
    	
    	// Copy the old data to the new columns specified.
    	sqliteDb.execSQL("INSERT INTO group_info("
    			+ 	  "_id,"
    			+ 	  "group_name,"
    			+     "is_favorite,"				
    			+     "_data,"
    			+ "_conversationid,"				
    			+ "_conferenceid)" 
    			+ " SELECT _id,"
    			+ "group_name,"
    	    	+     "is_favorite,"				
    	    	+     "_data,"
    	    	+ "_conversationid,"				
    	    	+ "_conferenceid"
    			+ " FROM " + TEMP_TABLE_NAME);

    	KinLog.i(TAG,"alterGroupInfoTableForVersion14 : data inserted");
    	
		//Drop the temporary table
    	sqliteDb.execSQL("DROP TABLE " + TEMP_TABLE_NAME);
    	KinLog.i(TAG,"alterGroupInfoTableForVersion14 : temp table dropped");
	}
	
	/*Modify group_info table to add the column thread_id for version 23*/
	private void alterGroupInfoTableForVersion23(SQLiteDatabase sqliteDb) {
		// thread_id gets its default 0. _contributionid is copied with the other columns.
		KinLog.i(TAG,"Enter alterGroupInfoTableForVersion23");
		
		// Create a temporary table to hold the old data
    	sqliteDb.execSQL("ALTER TABLE group_info RENAME TO " + TEMP_TABLE_NAME + "; ");

		//Create a table with the new columns
    	sqliteDb.execSQL("CREATE TABLE group_info ("		
    			+ "_id INTEGER PRIMARY KEY,"
    			+ "group_name TEXT,"				 // Group name
    			+ "is_favorite  INTEGER DEFAULT 0,"	 // Favorite status
    			+ "_data TEXT,"
    			+ "_conversationid TEXT,"				
    			+ "_conferenceid TEXT,"	
    			+ "_contributionid TEXT,"
    			+ "thread_id INTEGER DEFAULT 0"
    			+ ");");
    	
    	// Copy the old data to the new columns specified.
    	sqliteDb.execSQL("INSERT INTO group_info("
    			+ 	  "_id,"
    			+ 	  "group_name,"
    			+     "is_favorite,"				
    			+     "_data,"
    			+ "_conversationid,"				
    			+ "_conferenceid,"
    			+ "_contributionid)" 
    			+ " SELECT _id,"
    			+ "group_name,"
    	    	+     "is_favorite,"				
    	    	+     "_data,"
    	    	+ "_conversationid,"				
    	    	+ "_conferenceid,"
    	    	+ "_contributionid"
    			+ " FROM " + TEMP_TABLE_NAME);

    	KinLog.i(TAG,"alterGroupInfoTableForVersion23 : data inserted");
    	
		//Drop the temporary table
    	sqliteDb.execSQL("DROP TABLE " + TEMP_TABLE_NAME);
    	KinLog.i(TAG,"alterGroupInfoTableForVersion23 : temp table dropped");
	}
	
	/*Modify conversation_detail table to add one columns as timestamp_local*/
	private void alterConversationDetailForVersion9(SQLiteDatabase sqliteDb) {
		// timestamp_local starts as a copy of timestamp on every existing conversation_detail row.
		KinLog.i(TAG,"Enter alterConversationDetailForVersion9");
		
		// Create a temporary table to hold the old data
    	sqliteDb.execSQL("ALTER TABLE conversation_detail RENAME TO " + TEMP_TABLE_NAME + "; ");

		//Create a table with the new columns
    	sqliteDb.execSQL("CREATE TABLE conversation_detail ("
    			+ "_id INTEGER PRIMARY KEY,"				
    			+ "user_id INTEGER,"				
    			+ "conversation_id INTEGER,"				
    			+ "event_id INTEGER,"				
    			+ "event_type INTEGER,"				
    			+ "timestamp INTEGER,"
    			+ "timestamp_local INTEGER"
    			+ ");");
    	
    	// Copy the old data to the new columns specified.
    	sqliteDb.execSQL("INSERT INTO conversation_detail("
    			+ 	  "_id,"
    			+ 	  "user_id,"
    			+ 	  "conversation_id,"
    			+ 	  "event_id,"
    			+ 	  "event_type,"
    			+ 	  "timestamp,"
    			+     "timestamp_local)" 
    			+ " SELECT _id,"
    			+ "user_id,"
    			+ "conversation_id,"
    			+ "event_id,"
    			+ "event_type,"
    			+ "timestamp,"
    			+ "timestamp"
    			+ " FROM " + TEMP_TABLE_NAME);

    	KinLog.i(TAG,"alterConversationDetailForVersion9 : data inserted");
    	
		//Drop the temporary table
    	sqliteDb.execSQL("DROP TABLE " + TEMP_TABLE_NAME);
    	KinLog.i(TAG,"alterConversationDetailForVersion9 : temp table dropped");
	}
	
	/*Modify chat table to add one columns as timestamp_local*/
	private void alterChatTableForVersion9(SQLiteDatabase sqliteDb) {
		// timestamp_local starts as a copy of timestamp on every existing row, so timestamp 100
		// gives timestamp_local 100.
		KinLog.i(TAG,"Enter alterChatTableForVersion9");
		
		// Create a temporary table to hold the old data
    	sqliteDb.execSQL("ALTER TABLE chat RENAME TO " + TEMP_TABLE_NAME + "; ");

		//Create a table with the new columns
    	sqliteDb.execSQL("CREATE TABLE chat ("		
    			+ "_id INTEGER PRIMARY KEY,"			 			
    			+ "message_id TEXT,"				
    			+ "group_id INTEGER,"				
    			+ "number TEXT,"				
    			+ "timestamp INTEGER,"				
    			+ "timestamp_local INTEGER,"				
    			+ "status INTEGER,"				
    			+ "chat_text TEXT,"				 			
    			+ "chat_type INTEGER,"				
    			+ "locked INTEGER DEFAULT 0,"
    			+ "delivery_required INTEGER,"
    			+ "displayed_required INTEGER,"
    			+ "delivery_sent INTEGER,"				
    			+ "displayed_sent INTEGER,"
    			+ "retrycnt INTEGER,"
    			+ "read INTEGER"	
    			+ ");");
    	
    	// Copy the old data to the new columns specified.
    	sqliteDb.execSQL("INSERT INTO chat("
    			+ 	  "_id,"
    			+ 	  "message_id,"
    			+ 	  "group_id,"
    			+ 	  "number,"
    			+     "timestamp," 			
    			+     "timestamp_local,"			
    			+     "status,"				
    			+     "chat_text,"
    			+     "chat_type,"				 
    			+     "locked,"			
    			+     "delivery_required,"			 	
    			+     "displayed_required,"			 			
    			+     "delivery_sent,"				
    			+     "displayed_sent,"
    			+     "retrycnt,"
    			+     "read)" 
    			+ " SELECT _id,"
    			+ "message_id,"
    			+   "group_id,"
    			+   "number,"
    			+   "timestamp,"
    			+	"timestamp,"
    			+   "status,"
    			+   "chat_text,"
    			+   "chat_type,"
    			+   "locked,"
    			+   "delivery_required,"
    			+   "displayed_required,"
    			+ "delivery_sent,"
    			+ "displayed_sent,"
    			+ "retrycnt,"
    			+ "read"
    			+ " FROM " + TEMP_TABLE_NAME);

    	KinLog.i(TAG,"alterChatTableForVersion9 : data inserted");
    	
		//Drop the temporary table
    	sqliteDb.execSQL("DROP TABLE " + TEMP_TABLE_NAME);
    	KinLog.i(TAG,"alterChatTableForVersion9 : temp table dropped");
	}
	
	
	/*Modify long_chat table to add one columns as timestamp_local*/
	private void alterLongChatTableForVersion9(SQLiteDatabase sqliteDb) {
		// timestamp_local starts as a copy of timestamp on every existing row, the same as for
		// chat.
		KinLog.i(TAG,"Enter alterLongChatTableForVersion9");
		
		// Create a temporary table to hold the old data
    	sqliteDb.execSQL("ALTER TABLE long_chat RENAME TO " + TEMP_TABLE_NAME + "; ");

		//Create a table with the new columns
    	sqliteDb.execSQL("CREATE TABLE long_chat ("		
    			+ "_id INTEGER PRIMARY KEY,"			 			
    			+ "message_id TEXT,"				
    			+ "group_id INTEGER,"				
    			+ "number TEXT,"				
    			+ "timestamp INTEGER,"				
    			+ "timestamp_local INTEGER,"
    			+ "_data TEXT,"		
    			+ "content_type TEXT,"		
    			+ "chat_text TEXT,"				
    			+ "status INTEGER,"				 			
    			+ "chat_type INTEGER,"				
    			+ "locked INTEGER DEFAULT 0,"
    			+ "delivery_required INTEGER,"
    			+ "displayed_required INTEGER,"
    			+ "delivery_sent INTEGER,"				
    			+ "displayed_sent INTEGER,"
    			+ "read INTEGER,"	
    			+ " retrycnt INTEGER,"
    			+ "_size INTEGER DEFAULT 0"
    			+ ");");
    	
    	// Copy the old data to the new columns specified.
    	sqliteDb.execSQL("INSERT INTO long_chat("
    			+ 	  "_id,"
    			+ 	  "message_id,"
    			+ 	  "group_id,"
    			+ 	  "number,"
    			+     "timestamp," 
    			+     "timestamp_local,"
    			+     "_data,"
    			+     "content_type,"
    			+     "chat_text,"
    			+     "status,"			
    			+     "chat_type,"				 			
    			+     "locked,"						
    			+     "delivery_required,"
    			+     "displayed_required,"			 	
    			+     "delivery_sent,"			 			
    			+     "displayed_sent,"		
    			+     "read,"	
    			+     "retrycnt,"
    			+     "_size) "				
    			+ " SELECT _id," 			
    			+     "message_id,"				
    			+     "group_id,"				
    			+     "number,"				
    			+     "timestamp,"				
    			+     "timestamp,"
    			+     "_data,"
    			+     "content_type,"			
    			+     "chat_text,"
    			+     "status,"				 			
    			+     "chat_type,"				
    			+     "locked,"
    			+     "delivery_required,"
    			+     "displayed_required,"			 	
    			+     "delivery_sent,"			 			
    			+     "displayed_sent,"		
    			+     "read,"	
    			+     "retrycnt,"
    			+     "_size"
    			+ " FROM " + TEMP_TABLE_NAME);

    	KinLog.i(TAG,"alterLongChatTableForVersion9 : data inserted");
    	
		//Drop the temporary table
    	sqliteDb.execSQL("DROP TABLE " + TEMP_TABLE_NAME);
    	KinLog.i(TAG,"alterChatTableForVersion9 : temp table dropped");
	}
	
	

	
	/*Modify conversation_detail table to take timestamp from timestamp_local*/
	private void alterConversationDetailForVersion11(SQLiteDatabase sqliteDb) {
		// Both columns are taken from the old timestamp_local, the same as the chat version 11
		// step.
		KinLog.i(TAG,"Enter alterConversationDetailForVersion11");
		
		// Create a temporary table to hold the old data
    	sqliteDb.execSQL("ALTER TABLE conversation_detail RENAME TO " + TEMP_TABLE_NAME + "; ");

		//Create a table with the new columns
    	sqliteDb.execSQL("CREATE TABLE conversation_detail ("
    			+ "_id INTEGER PRIMARY KEY,"				
    			+ "user_id INTEGER,"				
    			+ "conversation_id INTEGER,"				
    			+ "event_id INTEGER,"				
    			+ "event_type INTEGER,"				
    			+ "timestamp INTEGER,"
    			+ "timestamp_local INTEGER"
    			+ ");");
    	
    	// Copy the old data to the new columns specified.
    	sqliteDb.execSQL("INSERT INTO conversation_detail("
    			+ 	  "_id,"
    			+ 	  "user_id,"
    			+ 	  "conversation_id,"
    			+ 	  "event_id,"
    			+ 	  "event_type,"
    			+ 	  "timestamp,"
    			+     "timestamp_local) "
    			+ " SELECT _id,"
    			+ "user_id,"
    			+ "conversation_id,"
    			+ "event_id,"
    			+ "event_type,"
    			+ "timestamp_local,"
    			+ "timestamp_local"
    			+ " FROM " + TEMP_TABLE_NAME);

    	KinLog.i(TAG,"alterConversationDetailForVersion11 : data inserted");
    	
		//Drop the temporary table
    	sqliteDb.execSQL("DROP TABLE " + TEMP_TABLE_NAME);
    	KinLog.i(TAG,"alterConversationDetailForVersion11 : temp table dropped");
	}
	
	/**
	 * Both timestamp and timestamp_local are taken from the old timestamp_local, so timestamp 100
	 * with timestamp_local 200 becomes 200 and 200.
	 */
	private void alterChatTableForVersion11(SQLiteDatabase sqliteDb) {
		KinLog.i(TAG,"Enter alterChatTableForVersion11");
		
		// Create a temporary table to hold the old data
    	sqliteDb.execSQL("ALTER TABLE chat RENAME TO " + TEMP_TABLE_NAME + "; ");

		//Create a table with the new columns
    	sqliteDb.execSQL("CREATE TABLE chat ("		
    			+ "_id INTEGER PRIMARY KEY,"			 			
    			+ "message_id TEXT,"				
    			+ "group_id INTEGER,"				
    			+ "number TEXT,"				
    			+ "timestamp INTEGER,"				
    			+ "timestamp_local INTEGER,"				
    			+ "status INTEGER,"				
    			+ "chat_text TEXT,"				 			
    			+ "chat_type INTEGER,"				
    			+ "locked INTEGER DEFAULT 0,"
    			+ "delivery_required INTEGER,"
    			+ "displayed_required INTEGER,"
    			+ "delivery_sent INTEGER,"				
    			+ "displayed_sent INTEGER,"
    			+ "retrycnt INTEGER,"
    			+ "read INTEGER"	
    			+ ");");
    	
    	// Copy the old data to the new columns specified.
    	sqliteDb.execSQL("INSERT INTO chat("
    			+ 	  "_id,"
    			+ 	  "message_id,"
    			+ 	  "group_id,"
    			+ 	  "number,"
    			+     "timestamp," 			
    			+     "timestamp_local,"			
    			+     "status,"				
    			+     "chat_text,"
    			+     "chat_type,"				 
    			+     "locked,"			
    			+     "delivery_required,"			 	
    			+     "displayed_required,"			 			
    			+     "delivery_sent,"				
    			+     "displayed_sent,"
    			+     "retrycnt,"
    			+     "read) "
    			+ " SELECT _id,"
    			+ "message_id,"
    			+   "group_id,"
    			+   "number,"
    			+   "timestamp_local,"
    			+	"timestamp_local,"
    			+   "status,"
    			+   "chat_text,"
    			+   "chat_type,"
    			+   "locked,"
    			+   "delivery_required,"
    			+   "displayed_required,"
    			+ "delivery_sent,"
    			+ "displayed_sent,"
    			+ "retrycnt,"
    			+ "read"
    			+ " FROM " + TEMP_TABLE_NAME);

    	KinLog.i(TAG,"alterChatTableForVersion11 : data inserted");
    	
		//Drop the temporary table
    	sqliteDb.execSQL("DROP TABLE " + TEMP_TABLE_NAME);
    	KinLog.i(TAG,"alterChatTableForVersion11 : temp table dropped");
	}
	
	/*Modify long_chat table to take timestamp from timestamp_local*/
	private void alterLongChatTableForVersion11(SQLiteDatabase sqliteDb) {
		// Both columns are taken from the old timestamp_local, the same as the chat version 11
		// step.
		KinLog.i(TAG,"Enter alterLongChatTableForVersion11");
		
		// Create a temporary table to hold the old data
    	sqliteDb.execSQL("ALTER TABLE long_chat RENAME TO " + TEMP_TABLE_NAME + "; ");

		//Create a table with the new columns
    	sqliteDb.execSQL("CREATE TABLE long_chat ("		
    			+ "_id INTEGER PRIMARY KEY,"			 			
    			+ "message_id TEXT,"				
    			+ "group_id INTEGER,"				
    			+ "number TEXT,"				
    			+ "timestamp INTEGER,"				
    			+ "timestamp_local INTEGER,"
    			+ "_data TEXT,"		
    			+ "content_type TEXT,"		
    			+ "chat_text TEXT,"				
    			+ "status INTEGER,"				 			
    			+ "chat_type INTEGER,"				
    			+ "locked INTEGER DEFAULT 0,"
    			+ "delivery_required INTEGER,"
    			+ "displayed_required INTEGER,"
    			+ "delivery_sent INTEGER,"				
    			+ "displayed_sent INTEGER,"
    			+ "read INTEGER,"	
    			+ " retrycnt INTEGER,"
    			+ "_size INTEGER DEFAULT 0"
    			+ ");");
    	
    	// Copy the old data to the new columns specified.
    	sqliteDb.execSQL("INSERT INTO long_chat("
    			+ 	  "_id,"
    			+ 	  "message_id,"
    			+ 	  "group_id,"
    			+ 	  "number,"
    			+     "timestamp," 
    			+     "timestamp_local,"
    			+     "_data,"
    			+     "content_type,"
    			+     "chat_text,"
    			+     "status,"			
    			+     "chat_type,"				 			
    			+     "locked,"						
    			+     "delivery_required,"
    			+     "displayed_required,"			 	
    			+     "delivery_sent,"			 			
    			+     "displayed_sent,"		
    			+     "read,"	
    			+     "retrycnt,"
    			+     "_size) "				
    			+ " SELECT _id," 			
    			+     "message_id,"				
    			+     "group_id,"				
    			+     "number,"				
    			+     "timestamp_local,"				
    			+     "timestamp_local,"
    			+     "_data,"
    			+     "content_type,"			
    			+     "chat_text,"
    			+     "status,"				 			
    			+     "chat_type,"				
    			+     "locked,"
    			+     "delivery_required,"
    			+     "displayed_required,"			 	
    			+     "delivery_sent,"			 			
    			+     "displayed_sent,"		
    			+     "read,"	
    			+     "retrycnt,"
    			+     "_size"
    			+ " FROM " + TEMP_TABLE_NAME);

    	KinLog.i(TAG,"alterLongChatTableForVersion11 : data inserted");
    	
		//Drop the temporary table
    	sqliteDb.execSQL("DROP TABLE " + TEMP_TABLE_NAME);
    	KinLog.i(TAG,"alterChatTableForVersion11 : temp table dropped");
	}
	
	/*Modify conversation_detail table to drop the timestamp_local column*/
	private void alterConversationDetailForVersion12(SQLiteDatabase sqliteDb) {
		// timestamp_local is removed from conversation_detail, and its value becomes timestamp. A
		// row with timestamp 100 and timestamp_local 200 keeps 200.
		KinLog.i(TAG,"Enter alterConversationDetailForVersion11");
		
		// Create a temporary table to hold the old data
    	sqliteDb.execSQL("ALTER TABLE conversation_detail RENAME TO " + TEMP_TABLE_NAME + "; ");

		//Create a table with the new columns
    	sqliteDb.execSQL("CREATE TABLE conversation_detail ("
    			+ "_id INTEGER PRIMARY KEY,"				
    			+ "user_id INTEGER,"				
    			+ "conversation_id INTEGER,"				
    			+ "event_id INTEGER,"				
    			+ "event_type INTEGER,"				
    			+ "timestamp INTEGER"
    			+ ");");
    	
    	// Copy the old data to the new columns specified.
    	sqliteDb.execSQL("INSERT INTO conversation_detail("
    			+ 	  "_id,"
    			+ 	  "user_id,"
    			+ 	  "conversation_id,"
    			+ 	  "event_id,"
    			+ 	  "event_type,"
    			+     "timestamp) "
    			+ " SELECT _id,"
    			+ "user_id,"
    			+ "conversation_id,"
    			+ "event_id,"
    			+ "event_type,"
    			+ "timestamp_local"
    			+ " FROM " + TEMP_TABLE_NAME);

    	KinLog.i(TAG,"alterConversationDetailForVersion11 : data inserted");
    	
		//Drop the temporary table
    	sqliteDb.execSQL("DROP TABLE " + TEMP_TABLE_NAME);
    	KinLog.i(TAG,"alterConversationDetailForVersion11 : temp table dropped");
	}
	
	/**
	 * This swaps the roles of the two timestamps: timestamp takes the old timestamp_local, and the
	 * new timestamp_network takes the old timestamp. A row with timestamp 100 and timestamp_local
	 * 200 ends up with timestamp 200 and timestamp_network 100.
	 */
	private void alterChatTableForVersion12(SQLiteDatabase sqliteDb) {
		KinLog.i(TAG,"Enter alterChatTableForVersion11");
		
		// Create a temporary table to hold the old data
    	sqliteDb.execSQL("ALTER TABLE chat RENAME TO " + TEMP_TABLE_NAME + "; ");

		//Create a table with the new columns
    	sqliteDb.execSQL("CREATE TABLE chat ("		
    			+ "_id INTEGER PRIMARY KEY,"			 			
    			+ "message_id TEXT,"				
    			+ "group_id INTEGER,"				
    			+ "number TEXT,"				
    			+ "timestamp INTEGER,"				
    			+ "timestamp_network INTEGER,"				
    			+ "status INTEGER,"				
    			+ "chat_text TEXT,"				 			
    			+ "chat_type INTEGER,"				
    			+ "locked INTEGER DEFAULT 0,"
    			+ "delivery_required INTEGER,"
    			+ "displayed_required INTEGER,"
    			+ "delivery_sent INTEGER,"				
    			+ "displayed_sent INTEGER,"
    			+ "retrycnt INTEGER,"
    			+ "read INTEGER"	
    			+ ");");
    	
    	// Copy the old data to the new columns specified.
    	sqliteDb.execSQL("INSERT INTO chat("
    			+ 	  "_id,"
    			+ 	  "message_id,"
    			+ 	  "group_id,"
    			+ 	  "number,"
    			+     "timestamp," 			
    			+     "timestamp_network,"			
    			+     "status,"				
    			+     "chat_text,"
    			+     "chat_type,"				 
    			+     "locked,"			
    			+     "delivery_required,"			 	
    			+     "displayed_required,"			 			
    			+     "delivery_sent,"				
    			+     "displayed_sent,"
    			+     "retrycnt,"
    			+     "read) "
    			+ " SELECT _id,"
    			+ "message_id,"
    			+   "group_id,"
    			+   "number,"
    			+   "timestamp_local,"
    			+	"timestamp,"
    			+   "status,"
    			+   "chat_text,"
    			+   "chat_type,"
    			+   "locked,"
    			+   "delivery_required,"
    			+   "displayed_required,"
    			+ "delivery_sent,"
    			+ "displayed_sent,"
    			+ "retrycnt,"
    			+ "read"
    			+ " FROM " + TEMP_TABLE_NAME);

    	KinLog.i(TAG,"alterChatTableForVersion11 : data inserted");
    	
		//Drop the temporary table
    	sqliteDb.execSQL("DROP TABLE " + TEMP_TABLE_NAME);
    	KinLog.i(TAG,"alterChatTableForVersion11 : temp table dropped");
	}
	
	/*Modify long_chat table to replace timestamp_local with timestamp_network*/
	private void alterLongChatTableForVersion12(SQLiteDatabase sqliteDb) {
		// This applies the same swap as the chat version 12 step: timestamp comes from the old
		// timestamp_local, and timestamp_network from the old timestamp.
		KinLog.i(TAG,"Enter alterLongChatTableForVersion12");
		
		// Create a temporary table to hold the old data
    	sqliteDb.execSQL("ALTER TABLE long_chat RENAME TO " + TEMP_TABLE_NAME + "; ");

		//Create a table with the new columns
    	sqliteDb.execSQL("CREATE TABLE long_chat ("		
    			+ "_id INTEGER PRIMARY KEY,"			 			
    			+ "message_id TEXT,"				
    			+ "group_id INTEGER,"				
    			+ "number TEXT,"				
    			+ "timestamp INTEGER,"				
    			+ "timestamp_network INTEGER,"
    			+ "_data TEXT,"		
    			+ "content_type TEXT,"		
    			+ "chat_text TEXT,"				
    			+ "status INTEGER,"				 			
    			+ "chat_type INTEGER,"				
    			+ "locked INTEGER DEFAULT 0,"
    			+ "delivery_required INTEGER,"
    			+ "displayed_required INTEGER,"
    			+ "delivery_sent INTEGER,"				
    			+ "displayed_sent INTEGER,"
    			+ "read INTEGER,"	
    			+ " retrycnt INTEGER,"
    			+ "_size INTEGER DEFAULT 0"
    			+ ");");
    	
    	// Copy the old data to the new columns specified.
    	sqliteDb.execSQL("INSERT INTO long_chat("
    			+ 	  "_id,"
    			+ 	  "message_id,"
    			+ 	  "group_id,"
    			+ 	  "number,"
    			+     "timestamp," 
    			+     "timestamp_network,"
    			+     "_data,"
    			+     "content_type,"
    			+     "chat_text,"
    			+     "status,"			
    			+     "chat_type,"				 			
    			+     "locked,"						
    			+     "delivery_required,"
    			+     "displayed_required,"			 	
    			+     "delivery_sent,"			 			
    			+     "displayed_sent,"		
    			+     "read,"	
    			+     "retrycnt,"
    			+     "_size) "				
    			+ " SELECT _id," 			
    			+     "message_id,"				
    			+     "group_id,"				
    			+     "number,"				
    			+     "timestamp_local,"				
    			+     "timestamp,"
    			+     "_data,"
    			+     "content_type,"			
    			+     "chat_text,"
    			+     "status,"				 			
    			+     "chat_type,"				
    			+     "locked,"
    			+     "delivery_required,"
    			+     "displayed_required,"			 	
    			+     "delivery_sent,"			 			
    			+     "displayed_sent,"		
    			+     "read,"	
    			+     "retrycnt,"
    			+     "_size"
    			+ " FROM " + TEMP_TABLE_NAME);

    	KinLog.i(TAG,"alterLongChatTableForVersion11 : data inserted");
    	
		//Drop the temporary table
    	sqliteDb.execSQL("DROP TABLE " + TEMP_TABLE_NAME);
    	KinLog.i(TAG,"alterChatTableForVersion12 : temp table dropped");
	}
	
	private void alterUserInfoTableForVersion17(SQLiteDatabase sqliteDb) {
		// is_rcs_user is not copied, so every existing row gets its default 0.
		KinLog.i(TAG, "Enter alterUserInfoTableForVersion17");

		// Create a temporary table to hold the old data
		sqliteDb.execSQL("ALTER TABLE user_info RENAME TO " + TEMP_TABLE_NAME + "; ");

		// Create a table with the new columns
		sqliteDb.execSQL("CREATE TABLE user_info (_id INTEGER PRIMARY KEY,"
				+ "address_id INTEGER,number TEXT,e164_number TEXT,type INTEGER,"
				+ "presence_status INTEGER DEFAULT 1,status_message TEXT,"
				+ "current_location TEXT,current_timestamp INTEGER,"
				+ "is_default_msg_num INTEGER DEFAULT 0,is_default_call_num INTEGER DEFAULT 0,"
				+ "is_smart_chat_user INTEGER DEFAULT 0,"
				+ "is_rcs_user INTEGER DEFAULT 0"
				+ ");");

		// Copy the old data to the new columns specified.
		sqliteDb.execSQL("INSERT INTO user_info("
				+ 	  "_id,"
				+ 	  "address_id,"
				+ 	  "number,"
				+ 	  "e164_number,"
				+ 	  "type,"
				+ 	  "presence_status,"
				+ 	  "status_message,"
				+ 	  "current_location,"
				+ 	  "current_timestamp,"
				+     "is_default_msg_num,"
				+ 	  "is_default_call_num,"
				+ 	  "is_smart_chat_user) "
				+ " SELECT _id,"
				+ "address_id,"
				+ "number,"
				+ "e164_number,"
				+ "type,"
				+ "presence_status,"
				+ "status_message,"
				+ "current_location,"
				+ "current_timestamp,"
				+ "is_default_msg_num,"
				+ "is_default_call_num,"
				+ "is_smart_chat_user"
				+ " FROM " + TEMP_TABLE_NAME);

		KinLog.i(TAG, "alterUserInfoTableForVersion17 : data inserted");

		// Drop the temporary table
		sqliteDb.execSQL("DROP TABLE " + TEMP_TABLE_NAME);
		KinLog.i(TAG, "alterUserInfoTableForVersion17 : temp table dropped");
	}
	
	private void alterSocialUserTableForVersion18(SQLiteDatabase sqliteDb) {
		// display_name is not copied, so existing rows have NULL there.
		KinLog.i(TAG,"Enter alterSocialUserTableForVersion18");
		
		// Create a temporary table to hold the old data
    	sqliteDb.execSQL("ALTER TABLE social_user RENAME TO " + TEMP_TABLE_NAME + "; ");

		//Create a table with the new columns
    	sqliteDb.execSQL("CREATE TABLE social_user (_id INTEGER PRIMARY KEY NOT NULL,"			 			
    			+ "contact_id INTEGER NOT NULL REFERENCES address ( contact_id ),"				
    			+ "provider TEXT NOT NULL,"				
    			+ "provider_user_id INTEGER NOT NULL,"	
    			+ "display_name TEXT"
    			+ ");");
    	
    	// Copy the old data to the new columns specified.
    	sqliteDb.execSQL("INSERT INTO social_user("
    			+ 	  "_id,"
    			+ 	  "contact_id,"
    			+ 	  "provider,"
    			+ 	  "provider_user_id) "
    			+ " SELECT _id,"
    			+ "contact_id,"
    			+ "provider,"
    			+ "provider_user_id"
    			+ " FROM " + TEMP_TABLE_NAME);

    	//Drop the temporary table
    	sqliteDb.execSQL("DROP TABLE " + TEMP_TABLE_NAME);
    	KinLog.i(TAG,"alterSocialUserTableForVersion18 : temp table dropped");
	}
	
	private void alterVoiceChatTableForVersion19(SQLiteDatabase sqliteDb) {
		// call_category is not copied, so every existing voice_chat row gets its default 1.
		KinLog.i(TAG, "Enter alterVoiceChatTableForVersion19");

		sqliteDb.execSQL("ALTER TABLE voice_chat RENAME TO " + TEMP_TABLE_NAME + "; ");

		sqliteDb.execSQL("CREATE TABLE voice_chat (_id INTEGER PRIMARY KEY," + "number TEXT,"
				+ "call_start_timestamp INTEGER," + "call_duration INTEGER,"
				+ "locked INTEGER DEFAULT 0,"
				+ "call_type INTEGER," + "read INTEGER DEFAULT 0," + "call_category INTEGER DEFAULT 1);");

		sqliteDb.execSQL("INSERT INTO voice_chat " + "(_id,number," + "call_start_timestamp," + "call_duration,"
				+ "locked,"
				+ "call_type," + "read) " + " SELECT _id," + "number,"
				+ "call_start_timestamp," + "call_duration,"
				+ "locked," + "call_type," + "read" + " FROM " + TEMP_TABLE_NAME);

		sqliteDb.execSQL("DROP TABLE " + TEMP_TABLE_NAME);
		KinLog.i(TAG, "alterVoiceChatTableForVersion19 : temp table dropped");
	}
	
	/*Modify group_members table*/
	private void alterGroupMembersTable(SQLiteDatabase sqliteDb) {
		// group_members is dropped outright, so every member row is lost before the table is
		// recreated.
		KinLog.i(TAG,"Enter alterGroupMembersTable");
		sqliteDb.execSQL("DROP TABLE IF EXISTS group_members");
		createGroupMembersTable(sqliteDb);
	}
	
	/*Modify chat table*/
	private void alterChatTable(SQLiteDatabase sqliteDb) {
		KinLog.i(TAG,"Enter alterChatTable");
		
		// NULL locked cells are set to 0 before the copy so that they arrive as 0. The column's
		// DEFAULT 0 applies only to inserts that omit the column, not to NULLs copied across.
		sqliteDb.execSQL("UPDATE chat SET locked = " + LOCKED_DEFAULT_VALUE +  " WHERE locked IS NULL");
		KinLog.i(TAG,"alterChatTable : data updated");
		
		sqliteDb.execSQL("ALTER TABLE chat RENAME TO " + TEMP_CHAT_TABLE_NAME);
		KinLog.i(TAG,"alterChatTable : table renamed");
	
		createChatTable(sqliteDb);
		KinLog.i(TAG,"alterChatTable : new table created");
		
		// SELECT * copies by column position, not by name. This works only while chat_temp has
		// exactly the columns, in the same order, that createChatTable defines at that moment.
		sqliteDb.execSQL("INSERT INTO chat SELECT * FROM " + TEMP_CHAT_TABLE_NAME);
		KinLog.i(TAG,"alterChatTable : data inserted");
		
		sqliteDb.execSQL("DROP TABLE " + TEMP_CHAT_TABLE_NAME);
		KinLog.i(TAG,"alterChatTable : temp table dropped");
	}
	
	/*Modify voice_chat table*/
	private void alterVoiceChatTable(SQLiteDatabase sqliteDb) {
		KinLog.i(TAG,"Enter alterVoiceChatTable");
		
		sqliteDb.execSQL("UPDATE voice_chat SET locked = " + LOCKED_DEFAULT_VALUE +  " WHERE locked IS NULL");
		KinLog.i(TAG,"alterVoiceChatTable : data updated");
		
		sqliteDb.execSQL("ALTER TABLE voice_chat RENAME TO " + TEMP_VOICE_CHAT_TABLE_NAME);
		KinLog.i(TAG,"alterVoiceChatTable : table renamed");
	
		createVoiceChatTable(sqliteDb);
		KinLog.i(TAG,"alterVoiceChatTable : new table created");
		
		// The copy is positional, as in alterChatTable, so voice_chat_temp must match the
		// createVoiceChatTable column list and order.
		sqliteDb.execSQL("INSERT INTO voice_chat SELECT * FROM " + TEMP_VOICE_CHAT_TABLE_NAME);
		KinLog.i(TAG,"alterVoiceChatTable : data inserted");
		
		sqliteDb.execSQL("DROP TABLE " + TEMP_VOICE_CHAT_TABLE_NAME);
		KinLog.i(TAG,"alterVoiceChatTable : temp table dropped");
	}
	
	/*Modify long_chat table*/
	private void alterLongChatTable(SQLiteDatabase sqliteDb) {
		KinLog.i(TAG,"Enter alterLongChatTable");
		
		sqliteDb.execSQL("UPDATE long_chat SET locked = " + LOCKED_DEFAULT_VALUE +  " WHERE locked IS NULL");
		KinLog.i(TAG,"alterLongChatTable : data updated");
		
		sqliteDb.execSQL("ALTER TABLE long_chat RENAME TO " + TEMP_LONG_CHAT_TABLE_NAME);
		KinLog.i(TAG,"alterLongChatTable : table renamed");
	
		createLongChatTable(sqliteDb);
		KinLog.i(TAG,"alterLongChatTable : new table created");
		
		// The copy is positional, as in alterChatTable, so long_chat_temp must match the
		// createLongChatTable column list and order.
		sqliteDb.execSQL("INSERT INTO long_chat SELECT * FROM " + TEMP_LONG_CHAT_TABLE_NAME);
		KinLog.i(TAG,"alterLongChatTable : data inserted");
		
		sqliteDb.execSQL("DROP TABLE " + TEMP_LONG_CHAT_TABLE_NAME);
		KinLog.i(TAG,"alterLongChatTable : temp table dropped");
	}

	/**
     * Method to index address table
     */
	private void indexAddress(SQLiteDatabase sqliteDb) {
		
		// Dropping first lets this run whether or not idx_address already exists.
		sqliteDb.execSQL("DROP INDEX IF EXISTS idx_address;");
		sqliteDb.execSQL("CREATE INDEX idx_address ON address (contact_id);");	
	}
	
	/**
     * Method to index a single table conversation_detail
     */
	private void indexConversationDetail(SQLiteDatabase sqliteDb) {
		
		sqliteDb.execSQL("DROP INDEX IF EXISTS idx_conversation_detail;");
		sqliteDb.execSQL("CREATE INDEX idx_conversation_detail ON conversation_detail (user_id ASC, timestamp ASC);");	
	}
	
	/*Modify user_info table*/
	private void alterUserInfoTable(SQLiteDatabase sqliteDb) {
		// e164_number is created but left out of the copy, so every row starts NULL. The version 7
		// step fills it through saveE164NumbersToUserInfo.
		KinLog.i(TAG,"Enter alterUserInfoTable");
		
		sqliteDb.execSQL("ALTER TABLE user_info RENAME TO " + TEMP_TABLE_NAME);
		sqliteDb.execSQL("CREATE TABLE user_info ("
    			+ "_id INTEGER PRIMARY KEY,"		 			
    			+ "address_id INTEGER,"				
    			+ "number TEXT,"				
    			+ "e164_number TEXT,"				
    			+ "type INTEGER,"				
    			+ "presence_status INTEGER DEFAULT 1,"				
    			+ "status_message TEXT,"
    			+ "current_location TEXT,"
    			+ "current_timestamp INTEGER,"
    			+ "is_default_msg_num INTEGER DEFAULT 0,"
    			+ "is_default_call_num INTEGER DEFAULT 0,"
    			+ "is_smart_chat_user INTEGER DEFAULT 0"
    			+ ");");
		
		sqliteDb.execSQL("INSERT INTO user_info("
    			+  "_id,"
    			+  "address_id,"
    			+  "number,"
    			+  "type,"
    			+  "presence_status,"
    			+  "status_message,"
    			+  "current_location,"
    			+  "current_timestamp,"
    			+  "is_default_msg_num,"
    			+  "is_default_call_num,"
    			+  "is_smart_chat_user)"
    			+  " SELECT _id,"			 		
    			+ "address_id,"				
    			+ "number,"				
    			+ "type,"				
    			+ "presence_status,"
    			+ "status_message,"
    			+ "current_location,"
    			+ "current_timestamp,"
    			+ "is_default_msg_num,"
    			+ "is_default_call_num,"
    			+  "is_smart_chat_user"
    			+ " FROM " + TEMP_TABLE_NAME);

    	KinLog.i(TAG,"alterUserInfoTable : data inserted");
    	
		//Drop the temporary table
    	sqliteDb.execSQL("DROP TABLE " + TEMP_TABLE_NAME);
    	KinLog.i(TAG,"alterUserInfoTable : temp table dropped");
		
	}
	
	/*Modify sms table*/
	private void alterSmsTableForVersion20(SQLiteDatabase sqliteDb) {
		// sms_path and retrycnt are not copied, so existing rows get 1 and 0.
		KinLog.i(TAG, "Enter alterSmsTableForVersion20");

		sqliteDb.execSQL("ALTER TABLE sms RENAME TO " + TEMP_TABLE_NAME + "; ");

		sqliteDb.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY," + "message_id INTEGER," + "timestamp INTEGER,"
				+ "status INTEGER," + "sms_type INTEGER," + "sms_text TEXT," + "sms_path INTEGER DEFAULT 1,"
				+ "locked INTEGER DEFAULT 0," + "number TEXT," + "retrycnt INTEGER DEFAULT 0," + "read INTEGER" + ");");
		sqliteDb.execSQL("INSERT INTO sms (_id,message_id,timestamp,status,sms_type,sms_text,locked,number,read) "
				+ "SELECT _id,message_id,timestamp,status,sms_type,sms_text,locked,number,read FROM "
				+ TEMP_TABLE_NAME);
		sqliteDb.execSQL("DROP TABLE " + TEMP_TABLE_NAME);
		KinLog.i(TAG, "alterSmsTableForVersion20 : temp table dropped");
	}
	
	/*Modify sms table*/
	private void alterSmsTableForVersion23(SQLiteDatabase sqliteDb) {
		// sms_path and retrycnt are not copied and fall back to 1 and 0. The new group_id and
		// failed_uri are NULL, and locked no longer has a default.
		KinLog.i(TAG, "Enter alterSmsTableForVersion23");

		sqliteDb.execSQL("ALTER TABLE sms RENAME TO " + TEMP_TABLE_NAME + "; ");

		sqliteDb.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY," + "message_id INTEGER," + "timestamp INTEGER,"
				+ "status INTEGER," + "sms_type INTEGER," + "sms_text TEXT," + "sms_path INTEGER DEFAULT 1,"
				+ "locked INTEGER," + "number TEXT," + "retrycnt INTEGER DEFAULT 0," + "read INTEGER," + "group_id INTEGER, failed_uri TEXT" + ");");
		sqliteDb.execSQL("INSERT INTO sms (_id,message_id,timestamp,status,sms_type,sms_text,locked,number,read) "
				+ "SELECT _id,message_id,timestamp,status,sms_type,sms_text,locked,number,read FROM "
				+ TEMP_TABLE_NAME);
		sqliteDb.execSQL("DROP TABLE " + TEMP_TABLE_NAME);
		KinLog.i(TAG, "alterSmsTableForVersion23 : temp table dropped");
	}
	
	
	/*Modify call table*/
	private void alterCallTableForVersion20(SQLiteDatabase sqliteDb) {
		KinLog.i(TAG, "Enter alterCallTableForVersion20");

		sqliteDb.execSQL("ALTER TABLE call RENAME TO " + TEMP_TABLE_NAME + "; ");

		// call_path is not in the copy list, so copied rows get its default 1. "INTEGER KEY" on
		// call_id only sets affinity.
		sqliteDb.execSQL("CREATE TABLE call (_id INTEGER PRIMARY KEY,call_id INTEGER KEY,"
				+ "call_start_timestamp INTEGER," + "call_duration INTEGER,"
				+ "call_type INTEGER," + "call_path INTEGER DEFAULT 1,"
				+ "locked INTEGER," + "number TEXT," + "read INTEGER" + ");");

		sqliteDb.execSQL("INSERT INTO call (_id,call_id,call_start_timestamp,call_duration,call_type,"
						+ "locked,number,read) SELECT _id,call_id,"
						+ "call_start_timestamp,call_duration,call_type,locked,number,read FROM " + TEMP_TABLE_NAME);
		sqliteDb.execSQL("DROP TABLE " + TEMP_TABLE_NAME);
		KinLog.i(TAG, "alterCallTableForVersion20 : temp table dropped");
	}
	
	/*Modify mms table*/
	private void alterMmsTableForVersion21(SQLiteDatabase sqliteDb) {
		// timestamp, size, exp_time and content_loc are not in the copy list. size and exp_time
		// get 0, while timestamp and content_loc are NULL.
		KinLog.i(TAG, "Enter alterMmsTableForVersion21");

		sqliteDb.execSQL("ALTER TABLE mms RENAME TO " + TEMP_TABLE_NAME + "; ");

		sqliteDb.execSQL("CREATE TABLE mms (_id INTEGER PRIMARY KEY," + "pdu_id TEXT," + "mms_sub TEXT,"
				+ "mms_text TEXT," + "timestamp INTEGER," + "mms_type INTEGER," + "attachment_ct TEXT,"
				+ "attachment_uri TEXT," + "status INTEGER," + "d_status INTEGER,"
				+ "rr_status INTEGER," + "locked INTEGER," + "number TEXT,"
				+ "size INTEGER DEFAULT 0," + "exp_time INTEGER DEFAULT 0," + "content_loc TEXT," + "read INTEGER" + ");");
		
		
	
		sqliteDb.execSQL("INSERT INTO mms (_id,pdu_id,mms_sub,mms_text,mms_type,attachment_ct,"
				+ "attachment_uri,status,d_status,rr_status,locked,number,read)"
				+ " SELECT _id,pdu_id,mms_sub,mms_text,mms_type,attachment_ct,"
				+ "attachment_uri,status,d_status,rr_status,locked,number,read FROM " + TEMP_TABLE_NAME);
		sqliteDb.execSQL("DROP TABLE " + TEMP_TABLE_NAME);
		KinLog.i(TAG, "alterMmsTableForVersion21 : temp table dropped");
	}
	
	/*Modify mms table*/
	private void alterMmsTableForVersion23(SQLiteDatabase sqliteDb) {
		// The copy list matches version 21, so timestamp, size, exp_time and content_loc are reset
		// the same way, and the new group_id is NULL.
		KinLog.i(TAG, "Enter alterMmsTableForVersion23");

		sqliteDb.execSQL("ALTER TABLE mms RENAME TO " + TEMP_TABLE_NAME + "; ");

		sqliteDb.execSQL("CREATE TABLE mms (_id INTEGER PRIMARY KEY," + "pdu_id TEXT," + "mms_sub TEXT,"
				+ "mms_text TEXT," + "timestamp INTEGER," + "mms_type INTEGER," + "attachment_ct TEXT,"
				+ "attachment_uri TEXT," + "status INTEGER," + "d_status INTEGER,"
				+ "rr_status INTEGER," + "locked INTEGER," + "number TEXT,"
				+ "size INTEGER DEFAULT 0," + "exp_time INTEGER DEFAULT 0," + "content_loc TEXT," + "read INTEGER," + "group_id INTEGER" + ");");
		
		
	
		sqliteDb.execSQL("INSERT INTO mms (_id,pdu_id,mms_sub,mms_text,mms_type,attachment_ct,"
				+ "attachment_uri,status,d_status,rr_status,locked,number,read)"
				+ " SELECT _id,pdu_id,mms_sub,mms_text,mms_type,attachment_ct,"
				+ "attachment_uri,status,d_status,rr_status,locked,number,read FROM " + TEMP_TABLE_NAME);
		sqliteDb.execSQL("DROP TABLE " + TEMP_TABLE_NAME);
		KinLog.i(TAG, "alterMmsTableForVersion23 : temp table dropped");
	}
	

	/**
     * Method to index user_info table
     */
	private void indexUserInfo(SQLiteDatabase sqliteDb) {
		
		sqliteDb.execSQL("DROP INDEX IF EXISTS idx_user_info;");
		sqliteDb.execSQL("CREATE INDEX idx_user_info ON user_info (address_id ASC);");	
	}
	
	/**
     * Method to index chat table
     */
	private void indexChat(SQLiteDatabase sqliteDb) {
		
		// There is no IF NOT EXISTS and no prior DROP, so a second call on the same database
		// throws. The same holds for the other number and message id indexes below.
		sqliteDb.execSQL("CREATE INDEX idx_chat_msg_id ON chat (message_id);");
	}
	
	/**
     * Method to index long_chat table
     */
	private void indexLongChat(SQLiteDatabase sqliteDb) {
		
		sqliteDb.execSQL("CREATE INDEX idx_long_chat_msg_id ON long_chat (message_id);");
	}
	
	/**
     * Method to index E164 number  of user_info table
     */
	private void indexUserInfoE164Number(SQLiteDatabase sqliteDb) {
		
		sqliteDb.execSQL("CREATE INDEX idx_e164_number ON user_info (e164_number);");	
	}
	
	/**
     * Method to index number of chat table
     */
	private void indexChatNumber(SQLiteDatabase sqliteDb) {
		
		sqliteDb.execSQL("CREATE INDEX idx_chat_number ON chat (number);");	
	}
	
	/**
     * Method to index number of long_chat table
     */
	private void indexLongChatNumber(SQLiteDatabase sqliteDb) {
		
		sqliteDb.execSQL("CREATE INDEX idx_long_chat_number ON long_chat (number);");	
	}
	
	/**
     * Method to index number of voice_chat table
     */
	private void indexVoiceChatNumber(SQLiteDatabase sqliteDb) {
		
		sqliteDb.execSQL("CREATE INDEX idx_voice_chat_number ON voice_chat (number);");	
	}
	
	private void createAddressesTable(SQLiteDatabase sqliteDb) {
		
        sqliteDb.execSQL("CREATE TABLE IF NOT EXISTS address ("	// Table to store contacts info		
    			+ "_id INTEGER PRIMARY KEY,"					// is _id ..Param 
    			+ "contact_id INTEGER DEFAULT -1,"					// Contact id
    			+ "favorite INTEGER DEFAULT 0"				// Favorite flag
    			+ ");");
	}

    private void createUserInfoTable(SQLiteDatabase sqliteDb){
	    
	    sqliteDb.execSQL("CREATE TABLE IF NOT EXISTS user_info ("	// Table to store user info
    			+ "_id INTEGER PRIMARY KEY,"		 			// is _id ..Param 
    			+ "address_id INTEGER,"					// Address_id foreign key
    			+ "number TEXT,"						// Phone number
    			+ "e164_number TEXT,"				// Phone number in E164 format
    			+ "type INTEGER,"							// Number type as per TYPE_MOBILE, TYPE_HOME or TYPE_OTHERS
    			+ "presence_status INTEGER DEFAULT 1,"		// Presence status For the number
    			+ "status_message TEXT,"					// Status message
    			+ "current_location TEXT,"
    			+ "current_timestamp INTEGER,"
    			+ "is_default_msg_num INTEGER DEFAULT 0,"
    			+ "is_default_call_num INTEGER DEFAULT 0,"
    			+ "is_smart_chat_user INTEGER DEFAULT 0,"
    			+ "is_rcs_user INTEGER DEFAULT 0"
    			+ ");");
    }
    
    private void createCapabilityStatusTable(SQLiteDatabase sqliteDb){
    	
    	sqliteDb.execSQL("CREATE TABLE IF NOT EXISTS capability_status ("
    			+ "_id INTEGER PRIMARY KEY,"
    			+ "user_id INTEGER,"
    			+ "status INTEGER"
    			+ ");");
    }
    
    private void createStatusMessageTable(SQLiteDatabase sqliteDb){
    	
    	sqliteDb.execSQL("CREATE TABLE IF NOT EXISTS status_message ("	// Table to store status info
    			+ "_id INTEGER PRIMARY KEY,"		 			// is _id ..Param   			
    			+ "address_id INTEGER,"				// Address_id foreign key
    			+ "status_type INTEGER,"			// Type of status
    			+ "status_message TEXT"				// one status message can be added	
    			+ ");");
    				
    }
    
    private void createGroupInfoTable(SQLiteDatabase sqliteDb){
    	
    	sqliteDb.execSQL("CREATE TABLE IF NOT EXISTS group_info ("		// Table to store Group info
    			+ "_id INTEGER PRIMARY KEY,"		 			// is _id ..Param 
    			+ "group_name TEXT,"					// Group name
    			+ "is_favorite  INTEGER DEFAULT 0," 	// Favorite status
    			+ "_data TEXT,"
    			+ "_conversationid TEXT,"				
    			+ "_conferenceid TEXT,"
    			+ "_contributionid TEXT,"
    			+ "thread_id INTEGER DEFAULT 0"
    			+ ");");
    	
    }
    
    /*
     * Map table between Msg id and Server msg id
     */
    private void createSmsMessageIdMappingTable(SQLiteDatabase sqliteDb) {
        sqliteDb.execSQL("CREATE TABLE IF NOT EXISTS msgid_mapping (" //table to store msg id mapping
                    + "_id INTEGER PRIMARY KEY," // id on Table
                    + "msg_id INTEGER," // local generated message id
                    + "map_messageid INTEGER," // Server Msg id
                    + "_contactnumber TEXT," // number which we Sent message
                    		// to
                    + "_state TEXT,"// state of msg_id_mapping
                    + "thread_id INTEGER DEFAULT 0"
                    + ");");
    }
    
    private void createWifiEventsTable(SQLiteDatabase sqliteDb) {
		sqliteDb.execSQL("CREATE TABLE IF NOT EXISTS wifi_events (" // Table to store Wi-Fi events
				+ "_id INTEGER PRIMARY KEY,"
				+ "is_group INTEGER," 					// whether the event belongs to a group
				+ "event_id INTEGER," 					// conversation id or conference id
				+ "status INTEGER"						// Wi-Fi on/off status

				+ ");");

	}

    private void createGroupMembersTable(SQLiteDatabase sqliteDb){
    	
    	sqliteDb.execSQL("CREATE TABLE IF NOT EXISTS group_members ("	// Table to Members
    			+ "_id INTEGER PRIMARY KEY,"		 		// is _id ..Param 
    			+ "group_id INTEGER,"					// Group id foreign key
    			+ "number TEXT"							// Phone number
    			+ ");");
    }
    
    private void createConversationsTable(SQLiteDatabase sqliteDb){
    	
    	sqliteDb.execSQL("CREATE TABLE IF NOT EXISTS conversations ("	// Table to store Conversations
    			+ "_id INTEGER PRIMARY KEY,"		 			// is _id ..Param 
    			+ "address_id INTEGER,"					//  Address_id foreign key
    			+ "group_id INTEGER,"					//  Group_id foreign key
    			+ "multi_con_addrs TEXT,"					//  Multiple (comma seperated) addresses in case of group conversation 
    			+ "timestamp INTEGER,"						// Timestamp of the last message
    			+ "snippet TEXT,"						// Last message
    			+ "event_type INTEGER,"					//  Type Message/Call/SMS
    			+ "attachment_type INTEGER,"					//  Attachment type if any
    			+ "event_direction INTEGER"                     // Direction
    			+ ");");
    }
    
    private void createConversationDetailTable(SQLiteDatabase sqliteDb){
    	
    	sqliteDb.execSQL("CREATE TABLE IF NOT EXISTS conversation_detail ("	// Table to store conversation details
    			+ "_id INTEGER PRIMARY KEY,"		 	// is _id ..Param 
    			+ "user_id INTEGER,"					//  User id
    			+ "conversation_id INTEGER,"					//  Conversation_id foreign key
    			+ "event_id INTEGER,"					//  Chat/Call/SMS/MMS Id
    			+ "event_type INTEGER,"							// Type message/Call/SMS
    			+ "timestamp INTEGER"				// timestamp
    			+ ");");
    }
    
    private void createCallTable(SQLiteDatabase sqliteDb){
    	
    	// "INTEGER KEY" is just a type name with INTEGER affinity. It adds no key or uniqueness
    	// constraint on call_id.
    	sqliteDb.execSQL("CREATE TABLE IF NOT EXISTS call ("	// Table to store call details
    			+ "_id INTEGER PRIMARY KEY,"		 		// is _id ..Param 
    			+ "call_id INTEGER KEY,"					// Call id of incoming call
				+ "call_start_timestamp INTEGER,"			// Timestamp for the call start
				+ "call_duration INTEGER,"					// Call duration
				+ "call_type INTEGER,"						// Incoming/Outgoing/Missed
				+ "call_path INTEGER DEFAULT 1," 			// Path of the call
				+ "locked INTEGER,"							// variable to hold lock state
    			+ "number TEXT,"							// Sender/Receiver's phone number
    			+ "read INTEGER"
    			+ ");");
    }
    
    private void createSmsTable(SQLiteDatabase sqliteDb){
    	
    	sqliteDb.execSQL("CREATE TABLE IF NOT EXISTS sms ("	// Table to store sms details
    			+ "_id INTEGER PRIMARY KEY,"		 		// is _id ..Param 
    			+ "message_id INTEGER,"						// database SMS id
    			+ "timestamp INTEGER,"						// Timestamp for the message received		
    			+ "status INTEGER,"							// Status as per SmsStatus
    			+ "sms_type INTEGER,"						// Type SMS incoming/Outgoing
    			+ "sms_text TEXT,"							// SMS text
    			+ "sms_path INTEGER DEFAULT 1,"       // Path as per SMSPath
				+ "locked INTEGER," // variable to hold lock state
				+ "number TEXT," // Sender/Receiver's phone number
				+ "retrycnt INTEGER DEFAULT 0,"
				+ "read INTEGER,"
				+ "group_id INTEGER, failed_uri TEXT" //  Group id information
				+ ");");
    }

    private void createChatTable(SQLiteDatabase sqliteDb){
    	
    	sqliteDb.execSQL("CREATE TABLE IF NOT EXISTS chat ("	// Table to store one-to-one chat info
    			+ "_id INTEGER PRIMARY KEY,"		 		// is _id ..Param 
    			+ "message_id TEXT,"						// Message id chat database   
    			+ "group_id INTEGER,"					//  Group_id foreign key
    			+ "number TEXT,"							// Recipient's or sender's phone number
				+ "timestamp INTEGER," // Timestamp for the message received
				+ "timestamp_network INTEGER," // Timestamp for the message
												// submitted
				+ "status INTEGER," // Status as per ChatStatus
				+ "chat_text TEXT," // Chat text
				+ "chat_type INTEGER," // Type chat incoming/Outgoing
				+ "locked INTEGER DEFAULT 0," // variable to hold lock state
				+ "delivery_required INTEGER," // T if relay is not supported then
												// it is F.
				+ "displayed_required INTEGER," // T if relay is not supported
												// then it is F, if disp should
												// not be sent after reading then
												// it is F
				+ "delivery_sent INTEGER," // stores whether delivery required
											// notification has been sent
				+ "displayed_sent INTEGER," // stores whether displayed required
											// notification has been sent
				+ "retrycnt INTEGER,"
				+ "read INTEGER" // has the message to be read or not
				+ ");");
    }
    
    private void createVoiceChatTable(SQLiteDatabase sqliteDb){
    	
    	sqliteDb.execSQL("CREATE TABLE IF NOT EXISTS voice_chat ("	// Table to store voice chat info
    			+ "_id INTEGER PRIMARY KEY,"		 		// is _id ..Param  			
    			+ "number TEXT,"							// Recipient's or sender's phone number
				+ "call_start_timestamp INTEGER," // Timestamp for the call start
												// time
				+ "call_duration INTEGER," // call duration
				+ "locked INTEGER DEFAULT 0," // variable to hold lock state
				+ "call_type INTEGER," // Type chat incoming/Outgoing
				+ "read INTEGER DEFAULT 0," // has the message to be read or not
				+ "call_category INTEGER DEFAULT 1" + ");");
    }
    
    private void createMmsTable(SQLiteDatabase sqliteDb){
    	
    	sqliteDb.execSQL("CREATE TABLE IF NOT EXISTS mms ("	// Table to store MMS info
    			+ "_id INTEGER PRIMARY KEY,"		 		// is _id ..Param   			
    			+ "pdu_id TEXT,"							// Unique MMS Id
    			+ "mms_sub TEXT,"							// MMS subject
    			+ "mms_text TEXT,"							// MMS text
    			+ "timestamp INTEGER,"						// Timestamp for the MMS sent / received
    			+ "mms_type INTEGER,"						// Outgoing or Incoming
    			+ "attachment_ct TEXT,"						// Type of content 
    			+ "attachment_uri TEXT,"					// URI for the attachment content 
    			+ "status INTEGER,"			                // Status of MMS
    			+ "d_status INTEGER,"                       // Delivery status
    			+ "rr_status INTEGER,"                      // Read reports status
				+ "locked INTEGER," // variable to hold lock state
    			+ "number TEXT,"							// Sender/Receiver's phone number
    			// exp_time -- >  0 : Default expiry. >0 : Expiry time as per user
				+ "size INTEGER DEFAULT 0,"
				+ "exp_time INTEGER DEFAULT 0,"
				+ "content_loc TEXT," // Content location
				+ "read INTEGER," // has the message to be read or not
				+ "group_id INTEGER" 
				+ ");");
    }
    
    private void createDeferredMsgTable(SQLiteDatabase sqliteDb){
    	
    	sqliteDb.execSQL("CREATE TABLE IF NOT EXISTS deferred_message ("	// Table to store DeferredMsg info
    			+ "_id INTEGER PRIMARY KEY,"		 		// is _id ..Param 
    			+ "_data TEXT,"					        // Store the message in xml format
    			+ "number TEXT,"						// Phone number of the recepient
    			+ "size INTEGER DEFAULT 0"						// Size of the text / audio message
    			+ ");");
    }
    
    private void createLongChatTable(SQLiteDatabase sqliteDb){
    	
    	sqliteDb.execSQL("CREATE TABLE IF NOT EXISTS long_chat ("	// Table to store long chat info
    			+ "_id INTEGER PRIMARY KEY,"		 		// is _id ..Param
    			+ "message_id TEXT,"						// Message id chat database   
    			+ "group_id INTEGER,"					//  Group_id foreign key
    			+ "number TEXT,"							// Recipient's or sender's phone number
				+ "timestamp INTEGER," // Timestamp for the message received
				+ "timestamp_network INTEGER," // Timestamp for the message
												// submitted
				+ "_data TEXT,"
				+ "content_type TEXT," // What type of Long Chat
				+ "chat_text TEXT," // Chat text
				+ "status INTEGER," // Status as per ChatStatus
				+ "chat_type INTEGER," // Type chat incoming/Outgoing
				+ "locked INTEGER DEFAULT 0," // variable to hold lock state
				+ "delivery_required INTEGER," // T if relay is not supported then
												// it is F.
				+ "displayed_required INTEGER," // T if relay is not supported
												// then it is F, if disp should
												// not be sent after reading then
												// it is F
				+ "delivery_sent INTEGER," // stores whether delivery required
											// notification has been sent
				+ "displayed_sent INTEGER," // stores whether displayed required
											// notification has been sent
				+ "read INTEGER," // has the message to be read or not
				+ " retrycnt INTEGER,"
    			+ "_size INTEGER DEFAULT 0"						// Size of the text / audio message
    			+ ");");
    }
    
    private void createTrackerTable(SQLiteDatabase sqliteDb){
    	
    	sqliteDb.execSQL("CREATE TABLE IF NOT EXISTS tracker ("	// Table to store tracker events
    			+ "_id INTEGER PRIMARY KEY,"		 		// is _id ..Param
    			+ "category TEXT NOT NULL,"					// Category id custom variable
    			+ "action TEXT NOT NULL,"					// Action id custom variable 
    			+ "label TEXT NOT NULL,"					// Label value
    			+ "value1 REAL,"							// First value
    			+ "value1_units TEXT,"						// Units of the first value
    			+ "value2 REAL,"							// Second value
    			+ "value2_units TEXT,"						// Units of the second value
    			+ "start_tm INTEGER NOT NULL,"	// Tracking start time
    			+ "end_tm INTEGER,"							// Tracking end time
    			+ "last_update_tm INTEGER, "				// Last update time
    			+ "posted_tm INTEGER"							// Tracking posted time
    			+ ");");
    }
    
    private void createWiFiUsageTrackerTable(SQLiteDatabase sqliteDb){
    	
    	sqliteDb.execSQL("CREATE TABLE IF NOT EXISTS wifiUsageAnalyticsTracker ("	// Table to store Wi-Fi usage analytics
    			+ "_id INTEGER PRIMARY KEY,"		 		// is _id ..Param
    			+ "wifiUsageDate TEXT NOT NULL,"					// Date of Wi-Fi Usage
    			+ "wifiConnectedTimeTotal INTEGER,"					    //Total time WiFi was on. 
    			+ "registrationTimeTotal INTEGER,"					    //Wi-Fi registration time total
    			+ "wiFiCallMinsTotalMO INTEGER,"						//Wi-Fi calls minutes total MO
    			+ "wiFiCallMinsTotalMT INTEGER,"						//Wi-Fi calls minutes total MT
    			+ "cellularCallMinutesTotalMO INTEGER,"                 //Call minutes on cellular total MO
    			+ "cellularCallMinutesTotalMT INTEGER,"                 //Call minutes on cellular total MT
    			+ "cellular_calls_num_MO INTEGER,"				    	//Number of calls fallback to Native Dailer MO.
    			+ "cellular_calls_num_MT INTEGER,"				    	//Number of calls fallback to Native Dailer MT.
    			+ "wifi_sms_num_MO INTEGER,"				    		//Number of sms using Wi-Fi path MO.
    			+ "wifi_sms_num_MT INTEGER,"				    		//Number of sms using Wi-Fi path MT.
    			+ "wifi_mms_num_MO INTEGER,"				    		//Number of mms using Wi-Fi path MO.
    			+ "wifi_mms_num_MT INTEGER,"				    		//Number of mms using Wi-Fi path MT.
    			+ "cellular_mms_num_MO INTEGER,"				    	//Number of mms using cellular path MO.
    			+ "cellular_mms_num_MT INTEGER,"				    	//Number of mms using cellular path MT.
    			+ "wifi_calls_num_MO INTEGER ,"                 		//Number of calls using Wifi path MO
    			+ "wifi_calls_num_MT INTEGER ,"                 		//Number of calls using Wifi path MT
    			+ "connectedAPS TEXT ,"                 				//connected APS
    			+ "registeredAPS TEXT"                 					//registered APS
    			+ ");");
    }
    
    private void createMobileDataUsageTrackerTable(SQLiteDatabase sqliteDb){
    	
    	sqliteDb.execSQL("CREATE TABLE IF NOT EXISTS mobileDataUsageAnalyticsTracker ("	// Table to store mobile data usage analytics
    			+ "_id INTEGER PRIMARY KEY,"		 		// is _id ..Param
    			+ "mobileUsageDate TEXT NOT NULL,"			// Col 1: Date of Mobile Data Usage
    			+ "mobileConnectedTimeTotal INTEGER,"	    // Col 2: Mobile Connected Time Total
    			+ "registration3GTimeTotal INTEGER,"        // Col 3: 3G Registration  Time Total
    			+ "registrationLTETimeTotal INTEGER,"       // Col 4: LTE Registration Time Total
    			+ "registrationHSPATimeTotal INTEGER,"      // Col 5: HSPA Registration Time Total
    			+ "mobileCallMinsTotalMO INTEGER,"			// Col 6: Mobile Call Minutes Total MO
    			+ "mobileCallMinsTotalMT INTEGER,"			// Col 7: Mobile Call Minutes Total MT
    			+ "mobile_sms_num_MO INTEGER,"				// Col 8: Number of sms using Mobile Data path MO.
    			+ "mobile_sms_num_MT INTEGER,"				// Col 9: Number of sms using Mobile Data path MT.
    			+ "mobile_mms_num_MO INTEGER,"				// Col 10: Number of mms using Mobile Data path MO.
    			+ "mobile_mms_num_MT INTEGER,"				// Col 11: Number of mms using Mobile Data path MT.
    			+ "mobile_calls_num_MO INTEGER ,"           // Col 12: Number of calls using Mobile Data path MO
    			+ "mobile_calls_num_MT INTEGER "            // Col 13: Number of calls using Mobile Data path MT
    			+ ");");
    }
    
    private void createRegistrationTable(SQLiteDatabase sqliteDb){
    	
    	// LONG is not INTEGER, so _id is not the rowid alias and is never assigned automatically.
    	// Rows inserted without an _id get NULL there.
    	sqliteDb.execSQL("CREATE TABLE IF NOT EXISTS registrationAnalyticsTracker ("	// Table to store registration analytics
    			+ "_id LONG PRIMARY KEY,"		 		// is _id ..Param
    			+ "macro_strength INTEGER,"					// Macro strength at the registration start
    			+ "start_tm INTEGER,"	             		// Timestamp of start
    			+ "end_tm INTEGER,"	             			// Timestamp of end
    			+ "status TEXT,"	             			// status 
    			+ "roaming_status INTEGER,"             	// roaming status
    			+ "connection_type INTEGER "				// 15 for WiFi 16 for Cellular
    			+ ");");
    }
    
    

    private void createCallingAnalyticsTable(SQLiteDatabase sqliteDb){

    	// As in registrationAnalyticsTracker, the LONG _id is not the rowid alias and is not
    	// filled in automatically.
    	sqliteDb.execSQL("CREATE TABLE IF NOT EXISTS callsAnalyticsTracker ("	// Table to store call analytics
    			+ "_id LONG PRIMARY KEY,"		 		// is _id ..Param
    			+ "start_tm INTEGER,"	             	// Timestamp of start of the call
    			+ "end_tm INTEGER,"	             		// Timestamp of end of call
    			+ "endCause TEXT,"	             		// end cause of the call
    			+ "avgJitter INTEGER,"             		// avgJitter in the call
    			+ "handlOverAttempts INTEGER,"         	// handlOverAttempts of the call
    			+ "packetLossPercentage INTEGER,"         	// packetLossPercentage of the call
    			+ "connection_type INTEGER "            // Connection type (WiFi or Cellular)
    			+ ");");
    }
    
    
	private static void createTrackerTableIndex(SQLiteDatabase sqliteDb) {
		sqliteDb.execSQL("DROP INDEX IF EXISTS idx_tracker;");
		// action is bracket-quoted because ACTION is an SQL keyword. The unique index makes a
		// second insert with the same category, action, label and start_tm fail with a constraint
		// error unless a conflict algorithm is given.
		sqliteDb.execSQL("CREATE UNIQUE INDEX idx_tracker ON tracker (category,[action],label,start_tm );");
	}
	
	private static void createTrackerTableView(SQLiteDatabase sqliteDb) {
		sqliteDb.execSQL("DROP VIEW IF EXISTS [v_tracker];");
		// The tm columns hold milliseconds. Dividing by 1000 gives the seconds that 'unixepoch'
		// expects, and %1000 appends the millisecond part after a dot without zero padding, so 5
		// ms shows as ".5" and 50 ms as ".50". A NULL end_tm or posted_tm gives a NULL end_t or
		// posted_t.
		sqliteDb.execSQL("CREATE VIEW [v_tracker] AS SELECT *, datetime(start_tm/1000,'unixepoch','localtime')||'.'||(start_tm%1000) start_t, datetime(end_tm/1000,'unixepoch','localtime')||'.'||(end_tm%1000) end_t, datetime(last_update_tm/1000,'unixepoch','localtime')||'.'||(last_update_tm%1000) last_update_t, datetime(posted_tm/1000,'unixepoch','localtime')||'.'||(posted_tm%1000) posted_t FROM tracker;");
	}
	
	private static void createTrackerTrigger(SQLiteDatabase sqliteDb) {
		sqliteDb.execSQL("DROP TRIGGER IF EXISTS tracker_update;");
		// strftime('%s','now') has whole-second precision, so last_update_tm is always a multiple
		// of 1000 and overrides any value the caller set in the same update. The trigger's own
		// UPDATE does not fire it again, since SQLite keeps recursive triggers off unless they are
		// enabled.
		sqliteDb.execSQL("CREATE TRIGGER IF NOT EXISTS tracker_update AFTER UPDATE ON tracker BEGIN UPDATE tracker SET last_update_tm = strftime('%s','now')*1000 WHERE rowid = new.rowid; END;");
	}
	
	private void createSocialNetworkTable(SQLiteDatabase sqliteDb){
    	
    	// The REFERENCES clause is checked only when foreign key enforcement is turned on for the
    	// connection.
    	sqliteDb.execSQL("CREATE TABLE IF NOT EXISTS social_user ("	// Table to store social networking users
    			+ "_id INTEGER PRIMARY KEY NOT NULL,"		 		
    			+ "contact_id INTEGER NOT NULL REFERENCES address ( contact_id ),"				
    			+ "provider TEXT NOT NULL,"				
    			+ "provider_user_id INTEGER NOT NULL,"
    			+ "display_name TEXT"
    			+ ");");
    }
    
    private static void createSocialNetworkTableIndex(SQLiteDatabase sqliteDb) {
		sqliteDb.execSQL("DROP INDEX IF EXISTS idx_social_user;");
		// One social_user row per contact and provider; a duplicate pair fails the insert.
		sqliteDb.execSQL("CREATE UNIQUE INDEX idx_social_user ON social_user (contact_id ASC,provider ASC);");
	}
    
    private void createGroupDeliveryStatusTable(SQLiteDatabase sqliteDb){
    	
    	sqliteDb.execSQL("CREATE TABLE IF NOT EXISTS group_delivery_status (_id INTEGER PRIMARY KEY,"
    			+ "message_id TEXT,"
    			+ "member_id INTEGER,"
    			+ "delivery_status  INTEGER DEFAULT 0"
    			+ ");");
    	
    }
    
    private static void createGroupDeliveryStatusTableIndex(SQLiteDatabase sqliteDb) {
		sqliteDb.execSQL("DROP INDEX IF EXISTS idx_group_delivery_status;");
		sqliteDb.execSQL("CREATE INDEX idx_group_delivery_status ON group_delivery_status (message_id);");
	}
    
 private void createCacheEntryTable(SQLiteDatabase sqliteDb) {
		
		// This removes an index named cache_entry if one exists. A table of that name is not
		// touched, so an existing cache_entry table and its rows survive the IF NOT EXISTS below.
		sqliteDb.execSQL("DROP INDEX IF EXISTS cache_entry");
		sqliteDb
				.execSQL("CREATE TABLE IF NOT EXISTS cache_entry (_id CHAR PRIMARY KEY NOT NULL,"
						+ "file_name CHAR NOT NULL,"
						+ "created INTEGER NOT NULL,"
						+ "expire_after INTEGER NOT NULL,"
						+ "lru INTEGER NOT NULL,"
						+ "tags CHAR)");
	}  
    
 private void createRememberedAPTable(SQLiteDatabase sqliteDb) {
		
		// Only an index named remembered_ap is dropped, never the table.
		sqliteDb.execSQL("DROP INDEX IF EXISTS remembered_ap");
		// There is no IF NOT EXISTS, so a call on a database that already has remembered_ap
		// throws. It runs only from onCreate and the version 19 step.
		sqliteDb
				.execSQL("CREATE TABLE remembered_ap (_id INTEGER PRIMARY KEY,"
						+ "ssid TEXT NOT NULL,"
						+ "state INTEGER DEFAULT 0"
						+ ")");
	}  
 
 private String getFromattedNumber(String number) {
		// A number in which Constants.ATOZ_PATTERN finds a match anywhere is returned exactly as
		// given, without parsing. Any other number is parsed against getCountryRegionCode and
		// returned in E.164, so "(201) 555-0123" with region US gives "+12015550123". On
		// NumberParseException the original string is returned.
		Matcher m = Constants.ATOZ_PATTERN.matcher(number);
		String mE164Number;

		if (m.find()) {
			mE164Number = number;
		} else {

			PhoneNumberUtil util = PhoneNumberUtil.getInstance();

			String formattedNumber = number;
			try {
				Phonenumber.PhoneNumber PNumber = util.parse(number,
						getCountryRegionCode());
				formattedNumber = util.format(PNumber,
						PhoneNumberUtil.PhoneNumberFormat.E164);
			} catch (NumberParseException e) {
				KinLog.e(TAG,"Exception in parsing number");
			}
			mE164Number = formattedNumber;
		}

		return mE164Number;
	}
	
    /**
     * Retrieves the Country Region Code from the SIM or, failing that,
     * from the own number, and stores it.
     * 
     * @return a string of the country region code
     */
    private String getCountryRegionCode() {
	
	/**
     * Get a telephony manager instance 
     */
	
	TelephonyManager mTelephonyManager = (TelephonyManager) 
			NgnApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
	
    	// The code is looked up on the first call and kept in mCountryRegionCode. The SIM state at
    	// that first call decides the source for the rest of this instance's life.
    	if (mCountryRegionCode == null) {	// First time fetch the code 
    		
			// The SIM country is used only when the SIM reports SIM_STATE_READY and gives a
			// non-empty ISO code. Otherwise the region is derived from the own number.
			if ( (mTelephonyManager != null) &&
					(mTelephonyManager.getSimState() ==
					TelephonyManager.SIM_STATE_READY) ) {
	    		String countryIso = getCountryCodeFromSIM();
				if ( (countryIso != null) && (!countryIso.isEmpty()) ) {
					mCountryRegionCode = countryIso;
					KinLog.d(TAG, "mCountryRegionCode from SIM : "
									+ mCountryRegionCode);
				} else {
					mCountryRegionCode = getCountryCodeFromXML();
					KinLog.d(TAG, "SIM not ready mCountryRegionCode from XML : "
									+ mCountryRegionCode);
				}
					
			} else {
				mCountryRegionCode = getCountryCodeFromXML();
				KinLog.d(TAG, "mCountryRegionCode from XML : "
								+ mCountryRegionCode);
			}
		}
    	   
    	// getSimCountryIso returns lower case, such as "us", while libphonenumber takes upper-case
    	// region codes such as "US".
    	return (mCountryRegionCode == null) ? null : mCountryRegionCode.toUpperCase();
    }
    
    /**
     * Get Country Region Code From TelephonyManager
     * @return the string of country Code from the SIM itself
     */
    private String getCountryCodeFromSIM() {
    	TelephonyManager mTelephonyManager = (TelephonyManager) 
    			NgnApplication.getContext().getSystemService
    			(Context.TELEPHONY_SERVICE);
    	
    	return mTelephonyManager.getSimCountryIso();
    }
    
    /**
     * Get Country Region Code from the own number
     * @return the region code of the own number's country code
     */
    private String getCountryCodeFromXML() {
    	
    	String code = null;
    	try {
	        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
	    	String referenceNumber = NgnMsrpUtil.getSelfNumber();
	    	// With a null region, libphonenumber accepts only numbers in international form with a
	    	// leading "+". Anything else throws NumberParseException, and null is returned.
	    	Phonenumber.PhoneNumber parsedRefNumber = 
	    			util.parse(referenceNumber, null);
	    	int countryCode = parsedRefNumber.getCountryCode();    
	    	// A number starting with +44 gives country code 44 and region "GB". An unknown country
	    	// code maps to "ZZ".
	    	code = util.getRegionCodeForCountryCode(countryCode);
    	} catch (NumberParseException e) {
    		KinLog.e(TAG,"Number parsing exception in getCountryRegionCode");
    	}
    	return code;
    }
    
    	/**
	 * this method saves E164 number to userinfo table
	 */
	public void saveE164NumbersToUserInfo(SQLiteDatabase db) {

		KinLog.i(TAG, "Enter saveE164NumbersToUserInfo");

		// Only rows whose e164_number is still NULL are converted. Rows that already have a value
		// keep it, and a second run leaves them alone.
		String mPrimarySelection = "e164_number IS NULL";

		Cursor cursor = db.query(false, "user_info", new String[] {
				"number", "_id" },
				mPrimarySelection, null, null, null, null, null);
		if (null != cursor) {
			try {
				int colIdxNumber = cursor.getColumnIndex("number");
				int colIdxId = cursor.getColumnIndex("_id");

				if (cursor.getCount() > 0) {
					while (cursor.moveToNext()) {

						String originalNumber = cursor.getString(colIdxNumber);
						int userId = cursor.getInt(colIdxId);
						String convertedNumber = getFromattedNumber(originalNumber);

						ContentValues values = new ContentValues();
						values.put("e164_number", convertedNumber);

						// Each row is updated on its own by _id, inside the caller's transaction
						// when there is one.
						db.update("user_info", values, "_id = ?",
								new String[] { userId + "" });
					}
				}
			} finally {
				// The cursor is closed even when a parse or an update throws partway through.
				cursor.close();
			}
		}
	}   
	
	private void setLongChatMessageAsBlank(SQLiteDatabase db) {
		
		KinLog.i(TAG, "Enter setLongChatMessageAsBlank");
		// There is no WHERE clause, so chat_text becomes an empty string on every long_chat row.
		String longmsg = "UPDATE long_chat SET chat_text =\"\"";
		db.execSQL(longmsg);
	}
	
	/**
	 * delete all conversation records for which timestamp <=0 
	 */
	private void deleteConversationForInvalidTimestamp(SQLiteDatabase db) {
		
		KinLog.i(TAG, "Enter deleteConversationForInvalidTimestamp");
		// Only zero and negative timestamps are removed. Rows with a NULL timestamp stay, because
		// NULL <= 0 is not true in SQL.
		String conversationSQL = "DELETE from conversations WHERE timestamp <= 0";
		db.execSQL(conversationSQL);
	}
	
    public static void resetInstance()
    {
    	KinLog.i(TAG, "Enter resetInstance");
        // Only the reference is cleared; the old helper is not closed here. The next getInstance
        // builds a new one.
        mInstance = null;
    }	
}
