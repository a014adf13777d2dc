/*
 * Plain data record for one cache item: an id, a file name, a comma-separated tag string and an
 * expiry time in epoch milliseconds, plus creation and last-use times that neither constructor
 * sets, so they stay zero unless assigned.
 */
package com.selnevan.ello.cache.dto;

import com.selnevan.ello.Constants;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class CacheEntry {
    public String id;
    public String fileName;
    public String tags;
    public long expireDateTime;
    public long created;
    public long leastRecentlyUsed;

    public CacheEntry() {
    }

    public CacheEntry(String id, String fileName, String tags, long expireDateTime) {
        this.id = id;
        this.fileName = fileName;
        this.tags = tags;
        this.expireDateTime = expireDateTime;
    }

    /**
     * Splits the raw tag string on commas without trimming, so "a, b" gives "a" and " b"; a null
     * tags field throws NullPointerException, and the list is fixed-size, so adding or removing
     * fails.
     */
    public List<String> getTagsList() {
        String delims = ",";
        return (Arrays.asList(tags.split(delims)));
    }


    @Override
    public String toString() {
        return "id:" + id + " fileName:" + fileName + " expireDateTime:" + Constants.yyyyMMMddHHmmssSSSZ.format(new Date(expireDateTime)) + " tags:" + tags;
    }
}
