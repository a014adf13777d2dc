package com.selnevan.ello.analytics;

import android.database.Cursor;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.ngn.utils.NgnMsrpUtil;
import com.selnevan.ello.provider.ProviderConstants;

/**
 * Keeps daily usage totals in two content-provider tables, one row per date. Each event reads
 * today's row, adds to one column and writes it back. The static totals only carry the value
 * between that read and write.
 */
public class AnalyticsUtil {

	
	private static long						wifiRegistrationTime;
	private static long 				    totalWiFiRegistrationTime			= 0;
	private static long                     total3GRegistrationTime				= 0;
	private static long                     totalHSPARegistrationTime			= 0;
	private static long                     totalLTERegistrationTime			= 0;
	
	private static long                     totalWiFiCallMintuesMO				= 0;
	private static long                     totalWiFiCallMintuesMT				= 0;
	private static int                      totalWiFiCallsMO					= 0;
	private static int                      totalWiFiCallsMT					= 0;
	private static int                      totalMobileCallsMO					= 0;
	private static int                      totalMobileCallsMT					= 0;
	private static long                     totalMobileCallMinutesMO			= 0;
	private static long                     totalMobileCallMinutesMT			= 0;
	
	private static int                      totalWiFiSMSMO						= 0;
	private static int                      totalWiFiSMSMT						= 0;
	private static int                      totalMobileSMSMO					= 0;
	private static int                      totalMobileSMSMT					= 0;

	/**
	 * Start timestamps stay -1 until the matching connect or registration sets them. Durations are
	 * the current time minus this value.
	 */
	private static long                       mobile3GRegistrationTime			= -1;
	private static long                       mobileLTERegistrationTime			= -1;
	private static long                       mobileHSPARegistrationTime			= -1;

	/**
	 * MO and MT keep separate start times, so an outgoing and an incoming call can be timed at the
	 * same time.
	 */
	private static long                       wifiCallConnectedTimeMO			= -1;

	private static long                       wifiCallConnectedTimeMT			= -1;
	
	/**
	 * One MO and one MT start time cover all three mobile types (2, 3 and 4). A call that starts
	 * on one mobile type and ends on another is still timed.
	 */
	private static long                       mobileCallConnectedTimeMO			= -1;
	private static long                       mobileCallConnectedTimeMT			= -1;

	public enum EventType{
		MO,
		MT;
	}

