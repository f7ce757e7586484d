// Stand-in for the host's API (web sudo): thrown when a request may not run as administrator.
package com.atlassian.sal.api.websudo;

public class WebSudoSessionException extends Exception {
	private static final long serialVersionUID = 1L;
}
