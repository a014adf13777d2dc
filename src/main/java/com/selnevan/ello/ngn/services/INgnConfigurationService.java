/*
 * Typed key-value settings contract. Each getter takes a default. Each put comes in a form with
 * and without a commit flag, and commit is also declared on its own. String values have secure and
 * secure-backup variants as well.
 */
package com.selnevan.ello.ngn.services;

public interface INgnConfigurationService extends INgnBaseService {

	public abstract boolean getBoolean(String key, boolean defaultValue);
	public abstract int 	getInt(String key, int defaultValue);
	public abstract float	getFloat(String key, float defaultValue);
	public abstract String	getString(String key, String defaultValue);

	public abstract long	getLong(String key, long defaultValue);

	public abstract boolean putBoolean(String key, boolean defaultValue, boolean commit);
	public abstract boolean putBoolean(String key, boolean defaultValue);
	public abstract boolean	putFloat(String key, float defaultValue, boolean commit);
	public abstract boolean	putFloat(String key, float defaultValue);
	public abstract boolean	putInt(String key, int defaultValue, boolean commit);
	public abstract boolean	putInt(String key, int defaultValue);
	public abstract boolean	putString(String key, String defaultValue, boolean commit);
	public abstract boolean	putString(String key, String defaultValue);

	public abstract boolean	putLong(String key, long defaultValue, boolean commit);
	public abstract boolean	putLong(String key, long defaultValue);
	
	/**
	 * Returns a boolean like the put methods; the two-argument puts pass no commit flag of their
	 * own.
	 */
	public abstract boolean commit();
	
	public abstract String	getStringSecure(final String key, final String defaultValue);
	/**
	 * Only putStringSecure takes a third key_passwd argument; putStringSecureBackup takes just key
	 * and value, and both secure setters return void, unlike the boolean plain puts.
	 */
	public abstract void	putStringSecure(String key, String value, String key_passwd);
	public abstract void	putStringSecureBackup(final String key, final String value);
	public abstract String	getStringSecureBackup(final String key, final String defaultValue);
}
