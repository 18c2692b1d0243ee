/* Stand-in for the companion sign-in service's library: an exception with a CompanionUtilResult code. */
package com.ralverio.companionutil;

public class CompanionUtilWebApiException extends CompanionUtilException {
	private static final long serialVersionUID = 1L;
	private final int mError;

	public CompanionUtilWebApiException(String message, int error) {
		super(message);
		mError = error;
	}

	public int getError() {
		return mError;
	}
}
