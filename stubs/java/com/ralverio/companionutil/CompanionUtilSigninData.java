/* Stand-in for the companion sign-in service's library: the result of the sign-in screen. */
package com.ralverio.companionutil;

public class CompanionUtilSigninData {
	private final int mError;
	private final int mDetailError;

	CompanionUtilSigninData(int error, int detailError) {
		mError = error;
		mDetailError = detailError;
	}

	public int getError() {
		return mError;
	}

	public int getDetailError() {
		return mDetailError;
	}
}
