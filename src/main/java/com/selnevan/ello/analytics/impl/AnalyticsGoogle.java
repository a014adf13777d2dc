/*
 * Sends events and page views to Google Analytics through a Tracker. The constructor gets the
 * GoogleAnalytics instance from the application context and sets the dispatch period to 0. After
 * that, every event and page view calls dispatch() right after sending. The tracker field is
 * assigned only in startSession, so logEvent, logPageView and stopSession need startSession to
 * have run first. A client id can't be set on this provider; getClientId reads one from the
 * analytics instance by reflection and caches it in clientId.
 */
package com.selnevan.ello.analytics.impl;

import android.content.Context;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.ngn.NgnApplication;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AnalyticsGoogle extends AnalyticsProvider
{
	public class GoogleDimensions
	{
		public static final String ACTION = "action";
		public static final String CATEGORY = "category";
		public static final String LABEL = "label";
		public static final String VALUE = "value";
	}

	private static final String TAG = "SmartChat:AnalyticsGoogle";

	private Tracker tracker;
	private GoogleAnalytics analytics;

	public AnalyticsGoogle(String trackerId)
	{
		super(trackerId);

		analytics = GoogleAnalytics.getInstance(NgnApplication.getContext());
		GAServiceManager.getInstance().setDispatchPeriod(0);
		analytics.setDebug(true);
	}

	@Override
	public boolean isHierarchical()
	{
		// Events map one to one onto the category, action and label of Google Analytics.
		return true;
	}

	@Override
	public void logEvent(String... strings)
	{
		// A value of 0 is sent when the caller gives none.
		logEvent(0L, strings);
	}

	@Override
	public void logEvent(Long value, String... strings)
	{
		// Components that are missing stay null. For example, logEvent("cat") sends category "cat"
		// with a null action and label, and any strings after the third are ignored without a
		// warning.
		String[] params = new String[4];
		if ((strings.length) > 0)
		{
			params[0] = strings[0];
		}
		if ((strings.length) > 1)
		{
			params[1] = strings[1];
		}
		if ((strings.length) > 2)
		{
			params[2] = strings[2];
		}
		logEvent(params[0], params[1], params[2], value);
	}

	private void logEvent(String category, String action, String label, Long value)
	{
		// Throws if tracker is still null because startSession has not been called.
		tracker.sendEvent(category, action, label, value);
		GAServiceManager.getInstance().dispatch();
	}

	@Override
	public void startSession(Context context, boolean include)
	{
		tracker = analytics.getTracker(key);
	}

	@Override
	public void stopSession(Context context)
	{
		tracker.close();
	}

	@Override
	public void logPageView(String pageName)
	{
		tracker.sendView(pageName);

		GAServiceManager.getInstance().dispatch();
	}

	@Override
	public void setClientId(String clientId)
	{
		KinLog.e(TAG, "We don't setClientId() for Google Analytics.");
		// It logs and then throws, so callers must not route client ids to this provider.
		throw new UnsupportedOperationException(
				"We don't setClientId() for Google Analytics.");
	}

	@Override
	public String getClientId()
	{
		try
		{
			// Looks up a method with no parameters declared on the runtime class of the analytics
			// instance, then makes it accessible so it can be invoked even if it is not public.
			Method m = analytics.getClass().getDeclaredMethod(
					"getClientIdForAds", new Class<?>[]
					{});
			m.setAccessible(true);
			clientId = (String) m.invoke(analytics, new Object[]
			{});
		}
		catch (NoSuchMethodException e)
		{
			KinLog.e(TAG, e.getMessage());
		}
		catch (IllegalArgumentException e)
		{
			KinLog.e(TAG, e.getMessage());
		}
		catch (IllegalAccessException e)
		{
			KinLog.e(TAG, e.getMessage());
		}
		catch (InvocationTargetException e)
		{
			KinLog.e(TAG, e.getMessage());
		}
		// super.getClientId returns the clientId field. After a successful call this is the
		// reflected value; after any caught failure it is the value stored before, which is null
		// if there was none.
		return super.getClientId();
	}
}
