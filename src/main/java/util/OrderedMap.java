package util;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * A map that keeps its keys in insertion order (String keys).
 */
public class OrderedMap
{
	private final LinkedHashMap<String, Object> map = new LinkedHashMap<>();

	public synchronized void put(String key, Object value)
	{
		// Putting an existing key replaces its value but keeps the key at its first position.
		map.put(key, value);
	}

	public synchronized Object getValue(String key)
	{
		return map.get(key);
	}

	public synchronized Object remove(String key)
	{
		return map.remove(key);
	}

	/** The keys, in insertion order (a copy). */
	public synchronized ArrayList<String> getKeys()
	{
		// Returns a copy, so callers can iterate over it while other threads change the map.
		return new ArrayList<>(map.keySet());
	}

	public synchronized int getCount()
	{
		return map.size();
	}

	public synchronized void clear()
	{
		map.clear();
	}
}
