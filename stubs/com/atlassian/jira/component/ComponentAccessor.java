// Stand-in for the host's API (Jira's component accessor): only the members this plug-in calls.
package com.atlassian.jira.component;

import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

public class ComponentAccessor {
	private static final JiraHome jiraHome = new JiraHome();
	private static final PluginSettingsFactory pluginSettingsFactory = new PluginSettingsFactory();

	public static <T> T getComponentOfType(Class<T> type) {
		return type.cast(type == JiraHome.class ? jiraHome : type == PluginSettingsFactory.class ? pluginSettingsFactory : null);
	}

	public static <T> T getOSGiComponentInstanceOfType(Class<T> type) {
		return getComponentOfType(type);
	}
}