	// connNetType: 1 = WiFi, 2 = 3G, 3 = LTE, 4 = HSPA
	private static void onDeregistrationCalculateTime(int connNetType){
		// Adds the time since the matching registration start to the total column for that network
		// type. Values of connNetType outside 1 to 4 do nothing.
		long currentTime;
		currentTime = NgnMsrpUtil.getCurrentTimeMillis();
		long 	duration = 0;
		Cursor cursor;
		String currentDate = null;
		StringBuilder where = null;

		// The whole duration goes to the row for the date the event ends on. A registration from
		// 23:50 to 00:20 adds all 30 minutes to the later day's row.
		currentDate = returnCurrentDate();

		if(connNetType == 1) {
			// Worked number: registered at 1,000,000 and deregistered at 1,600,000 adds 600,000 to
			// the stored registrationTimeTotal.
			duration =  (currentTime-wifiRegistrationTime );
			where = new StringBuilder(
					"wifiUsageDate").append(" = ?");

			cursor = NgnApplication.mContext.getContentResolver().query(ProviderConstants.WiFiUsageAnalyticsTracker.CONTENT_URI, null,where.toString(), new String[] {new StringBuilder().append(currentDate).toString()}, null);
			KinLog.i("SmartChat:AnalyticsUtil", "1 WiFiUsage: onDeregistrationCalculateTime Called currentTime = "+" duration ="+duration+" todaysDate "+currentDate);
			try{
				cursor.moveToFirst();
				// If no row exists yet for today, nothing is written and this duration is dropped.
				if(cursor != null && cursor.getCount()>0){
					totalWiFiRegistrationTime = cursor.getLong(cursor.getColumnIndex("registrationTimeTotal"));
					KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage: totalWiFiRegistrationTime from db "+totalWiFiRegistrationTime);
					totalWiFiRegistrationTime += duration;
					KinLog.d("SmartChat:AnalyticsUtil", "2 WiFiUsage: before Update totalWiFiRegistrationTime "+totalWiFiRegistrationTime);
					// Time totals pass their value in the last argument with 0 in the second.
					// Counters pass their value in the second argument with 0 in the last.
					updateWiFiUsageTracker("registrationTimeTotal", 0,null,totalWiFiRegistrationTime);
					// Reset so the next event takes its starting value from the stored row, never
					// from this field.
					totalWiFiRegistrationTime = 0;                                       
				} else{
					KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage: onDeregistration cursor close");
				}

			} catch(Exception e){
				KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage: onDeregistration cursor close Catch "+e.getMessage());
			} finally {
				KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage: onDeregistration cursor close Finally");
				// Runs on every path, including when the read or the update throws.
				cursor.close();
			}  
		} else if(connNetType == 2) {
			// 3G, LTE and HSPA share today's row in the mobile table, each in its own total
			// column.
			duration =  (currentTime-mobile3GRegistrationTime );
			where = new StringBuilder(
					"mobileUsageDate").append(" = ?");

			cursor = NgnApplication.mContext.getContentResolver().query(ProviderConstants.MobileDataUsageAnalyticsTracker.CONTENT_URI, null,where.toString(), new String[] {new StringBuilder().append(currentDate).toString()}, null);
			KinLog.i("SmartChat:AnalyticsUtil", "1 MobileDataUsage: on3GDeregistrationCalculateTime Called currentTime = "+" duration ="+duration+" todaysDate "+currentDate);
			try{
				cursor.moveToFirst();
				if(cursor != null && cursor.getCount()>0){
					total3GRegistrationTime = cursor.getLong(cursor.getColumnIndex("registration3GTimeTotal"));
					KinLog.d("SmartChat:AnalyticsUtil", "MobileDataUsage: total3GRegistrationTime from db "+total3GRegistrationTime);
					total3GRegistrationTime += duration;
					KinLog.d("SmartChat:AnalyticsUtil", "2 MobileDataUsage: before Update total3GRegistrationTime "+total3GRegistrationTime);
					updateMobileDataUsageTracker("registration3GTimeTotal",0,null,total3GRegistrationTime);
					total3GRegistrationTime = 0;                                       
				} else{
					KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage: on3GDeregistration cursor close");
				}

			} catch(Exception e){
				KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage: on3GDeregistration cursor close Catch "+e.getMessage());
			} finally {
				KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage: on3GDeregistration cursor close Finally");
				cursor.close();
			}   
		} else if(connNetType == 3) {
			duration =  (currentTime-mobileLTERegistrationTime );
			where = new StringBuilder(
					"mobileUsageDate").append(" = ?");

			cursor = NgnApplication.mContext.getContentResolver().query(ProviderConstants.MobileDataUsageAnalyticsTracker.CONTENT_URI, null,where.toString(), new String[] {new StringBuilder().append(currentDate).toString()}, null);
			KinLog.i("SmartChat:AnalyticsUtil", "1 MobileDataUsage: on3GDeregistrationCalculateTime Called currentTime = "+" duration ="+duration+" todaysDate "+currentDate);
			try{
				cursor.moveToFirst();
				if(cursor != null && cursor.getCount()>0){
					totalLTERegistrationTime = cursor.getLong(cursor.getColumnIndex("registrationLTETimeTotal"));
					KinLog.d("SmartChat:AnalyticsUtil", "MobileDataUsage: totalLTERegistrationTime from db "+totalLTERegistrationTime);
					totalLTERegistrationTime += duration;
					KinLog.d("SmartChat:AnalyticsUtil", "2 MobileDataUsage: before Update totalLTERegistrationTime "+totalLTERegistrationTime);
					updateMobileDataUsageTracker("registrationLTETimeTotal",0,null,totalLTERegistrationTime);
					totalLTERegistrationTime = 0;                                       
				} else{
					KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage: onLTEDeregistration cursor close");
				}

			} catch(Exception e){
				KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage: onLTEDeregistration cursor close Catch "+e.getMessage());
			} finally {
				KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage: onLTEDeregistration cursor close Finally");
				cursor.close();
			}   
		} else if(connNetType == 4) {
			duration =  (currentTime-mobileHSPARegistrationTime );
			where = new StringBuilder(
					"mobileUsageDate").append(" = ?");

			cursor = NgnApplication.mContext.getContentResolver().query(ProviderConstants.MobileDataUsageAnalyticsTracker.CONTENT_URI, null,where.toString(), new String[] {new StringBuilder().append(currentDate).toString()}, null);
			KinLog.i("SmartChat:AnalyticsUtil", "1 MobileDataUsage: onHSPADeregistrationCalculateTime Called currentTime = "+" duration ="+duration+" todaysDate "+currentDate);
			try{
				cursor.moveToFirst();
				if(cursor != null && cursor.getCount()>0){
					totalHSPARegistrationTime = cursor.getLong(cursor.getColumnIndex("registrationHSPATimeTotal"));
					KinLog.d("SmartChat:AnalyticsUtil", "MobileDataUsage: totalHSPARegistrationTime from db "+totalHSPARegistrationTime);
					totalHSPARegistrationTime += duration;
					KinLog.d("SmartChat:AnalyticsUtil", "2 MobileDataUsage: before Update totalHSPARegistrationTime "+totalHSPARegistrationTime);
					updateMobileDataUsageTracker("registrationHSPATimeTotal",0,null,totalHSPARegistrationTime);
					totalHSPARegistrationTime = 0;                                       
				} else{
					KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage: onHSPADeregistration cursor close");
				}

			} catch(Exception e){
				KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage: onHSPADeregistration cursor close Catch "+e.getMessage());
			} finally {
				KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage: onHSPADeregistration cursor close Finally");
				cursor.close();
			}  
		} 

	}
	/**
	 * Records when a call connects, keyed by direction and by WiFi versus mobile. Values of
	 * connNetType outside 1 to 4 record nothing.
	 */
	private static void onCallConnected(EventType type,int connNetType)
	{
		if(connNetType == 1){
			// Compares the enum names, which gives the same result as comparing the constants. A
			// null type throws here.
			if(type.toString().equals(EventType.MO.toString())){
				wifiCallConnectedTimeMO = NgnMsrpUtil.getCurrentTimeMillis();
				KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage onWiFiCallConnectedTimeMO "+wifiCallConnectedTimeMO);
			} else{
				wifiCallConnectedTimeMT = NgnMsrpUtil.getCurrentTimeMillis();
				KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage onWiFiCallConnected "+wifiCallConnectedTimeMT);
			}		
		} else if(connNetType == 2
				  ||connNetType == 3
				  ||connNetType == 4){
			if(type.toString().equals(EventType.MO.toString())){
				mobileCallConnectedTimeMO = NgnMsrpUtil.getCurrentTimeMillis();
				KinLog.d("SmartChat:AnalyticsUtil", "MobileDataUsage onMobileCallConnectedTimeMO "+mobileCallConnectedTimeMO);
			} else{
				mobileCallConnectedTimeMT = NgnMsrpUtil.getCurrentTimeMillis();
				KinLog.d("SmartChat:AnalyticsUtil", "MobileDataUsage onMobileCallConnected "+mobileCallConnectedTimeMT);
			}	
		}
	}
    /**
     * Adds the call's length to today's minutes column for its direction and counts one more call.
     * Both changes apply only when today's row already exists.
     */
    private static void onCallDisconnected (EventType type,int connNetType)
    {
	   KinLog.i("SmartChat:AnalyticsUtil", "onCallDisconnected  Called " + connNetType);
	   long currentTime = NgnMsrpUtil.getCurrentTimeMillis();
	   long    duration = 0;
	   Cursor cursor;
	   StringBuilder where = null;
	   String currentDate = returnCurrentDate();
	   if(connNetType == 1){
		   where = new StringBuilder(
				   "wifiUsageDate").append(" = ?");

		   cursor = NgnApplication.mContext.getContentResolver().query(ProviderConstants.WiFiUsageAnalyticsTracker.CONTENT_URI, null,where.toString(), new String[] {new StringBuilder().append(currentDate).toString()}, null);

		   try{
			   cursor.moveToFirst();
			   if(cursor != null && cursor.getCount()>0){    
				   if(type.toString().equals(EventType.MO.toString())){
					   // The duration is the difference of two getCurrentTimeMillis readings, so
					   // it is in that clock's units, whatever the column name says.
					   duration = currentTime - wifiCallConnectedTimeMO;
					   KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage onWiFiCallDisconnected Called currentTime = "+" duration ="+duration+" todaysDate "+currentDate);
					   totalWiFiCallMintuesMO = cursor.getInt(cursor.getColumnIndex("wiFiCallMinsTotalMO"));
					   totalWiFiCallMintuesMO +=duration;
					   KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage WiFiCall before Update totalWiFiCallTime_MO "+totalWiFiCallMintuesMO);
					   // Minutes are written before the call count. If the count update throws,
					   // the catch below leaves the minutes written without the count.
					   updateWiFiUsageTracker("wiFiCallMinsTotalMO", 0,null ,totalWiFiCallMintuesMO);

					   totalWiFiCallsMO = cursor.getInt(cursor.getColumnIndex("wifi_calls_num_MO"));
					   // Adds one to the stored count. A stored 4 is written back as 5.
					   totalWiFiCallsMO = ++totalWiFiCallsMO;
					   updateWiFiUsageTracker("wifi_calls_num_MO", totalWiFiCallsMO,null ,0);
					   totalWiFiCallMintuesMO = 0;
				   }else{
					   duration = currentTime - wifiCallConnectedTimeMT;
					   KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage onWiFiCallDisconnected Called currentTime = "+" duration ="+duration+" todaysDate "+currentDate);
					   totalWiFiCallMintuesMT = cursor.getInt(cursor.getColumnIndex("wiFiCallMinsTotalMT"));
					   totalWiFiCallMintuesMT += duration;
					   KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage WiFiCall before Update totalWiFiCallTime "+totalWiFiCallMintuesMT);
					   updateWiFiUsageTracker("wiFiCallMinsTotalMT", 0,null ,totalWiFiCallMintuesMT);
					   totalWiFiCallsMT = cursor.getInt(cursor.getColumnIndex("wifi_calls_num_MT"));
					   totalWiFiCallsMT = ++totalWiFiCallsMT;
					   updateWiFiUsageTracker("wifi_calls_num_MT", totalWiFiCallsMT,null ,0);
					   
					   totalWiFiCallMintuesMT = 0;
				   }  
			   } else{
				   KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage onWiFiCallDisconnected cursor close");
			   }

		   } catch(Exception e){
			   KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage onWiFiCallDisconnected cursor close Catch "+e.getMessage());
		   } finally {
			   KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage onWiFiCallDisconnected cursor close Finally");
			   cursor.close();
		   } 
	   }else if(connNetType == 2
			   ||connNetType == 4
			   ||connNetType == 3){
		   where = new StringBuilder(
				   "mobileUsageDate").append(" = ?");

		   cursor = NgnApplication.mContext.getContentResolver().query(ProviderConstants.MobileDataUsageAnalyticsTracker.CONTENT_URI, null,where.toString(), new String[] {new StringBuilder().append(currentDate).toString()}, null);

		   try{
			   cursor.moveToFirst();
			   if(cursor != null && cursor.getCount()>0){
				   // Every direction other than MO is handled as MT.
				   if(type.toString().equals(EventType.MO.toString())){
					   
					   duration = currentTime - mobileCallConnectedTimeMO;
					   KinLog.i("SmartChat:AnalyticsUtil", "MobileUsage onMobileCallDisconnected Called currentTime = "+" duration ="+duration+" todaysDate "+currentDate);
					   totalMobileCallMinutesMO = cursor.getInt(cursor.getColumnIndex("mobileCallMinsTotalMO"));
					   totalMobileCallMinutesMO += duration;
					   KinLog.d("SmartChat:AnalyticsUtil", "MobileDataUsage MobileCall before Update totalMobileCallTime_MO "+totalMobileCallMinutesMO);
					   updateMobileDataUsageTracker("mobileCallMinsTotalMO", 0,null ,totalMobileCallMinutesMO);

					   totalMobileCallsMO = cursor.getInt(cursor.getColumnIndex("mobile_calls_num_MO"));
					   totalMobileCallsMO = ++totalMobileCallsMO;
					   updateMobileDataUsageTracker("mobile_calls_num_MO", totalMobileCallsMO,null ,0);
					   totalMobileCallMinutesMO = 0;
				   } else{
					   duration = currentTime - mobileCallConnectedTimeMT;
					   KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage onMobileCallDisconnected Called currentTime = "+" duration ="+duration+" todaysDate "+currentDate);
					   totalMobileCallMinutesMT = cursor.getInt(cursor.getColumnIndex("mobileCallMinsTotalMT"));
					   totalMobileCallMinutesMT += duration;
					   KinLog.d("SmartChat:AnalyticsUtil", "MobileUsage MobileCall before Update totalMobileCallTime "+totalMobileCallMinutesMT);
					   updateMobileDataUsageTracker("mobileCallMinsTotalMT", 0,null ,totalMobileCallMinutesMT);
					   totalMobileCallsMT = cursor.getInt(cursor.getColumnIndex("mobile_calls_num_MT"));
					   totalMobileCallsMT = ++totalMobileCallsMT;
					   updateMobileDataUsageTracker("mobile_calls_num_MT", totalMobileCallsMT,null ,0);
					   totalMobileCallMinutesMT = 0;
				   }  
			   } else{
				   KinLog.d("SmartChat:AnalyticsUtil", "MobileDataUsage onMobileCallDisconnected cursor close");
			   }

		   } catch(Exception e){
			   KinLog.d("SmartChat:AnalyticsUtil", "MobileDataUsage onMobileCallDisconnected cursor close Catch "+e.getMessage());
		   } finally {
			   KinLog.d("SmartChat:AnalyticsUtil", "MobileDataUsage onMobileCallDisconnected cursor close Finally");
			   cursor.close();
		   } 
       }
	}
	/**
	 * Public entry point: counts one SMS in today's row for the given direction. WiFi goes to the
	 * WiFi table, and types 2 to 4 go to the mobile table. Other values, or a missing row for
	 * today, change nothing.
	 */
	public static void onSMSEvent(EventType type,int connNetType){
		StringBuilder where = null;
		Cursor cursor;
		// Logged before the row is read. The fields are reset to 0 after each successful update,
		// so this does not show the stored counts.
		KinLog.i("SmartChat:AnalyticsUtil", "Usage onSMSEvent before Update totalWiFiSMS_MO = "+totalWiFiSMSMO+" SMS_MT = "+totalWiFiSMSMT);

		String currentDate = null;
		currentDate = returnCurrentDate();
		if(connNetType == 1) {
			KinLog.i("SmartChat:AnalyticsUtil", "Usage onSMSEvent "+connNetType);

			where = new StringBuilder("wifiUsageDate").append(" = ?");

			// The date is passed as a bound selection argument, not joined into the SQL text.
			cursor = NgnApplication.mContext.getContentResolver().query(ProviderConstants.WiFiUsageAnalyticsTracker.CONTENT_URI, null,where.toString(),  new String[] {new StringBuilder().append(currentDate).toString()}, null);

			try{
				cursor.moveToFirst();
				// Only the first matching row is read and updated, so any extra row for the same
				// date is left unchanged.
				if(cursor != null && cursor.getCount()>0){

					if(type.toString().equals(EventType.MO.toString())){
						totalWiFiSMSMO = cursor.getInt(cursor.getColumnIndex("wifi_sms_num_MO"));
						// Worked number: a stored wifi_sms_num_MO of 2 becomes 3.
						totalWiFiSMSMO = ++totalWiFiSMSMO;
						KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage before Update totalWiFiSMSMO "+totalWiFiSMSMO);
						updateWiFiUsageTracker("wifi_sms_num_MO",totalWiFiSMSMO,null,0);
						totalWiFiSMSMO = 0;
					} else{
						totalWiFiSMSMT = cursor.getInt(cursor.getColumnIndex("wifi_sms_num_MT"));
						totalWiFiSMSMT = ++totalWiFiSMSMT;
						KinLog.d("SmartChat:AnalyticsUtil", "WiFiUsage before Update totalWiFiSMSMT "+totalWiFiSMSMT);
						updateWiFiUsageTracker("wifi_sms_num_MT",totalWiFiSMSMT,null,0);
						totalWiFiSMSMT = 0;
					}

				} else{
					KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage onWiFISMSSent cursor close");
				}
			} 
			catch(Exception e){
				KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage onWiFiSMSSent cursor close Catch"+e.getMessage());

			} finally {
				KinLog.i("SmartChat:AnalyticsUtil", "WiFiUsage onWiFiSMSSent cursor close Finally");
				cursor.close();
			} 
		} else if(connNetType == 2 
				||connNetType == 3 
				||connNetType == 4) {
			KinLog.i("SmartChat:AnalyticsUtil", "Usage onSMSEvent "+connNetType);

			where = new StringBuilder( "mobileUsageDate").append(" = ?");

			cursor = NgnApplication.mContext.getContentResolver().query(ProviderConstants.MobileDataUsageAnalyticsTracker.CONTENT_URI, null, where.toString(),  new String[] {new StringBuilder().append(currentDate).toString()}, null);

			try{
				cursor.moveToFirst();                               
				// A failed read or update is only logged, so the SMS is not counted and the event
				// is not retried.
				if(cursor != null && cursor.getCount()>0){
					KinLog.i("SmartChat:AnalyticsUtil", "Usage onSMSEvent "+connNetType);
					if(type.toString().equals(EventType.MO.toString())){

						totalMobileSMSMO = cursor.getInt(cursor.getColumnIndex("mobile_sms_num_MO"));
						totalMobileSMSMO = ++totalMobileSMSMO;
						KinLog.d("SmartChat:AnalyticsUtil", "MobileDataUsage before Update totalMobileDataSMSMO "+totalMobileSMSMO);
						updateMobileDataUsageTracker("mobile_sms_num_MO",totalMobileSMSMO,null, 0);
						totalMobileSMSMO = 0;
					} else
					{
						totalMobileSMSMT = cursor.getInt(cursor.getColumnIndex("mobile_sms_num_MT"));
						totalMobileSMSMT = ++totalMobileSMSMT;
						KinLog.d("SmartChat:AnalyticsUtil", "MobileDataUsage before Update totalMobileSMSMT "+totalMobileSMSMT);
						updateMobileDataUsageTracker("mobile_sms_num_MT",totalMobileSMSMT,null,0);
						totalMobileSMSMT = 0;
					}
					KinLog.i("SmartChat:AnalyticsUtil", "Usage onSMSEvent "+connNetType);
				} else{
					KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage onMobileSMSSent cursor close");
				}
			} 
			catch(Exception e){
				KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage onMobileSMSSent cursor close Catch"+e.getMessage());

			} finally {
				KinLog.i("SmartChat:AnalyticsUtil", "MobileDataUsage onMobileSMSSent cursor close Finally");
				cursor.close();
			} 
		}
	}
}
