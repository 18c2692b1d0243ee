/* Stand-in for the companion sign-in service's library (not to be had here): its base exception. */
package com.ralverio.companionutil;

public class CompanionUtilException extends Exception {
	private static final long serialVersionUID = 1L;

	public CompanionUtilException(String message) {
		super(message);
	}
}
