/*
 * Forwards analytics calls to the Flurry agent. An event is sent as a Flurry event named by the
 * first string, with the second and third strings stored under "action" and "label" and the number
 * under "value". A page view becomes a "pageview" event that carries the page name. startSession
 * sets the Flurry user id from clientId before it starts the session with the key, so a client id
 * set beforehand is attached to the session.
 */
package com.selnevan.ello.analytics.impl;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.selnevan.ello.activation.dto.KinLog;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsFlurry extends AnalyticsProvider
{
	private static final String TAG = "SmartChat:EventLoggerFlurry";

	public AnalyticsFlurry(String flurryApiKey)
	{
		super(flurryApiKey);

		KinLog.i(TAG, "Flurry agent version: " + FlurryAgent
				.getAgentVersion());
	}

	@Override
	public boolean isHierarchical()
	{
		// Components go into a flat parameter map rather than a Category:Action:Label path.
		return false;
	}

	@Override
	public void logEvent(Long value, String... strings)
	{
		String eventId = null;
		Map<String, String> parameters = new HashMap<String, String>();
		if ((strings.length) > 0)
		{
			eventId = strings[0];
		}
		if ((strings.length) > 1)
		{
			parameters.put("action", strings[1]);
		}
		if ((strings.length) > 2)
		{
			parameters.put("label", strings[2]);
		}
		// Strings after the third are dropped, with only a warning logged.
		if ((strings.length) > 3)
		{
			KinLog.w(TAG, "Through away strings");
		}
		// With no strings there is no event name, so nothing is sent. value is read only in the
		// else branch, so a null value throws at toString only when an event is actually sent.
		if (eventId == null)
		{
			KinLog.w(TAG, "eventId is null");
		}
		else
		{
			parameters.put("value", value.toString());
			FlurryAgent.logEvent(eventId, parameters);
		}
	}

	@Override
	public void logEvent(String... strings)
	{
		// An event logged without a value still gets "value" = "0".
		logEvent(0L, strings);
	}

	@Override
	public void startSession(Context context, boolean include)
	{
		FlurryAgent.setUserId(clientId);
		FlurryAgent.onStartSession(context, key);
	}

	@Override
	public void stopSession(Context context)
	{
		FlurryAgent.onEndSession(context);
	}

	@Override
	public void logPageView(String pageName)
	{
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("pagename", pageName);

		FlurryAgent.logEvent("pageview", parameters);
	}

	@Override
	public void setClientId(String clientId)
	{
		// The user id is applied to Flurry at once, and it is also kept for the next startSession.
		FlurryAgent.setUserId(clientId);
		this.clientId = clientId;
	}
}
