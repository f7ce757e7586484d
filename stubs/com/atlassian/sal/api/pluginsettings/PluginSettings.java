// Stand-in for the host's API (plug-in settings): values by key, in memory.
package com.atlassian.sal.api.pluginsettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginSettings {
	private final Map<String, Object> values = new ConcurrentHashMap<String, Object>();

	public Object get(String key) {
		return values.get(key);
	}

	public Object put(String key, Object value) {
		return values.put(key, value);
	}
}
