// Stand-in for the host's API (web sudo): always granted; enforcement answers 401 with a Basic
// challenge, so a browser asks for an administrator's sign-in.
package com.atlassian.sal.api.websudo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebSudoManager {
	/**
	 * This stub never throws, unlike Jira, which throws WebSudoSessionException when the request
	 * has no web sudo session.
	 */
	public void willExecuteWebSudoRequest(HttpServletRequest request) throws WebSudoSessionException {
	}

	public void enforceWebSudoProtection(HttpServletRequest request, HttpServletResponse response) {
		response.setHeader("WWW-Authenticate", "Basic realm=\"Jira\"");
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
	}
}
