/*
 * Forwards analytics calls to a list of providers and schedules a daily broadcast alarm for
 * posting analytics summaries. Providers are added directly or built by reflection from an
 * AnalyticsType and a tracking id. Every log and session call then goes to each provider in the
 * order it was added. The static init registers a lifecycle tracker and arms the alarm, and the
 * static helpers compute midnight boundaries for today and yesterday.
 */
package com.selnevan.ello.analytics;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.analytics.impl.AnalyticLifecycleTracker;
import com.selnevan.ello.analytics.impl.AnalyticsDispatchTask;
import com.selnevan.ello.analytics.impl.AnalyticsProvider;
import com.selnevan.ello.ngn.NgnApplication;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public class AnalyticsService {
    private static String TAG = "SmartChat:" + AnalyticsService.class.getSimpleName();

    private static final int ANALYTICS_POST_HOUR = 0;
    private static final int ANALYTICS_POST_MINUTE = 30;

    /**
     * Kept in insertion order with duplicates allowed, so a provider added twice receives every
     * call twice.
     */
    List<AnalyticsProvider> analyticsProviderList = new ArrayList<AnalyticsProvider>();

    /**
     * Appends without any check and always returns true.
     */
    public boolean addAnalyticsProvider(AnalyticsProvider analyticsProvider) {
        analyticsProviderList.add(analyticsProvider);
        return true;
    }

    /**
     * Calls the type's public single-String constructor with trackingId, e.g. GOOGLE builds new
     * AnalyticsGoogle(trackingId). On any caught reflection failure the error is logged, false is
     * returned and the list is left unchanged.
     */
    public boolean addAnalyticsProvider(AnalyticsType type, String trackingId) {
        boolean retVal = true;

        AnalyticsProvider analyticsProvider = null;

        try
        {
            Constructor<?> ctor = type.getEventLoggerClass().getConstructor(String.class);
            analyticsProvider = (AnalyticsProvider) ctor.newInstance(trackingId);
        }
        catch(InstantiationException ie)
        {
            retVal = false;

            KinLog.e(TAG, "Can't create logger!", ie);
        }
        catch(IllegalAccessException iae)
        {
            retVal = false;

            KinLog.e(TAG, "Can't create logger!", iae);
        }
        catch(NoSuchMethodException nsme)
        {
            retVal = false;

            KinLog.e(TAG, "Can't create logger!", nsme);
        }
        catch(IllegalArgumentException iarge)
        {
            retVal = false;

            KinLog.e(TAG, "Can't create logger!", iarge);
        }
        catch(InvocationTargetException ite)
        {
            retVal = false;

            KinLog.e(TAG, "Can't create logger!", ite);
        }

        if(analyticsProvider != null)
        {
            analyticsProviderList.add(analyticsProvider);
        }

        return retVal;
    }

    public void logEvent(String... payloads) {
        for (AnalyticsProvider analyticsProvider : analyticsProviderList) {
            analyticsProvider.logEvent(payloads);
        }
    }

    public void logEvent(Long value, String... payloads) {
        for (AnalyticsProvider analyticsProvider : analyticsProviderList) {
            analyticsProvider.logEvent(value, payloads);
        }
    }

    public void logPageView(String path) {
        for (AnalyticsProvider analyticsProvider : analyticsProviderList) {
            analyticsProvider.logPageView(path);
        }
    }

    public void startSession(Context context, boolean fReport) {
        for (AnalyticsProvider analyticsProvider : analyticsProviderList) {
            analyticsProvider.startSession(context, fReport);
        }
    }

    public void stopSession(Context context) {
        for (AnalyticsProvider analyticsProvider : analyticsProviderList) {
            analyticsProvider.stopSession(context);
        }
    }
    /**
     * Call once per process: each call registers one more tracker. The alarm is replaced rather
     * than doubled because it reuses the same PendingIntent.
     */
    public static void init(Application application) {

        application.registerActivityLifecycleCallbacks(new AnalyticLifecycleTracker());

        setAnalyticsAlarm();
    }


    private static void setAnalyticsAlarm() {
        KinLog.d(TAG, "setAnalyticsAlarm AlarmEvent");
        Context context = NgnApplication.getContext();

        // Builds the trigger time on today's date. If that time has already passed, AlarmManager
        // fires the repeating alarm at once and then daily. E.g. a random value of 17 gives 00:47.
        Calendar cal = get1200AMToday();

        cal.set(Calendar.HOUR_OF_DAY, ANALYTICS_POST_HOUR);
        cal.set(Calendar.MINUTE, ANALYTICS_POST_MINUTE);
        cal.set(Calendar.SECOND, 0);

        // Spread the daily post over an hour
        int randomMinutes = new Random().nextInt(60);

        if (randomMinutes < 0) {
            randomMinutes *= -1;
        }

        cal.add(Calendar.MINUTE, randomMinutes);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Drops any alarm armed earlier with this PendingIntent before the new one is set.
        alarmManager.cancel(analyticsAlarm);

        alarmManager.setRepeating(android.app.AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), android.app.AlarmManager.INTERVAL_DAY, analyticsAlarm);
    }


    /**
     * Declared before analyticsAlarm so it is non-null when the PendingIntent is built. Both are
     * created on first use of the class, which needs NgnApplication's context to exist by then.
     */
    static Intent analyticsIntent = new Intent("com.selnevan.ello.ACTION_ANALYTICS_SUMMARY_SUBMIT");
    private static final PendingIntent analyticsAlarm = PendingIntent.getBroadcast(NgnApplication.getContext(), 0, analyticsIntent, 0);


    public static void dispatchAnalyticsTask() {
        KinLog.i(TAG, "Enter dispatchAnalyticsTask");
        AnalyticsDispatchTask resendAllTask = new AnalyticsDispatchTask();
        resendAllTask.execute();

    }

    /**
     * HOUR is the 12-hour field, so HOUR 0 plus AM_PM AM gives 00:00:00.000 local time, e.g. 15:42
     * becomes 00:00 on the same date.
     */
    public static Calendar get1200AMToday(){
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.AM_PM, Calendar.AM);
        return cal;
    }

    public static Calendar get1200AMYesterday(){
        Calendar cal = get1200AMToday();
        // Adding to DATE rolls over month and year, e.g. 1 March becomes the last day of February.
        cal.add(Calendar.DATE, -1);
        return cal;
    }

    /**
     * Returns 23:59:59.999 yesterday, which with get1200AMYesterday bounds yesterday inclusively.
     */
    public static Calendar get2359Yesterday(){
        Calendar cal = get1200AMYesterday();
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal;
    }
}
