/* Stand-in for the companion sign-in service's library: a web API call made before signing in. */
package com.ralverio.companionutil;

public class CompanionUtilNotSigninException extends CompanionUtilException {
	private static final long serialVersionUID = 1L;

	public CompanionUtilNotSigninException() {
		super("not signed in");
	}
}
