package com.selnevan.ello.analytics.impl;

import android.content.Context;

/**
 * This is an abstraction that is similar to the Facade pattern. It is intended to allow
 * multiple event logging frameworks to be supported transparently by clients.
 */
public abstract class AnalyticsProvider
{
	/** The key that identifies your application to the analytics framework. */
	protected String key = null;

	/**
	 * Null until a subclass sets it or fetches it.
	 */
	protected String clientId = null;

	/**
	 * The key is only stored here; each provider uses it when its session starts, as the Flurry
	 * API key or the Google tracker id.
	 */
	public AnalyticsProvider(String key)
	{
		this.key = key;
	}

	public String getKey()
	{
		return key;
	}

	/**
	 * Implementations may refuse this: the Google provider always throws
	 * UnsupportedOperationException.
	 */
	public abstract void setClientId(String analyticsClientId);

	/**
	 * Subclasses may override this to fetch the id lazily and cache it in clientId.
	 */
	public String getClientId()
	{
		return clientId;
	}

	/**
	 * Logs a view of the named page.
	 *
	 * @param pageName the name of the page that was viewed
	 */
	public abstract void logPageView(String pageName);

	/**
	 * Adds an arbitrary event to be seen in the analytics console. The {@link String} components
	 * form a logical hierarchy like this:
	 *
	 * Category:Action:Label
	 *
	 * Every level is optional but if lower levels are populated levels higher in the hierarchy must be
	 * populated.
	 *
	 * @param components
	 *            This can take between zero and 3 string components.
	 */
	public abstract void logEvent(String... components);

	/**
	 *  This is similar to {@link #logEvent(String...)} but it allows
	 * you  to log a numeric value associated with the event. The value must be a <code>
	 * long</code>.
	 *
	 * @see #logEvent(String...)
	 * @param value the quantity to log
	 * @param components the components of the hierarchical string that is displayed in the analytics console.
	 */
	public abstract void logEvent(Long value, String... components);

	/** @return <code>true</code> if the component ids are hierarchical, <code>false</code> otherwise. */
	public abstract boolean isHierarchical();

	/**
	 * This should be called before any analytics calls are made. It should
	 * exactly match with a corresponding call to {@link #stopSession(Context)}
	 * @param context
	 * @param resumeSession
	 */
	public abstract void startSession(Context context, boolean resumeSession);

	/**
	 * This should be called in a mirror image way to a call to {@link #startSession(Context, boolean)}.
	 *
	 * @param context
	 */
	public abstract void stopSession(Context context);
}
