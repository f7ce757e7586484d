/*
 * Stores and reads plugin settings in the global SAL plugin settings, each under the fixed storage
 * key plus a dot and a field name. getValue and setValue are the only routes to storage. The
 * logDir and regEx accessors wrap them and substitute fallbacks when the stored value is null or
 * empty. The settings factory is looked up once when the class loads and is shared by all calls.
 */
package de.landevex.com.apps.jira.logViewer.config;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DAO {
	private static final String PLUGIN_STORAGE_KEY = "de.landevex.apps.jira.LogViewer";
	static private PluginSettingsFactory pluginSettingsFactory = ComponentAccessor.getOSGiComponentInstanceOfType(PluginSettingsFactory.class);
	private static final Logger log = LoggerFactory.getLogger(DAO.class);
		
	public static String getValue(String field){
		PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
		Object value = pluginSettings.get(PLUGIN_STORAGE_KEY + "." + field);
		// A missing key is seeded with an empty string, so later reads find it. The literal text
		// "null" comes back as a Java null.
		if (value  == null){
			value = "";
			pluginSettings.put(PLUGIN_STORAGE_KEY + "." + field, "");
		}
		if ("null".equals(value)) return null;
		String res = String.valueOf(value);
		
		return res;
	};
	
	public static void setValue(String field, String value){
		PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
		// The word "clear" is stored as an empty string, which the getters treat as unset.
		if ("clear".equals(value))
			value = "";
		pluginSettings.put(PLUGIN_STORAGE_KEY + "." + field, value);
	}
	
	public static void updateLogDir(String value) {
		setValue("logDir", value);
	}
	
	public static String getLogDir() {
		String res = getValue("logDir");
		// Falls back to the Jira home path without writing it to the setting.
		if (res == null || "".equals(res)) { // use server Home Directory
			res = ComponentAccessor.getComponentOfType(JiraHome.class).getHome().getPath();
		}
		return res;
	}
	
	public static void updateRegEx(String value) {
		setValue("regEx", value);
	}

	public static String getRegEx() {
		String res = getValue("regEx");
		if (res == null || "".equals(res)) {
			res = "";
		}
		return res;
	}
	
	/**
	 * Like getRegEx() but yields def when unset; MainViewer passes its default pattern here.
	 */
	public static String getRegEx(String def) {
		String res = getValue("regEx");
		if (res == null || "".equals(res)) {
			res = def;
		}
		return res;
	}
	
}
