// Stand-in for the host's API (the signed-in user).
package com.atlassian.sal.api.user;

public class UserProfile {
	private final UserKey userKey;

	public UserProfile(UserKey userKey) {
		this.userKey = userKey;
	}

	public UserKey getUserKey() {
		return userKey;
	}
}
