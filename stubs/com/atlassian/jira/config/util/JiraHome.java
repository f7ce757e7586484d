// Stand-in for the host's API (Jira's home folder): the folder named by the system property jira.home.
package com.atlassian.jira.config.util;

import java.io.File;

public class JiraHome {
	public File getHome() {
		return new File(System.getProperty("jira.home"));
	}
}
