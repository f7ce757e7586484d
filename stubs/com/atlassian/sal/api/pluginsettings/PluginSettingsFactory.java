// Stand-in for the host's API (plug-in settings): one global store, kept in memory for the life of the host.
package com.atlassian.sal.api.pluginsettings;

public class PluginSettingsFactory {
	private final PluginSettings global = new PluginSettings();

	public PluginSettings createGlobalSettings() {
		return global;
	}
}
