// Stand-in for the host's API (users): the user signed in through the host's HTTP Basic sign-in;
// administrators are the members of the group jira-administrators in the host's user store.
package com.atlassian.sal.api.user;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.server.UserIdentity;

public class UserManager {
	private final UserStore users;

	public UserManager(UserStore users) {
		this.users = users;
	}

	public UserProfile getRemoteUser(HttpServletRequest request) {
		String name = request.getRemoteUser();
		return name == null ? null : new UserProfile(new UserKey(name));
	}

	public boolean isAdmin(UserKey userKey) {
		UserIdentity user = users.getUserIdentity(userKey.getStringValue());
		return user != null && user.isUserInRole("jira-administrators", null);
	}
}
