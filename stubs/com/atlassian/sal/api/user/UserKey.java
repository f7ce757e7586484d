// Stand-in for the host's API (a user's key): the user name.
package com.atlassian.sal.api.user;

public class UserKey {
	private final String name;

	public UserKey(String name) {
		this.name = name;
	}

	public String getStringValue() {
		return name;
	}
}
