package com.ralderia.doc.task;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps at most maxSize entries and drops the least recently used one beyond that.
 */
class LruCache<K, V>
{
	private final LinkedHashMap<K, V> map;

	protected LruCache(final int maxSize)
	{
		map = new LinkedHashMap<K, V>(maxSize, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
			{
				return size() > maxSize;
			}
		};
	}

	V get(K key)
	{
		return map.get(key);
	}

	V put(K key, V value)
	{
		return map.put(key, value);
	}

	V remove(K key)
	{
		return map.remove(key);
	}

	int size()
	{
		return map.size();
	}

	/**
	 * A copy, so entries can be removed while going through it.
	 */
	ArrayList<V> values()
	{
		return new ArrayList<V>(map.values());
	}

	void clear()
	{
		map.clear();
	}
}
