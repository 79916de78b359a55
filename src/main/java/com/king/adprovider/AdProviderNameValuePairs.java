/*
 * Stores string-keyed values in a hash map that callers fill with add, read by key, or list by
 * position through getNumEntries and getKeyAtIndex. Positions follow the map's iteration order,
 * not insertion order.
 */
package com.king.adprovider;

import androidx.annotation.Keep;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@Keep
public class AdProviderNameValuePairs {

    private Map<String, Object> mParameters = new HashMap<>();

    public void add(String key, Object value)
    {
        mParameters.put(key, value);
    }
    public void clear()
    {
        mParameters.clear();
    }
    public Boolean isEmpty()
    {
        return mParameters.isEmpty();
    }

    public int getNumEntries()
    {
        return mParameters.size();
    }

    public Object getValue(String key)
    {
        return mParameters.get(key);
    }

    /**
     * Counts index down to zero while walking the entry set, so a negative index or one at or past
     * the size returns null.
     */
    public String getKeyAtIndex(int index)
    {
        Set<Map.Entry<String, Object>> entries = mParameters.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            if (index == 0) return entry.getKey();
            index--;
        }
        return null;
    }

    public Object getValue(String key, Object nullValue)
    {
        Object value = mParameters.get(key);
        if (value != null)
            return value;
        return nullValue;
    }
}
