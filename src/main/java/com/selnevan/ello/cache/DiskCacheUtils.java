/*
 * Keeps Serializable objects as files under the app's cache directory, with one metadata row per
 * object (id, file name, tags, expiry) stored through ProviderUtil. Each file is named by the
 * uppercase hex SHA-1 of its id, so an id maps to the same file on every write. Loading the class
 * starts a background thread that runs purgeExpired at once and then every two minutes. That run
 * deletes the rows whose expiry has passed, along with their files. retrieveFromCache reads a file
 * back and records the time of use; addToCache inserts or refreshes the row before it writes the
 * file.
 */
package com.selnevan.ello.cache;

import android.content.Context;

import com.selnevan.ello.Constants;
import com.selnevan.ello.activation.dto.KinLog;
import com.selnevan.ello.cache.dto.CacheEntry;
import com.selnevan.ello.ngn.NgnApplication;
import com.selnevan.ello.provider.ProviderUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class DiskCacheUtils
{
	private static final String TAG = "SmartChat:DiskCacheUtils";
	private static final String SHA_256 = "SHA-256";
	private static final String SHA_1 = "SHA-1";
	private static final String FORMAT_02X = "%02X";
	private static final String UTF_8 = "UTF-8";
	/**
	 * 600000 ms is ten minutes.
	 */
	static final int DEFAULT_EXPIRATION = 600000;
	/**
	 * 120000 ms, so the purge runs every two minutes.
	 */
	static final int RETRY_FREQUENCY = 120000;
	private static final long MAX_BYTES = 2000000L;
	private static final String CACHE_SUB_DIR = "";

	/** On bulk operations, how to interpret tags or ids list */
	public static enum ListMatchStyle
	{
		ALL,
		ANY,
		EXACT,
		ALWAYS
	}

	static
	{
		DiskCacheUtils.init();
	}

	public static void init()
	{
		// Each call creates its own single-thread scheduler, so every call adds one more periodic
		// purge.
		ScheduledExecutorService scheduler = Executors
				.newSingleThreadScheduledExecutor();
		scheduler.scheduleAtFixedRate(new PurgeTask(), 0, RETRY_FREQUENCY,
				TimeUnit.MILLISECONDS);
	}

	private static class PurgeTask implements Runnable
	{
		@Override
		public void run()
		{
			purgeExpired();
		}
	}

	public static Serializable retrieveFromCache(String id)
	{
		long start = System.currentTimeMillis();
		Context context = NgnApplication.getContext();
		Serializable theObject = null;

		// A hit or miss is decided by the metadata row alone. If the row exists but the file is
		// missing or unreadable, the exception is logged, null is returned and the row stays.
		CacheEntry cacheEntry = ProviderUtil.getCacheEntryById(context, id);
		if (cacheEntry != null)
		{
			File dir = getStorageDirectory(context, CACHE_SUB_DIR);
			String wholePath = dir.getPath() + File.separator
					+ cacheEntry.fileName;

			ObjectInputStream objectIn = null;
			FileInputStream fileIn = null;
			try
			{
				fileIn = new FileInputStream(wholePath);
				objectIn = new ObjectInputStream(fileIn);
				theObject = (Serializable) objectIn.readObject();
				// The last-use time is updated only after the object has been read successfully.
				cacheEntry.leastRecentlyUsed = System.currentTimeMillis();
				ProviderUtil.updateCacheEntry(context, cacheEntry);
			}
			catch (Exception ex)
			{
				KinLog.e(TAG, "Disk cache read fail.", ex);
			}
			finally
			{
				// Closing the ObjectInputStream also closes the FileInputStream under it, so the
				// file stream is closed directly only when the object stream was never created.
				if (objectIn != null)
				{
					try
					{
						objectIn.close();
					}
					catch (IOException e)
					{
						KinLog.e(TAG, "", e);
					}
				}
				else if (fileIn != null)
				{
					try
					{
						fileIn.close();
					}
					catch (IOException e)
					{
						KinLog.e(TAG, "", e);
					}
				}
			}

			long end = System.currentTimeMillis();

			String createTimeStr = Constants.yyyyMMMddHHmmssSSSZ
					.format(new Date(cacheEntry.created));
			KinLog.d(TAG, "=>retrieveFromCache() HIT.\n" + "  ID: "
					+ cacheEntry.id + "\n" + "  Time in seconds: "
					+ ((end - start) / 1000.0) + "\n" + "  Create Time: "
					+ createTimeStr + "\n" + "  Tags:"
					+ cacheEntry.tags + "  File:"
					+ cacheEntry.fileName);
		}
		else
		{
			KinLog.d(TAG,
					"=>retrieveFromCache() MISS.\n" + "  ID: " + id);
		}
		return theObject;
	}

	public static void addToCache(String id, Serializable objectToCache,
			List<String> tagList, long msInFuture)
	{
		// The tags are stored joined by commas; for example ["a","b"] becomes "a,b".
		addToCache(id, objectToCache, StringUtils.join(tagList, ','),
				msInFuture);
	}

	/**
	 *
	 * @param id a unique id among all ids
	 * @param objectToCache
	 * @param tags as comma delimited string
	 */
	public static boolean addToCache(String id, Serializable objectToCache,
			String tags, long msInFuture)
	{
		boolean didAdd = true;

		long start = System.currentTimeMillis();
		Context context = NgnApplication.getContext();
		String fileName = idToFileName(id);

		CacheEntry cacheEntry = ProviderUtil.getCacheEntryById(
				context, id);
		if (cacheEntry == null)
		{
			// For example, msInFuture 600000 with start T gives an expiry of T + 600000.
			long expiration = start + msInFuture;
			cacheEntry = new CacheEntry(id, fileName, tags, expiration);
			ProviderUtil.insertCacheEntry(context, cacheEntry);
		}
		else
		{
			KinLog.d(TAG, "addToCache() already cached");
			// For an existing row only the expiry moves; the tags passed in are not stored.
			cacheEntry.expireDateTime = start + msInFuture;
			ProviderUtil.updateCacheEntry(context, cacheEntry);
		}

		String wholePath = getStorageDirectory(context, CACHE_SUB_DIR).getPath()
				+ File.separator + fileName;

		FileOutputStream fileOut = null;
		try
		{
			// The row is already written at this point, so a serialization failure returns false
			// but leaves the row in place.
			fileOut = new FileOutputStream(wholePath);
			ObjectOutputStream oos = new ObjectOutputStream(fileOut);
			oos.writeObject(objectToCache);
			// flush pushes the buffered object bytes into the file before fileOut is closed in
			// finally.
			oos.flush();
		}
		catch (Exception ex)
		{
			KinLog.e(TAG, "=>addToCache()\n"
					+ "  Problem serializing.", ex);
			didAdd = false;
		}
		finally
		{
			if (fileOut != null)
			{
				try
				{
					fileOut.close();
				}
				catch (IOException e)
				{
					KinLog.e(TAG, "=>addToCache()\n"
							+ "  Problem closing stream.", e);
				}
			}
		}

		long end = System.currentTimeMillis();

		KinLog.d(TAG, "=>addToCache()\n" + "  ID: "
				+ cacheEntry.id + "\n" + "  Time in seconds: "
				+ ((end - start) / 1000.0) + "\n" + "  Tags:"
				+ cacheEntry.tags + "  File:"
				+ cacheEntry.fileName);

		return didAdd;
	}

	public static void setExpiration(String id, String tags,
			ListMatchStyle listMatchStyle, long msInFuture)
	{
		// Splits on commas, so "a,b" gives ["a","b"]. A null tags string throws here, and the
		// returned count is discarded.
		setExpiration(id, Arrays.asList(tags.split(",")), listMatchStyle,
				msInFuture);
	}

	/**
	 * Sets the expiry of each entry that isMatch accepts to now + msInFuture and returns how many
	 * entries were changed.
	 */
	public static int setExpiration(String id, List<String> tagList,
			ListMatchStyle listMatchStyle, long msInFuture)
	{
		Context context = NgnApplication.getContext();
		Map<String, CacheEntry> map = ProviderUtil
				.getAllCacheEntryMap(context);
		long now = System.currentTimeMillis();

		int expireCount = 0;
		for (String key : map.keySet())
		{
			CacheEntry cacheEntry = map.get(key);
			if (isMatch(cacheEntry, id, tagList, listMatchStyle))
			{
				cacheEntry.expireDateTime = msInFuture + now;
				ProviderUtil.updateCacheEntry(context, cacheEntry);
				expireCount++;
			}
		}
		return expireCount;
	}

	private static boolean isMatch(CacheEntry cacheEntry, String id,
			List<String> tagList, ListMatchStyle listMatchStyle)
	{
		Set<String> tagSet = new HashSet<String>();
		tagSet.addAll(tagList);

		for (String string : tagList)
		{

		}

		return false;
	}

	private static void purgeExpired()
	{
		Context context = NgnApplication.getContext();
		Map<String, CacheEntry> map = ProviderUtil
				.getAllCacheEntryMap(context);
		long now = System.currentTimeMillis();
		File dir = getStorageDirectory(context, CACHE_SUB_DIR);

		for (String key : map.keySet())
		{
			CacheEntry cacheEntry = map.get(key);
			// An entry counts as expired when its time is less than or equal to now, so a
			// msInFuture of 0 makes it eligible on the next run.
			if (cacheEntry.expireDateTime <= now)
			{
				// The row is deleted before the file, and the result of file.delete is not
				// checked.
				ProviderUtil.deleteCacheEntry(context,
						cacheEntry.id);

				String wholePath = dir.getPath() + File.separator
						+ cacheEntry.fileName;
				File file = new File(wholePath);
				file.delete();
			}
		}
	}

	private static void syncDbWithCache()
	{
		Context context = NgnApplication.getContext();
		File[] files = getStorageDirectory(context, CACHE_SUB_DIR)
				.listFiles();
		Map<String, CacheEntry> dbList = ProviderUtil
				.getAllCacheEntryMap(context);

		for (File file : files)
		{
			if (dbList.get(file.getName()) != null)
			{
				dbList.remove(file.getName());
			}
		}

		for (String string : dbList.keySet())
		{

		}
	}

	private static File getStorageDirectory(Context context,
			String directory)
	{
		// Joins the app cache directory and the sub-directory name; the directory is not created
		// here.
		String dirPath = context.getCacheDir().getPath();
		File dir = new File(dirPath + File.separator
				+ directory);
		return dir;
	}

	/**
	 * @return name of file given ID
	 */
	private static String idToFileName(String id)
	{
		// Hashing gives any id a name made of 40 hex characters, whatever characters the id itself
		// contains.
		return sha1Hash(id);
	}

	/** @return a hash of the supplied string, or <code>null</code> */
	private static String sha1Hash(String toHash)
	{
		// Stays null if SHA-1 or UTF-8 is unavailable, and idToFileName then yields null as well.
		String hash = null;
		try
		{
			MessageDigest digest = MessageDigest.getInstance(SHA_1);
			byte[] bytes = toHash.getBytes(UTF_8);
			digest.update(bytes, 0, bytes.length);
			bytes = digest.digest();

			StringBuilder sb = new StringBuilder();
			for (byte b : bytes)
			{
				// Formatting a Byte with %02X treats it as unsigned, so -1 becomes "FF" and 10
				// becomes "0A", always two characters.
				sb.append(String.format(FORMAT_02X, b));
			}
			hash = sb.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			KinLog.e(TAG, "", e);
		}
		catch (UnsupportedEncodingException e)
		{
			KinLog.e(TAG, "", e);
		}
		return hash;
	}
}
