/*
 * Stand-in for the companion sign-in service (another app and its library, not to be had here):
 * the members that WwsjKnackApi calls. Sign-in opens the service's screen with
 * startActivityForResult (ACTION_SIGNIN); the screen's result carries the online ID and the access
 * token (EXTRA_ONLINE_ID, EXTRA_ACCESS_TOKEN). Web API requests go to the base URL in the system
 * property WEBAPI_URL, which ends in '/'.
 */
package com.ralverio.companionutil;

import android.app.Activity;
import android.content.Intent;
import android.net.http.AndroidHttpClient;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpRequestBase;

public class CompanionUtilManager {
	public static final String ACTION_SIGNIN = "com.ralverio.companionutil.action.SIGNIN";
	public static final String EXTRA_ONLINE_ID = "onlineId";
	public static final String EXTRA_ACCESS_TOKEN = "accessToken";
	public static final String WEBAPI_URL = "companionutil.webapi.url";

	// Added to the caller's offset: 255 gives 516 and 517.
	private static final int REQUEST_SIGNIN = 261;
	private static final int REQUEST_SIGNIN_AS_ANOTHER_USER = 262;

	private final int mOffset;
	private Activity mActivity = null;
	private CompanionUtilInitialInfo mInitialInfo = null;
	private String mOnlineId = null;
	private String mAccessToken = null;

	public CompanionUtilManager(int requestCodeOffset) {
		mOffset = requestCodeOffset;
	}

	public void bindService(Activity activity, Object listener) throws CompanionUtilException {
		mActivity = activity;
	}

	public void unbindService() throws CompanionUtilException {
		mActivity = null;
	}

	public void setInitialInfo(CompanionUtilInitialInfo info) throws CompanionUtilInitialInfoException {
		if ( info.mClientId == null || info.mClientId.length() == 0 ) {
			throw new CompanionUtilInitialInfoException("no client id", CompanionUtilResult.ERROR_INVALID_PARAM);
		}
		mInitialInfo = info;
	}

	public void signin() throws CompanionUtilException {
		startSignin(REQUEST_SIGNIN);
	}

	public void signinAsAnotherUser() throws CompanionUtilException {
		startSignin(REQUEST_SIGNIN_AS_ANOTHER_USER);
	}

	private void startSignin(int requestCode) throws CompanionUtilException {
		if ( mActivity == null ) {
			throw new CompanionUtilException("service not bound");
		}
		if ( mInitialInfo == null ) {
			throw new CompanionUtilInitialInfoException("no initial info", CompanionUtilResult.ERROR_INVALID_PARAM);
		}
		mActivity.startActivityForResult(new Intent(ACTION_SIGNIN), mOffset + requestCode);
	}

	/**
	 * A CompanionUtilSigninData for the sign-in screen's result, the result code as an Integer for
	 * any other request.
	 */
	public Object getResult(int requestCode, int resultCode, Intent data) {
		int request = requestCode - mOffset;
		if ( request != REQUEST_SIGNIN && request != REQUEST_SIGNIN_AS_ANOTHER_USER ) {
			return Integer.valueOf(resultCode);
		}
		String onlineId = (data == null) ? null : data.getStringExtra(EXTRA_ONLINE_ID);
		String accessToken = (data == null) ? null : data.getStringExtra(EXTRA_ACCESS_TOKEN);
		if ( resultCode == CompanionUtilResult.RESULT_OK && onlineId != null && accessToken != null ) {
			mOnlineId = onlineId;
			mAccessToken = accessToken;
			return new CompanionUtilSigninData(CompanionUtilResult.RESULT_OK, CompanionUtilResult.ERROR_DETAIL_NONE);
		}
		if ( resultCode == CompanionUtilResult.RESULT_CANCELED ) {
			return new CompanionUtilSigninData(CompanionUtilResult.RESULT_CANCELED, CompanionUtilResult.ERROR_DETAIL_NONE);
		}
		int detail = (resultCode == CompanionUtilResult.RESULT_OK) ? CompanionUtilResult.ERROR_DETAIL_AUTH_FAILURE : CompanionUtilResult.convertErrorCode(resultCode);
		return new CompanionUtilSigninData(CompanionUtilResult.ERROR_SESSION_FAILED, detail);
	}

	public boolean isSignin() {
		return mOnlineId != null;
	}

	public String getOnlineId() {
		return mOnlineId;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	/**
	 * Sends the request, its URI relative to the web API base, with the access token.
	 */
	public <T> T psnWebApiSendRequest(String apiGroup, AndroidHttpClient client, HttpRequestBase request, ResponseHandler<? extends T> handler)
			throws CompanionUtilWebApiException, CompanionUtilNotSigninException, IOException, URISyntaxException {
		if ( !isSignin() ) {
			throw new CompanionUtilNotSigninException();
		}
		String base = System.getProperty(WEBAPI_URL);
		if ( base == null ) {
			throw new CompanionUtilWebApiException("no web API for " + apiGroup, CompanionUtilResult.ERROR_NOT_BIND);
		}
		request.setURI(new URI(base).resolve(request.getURI()));
		request.addHeader("Authorization", "Bearer " + mAccessToken);
		return client.execute(request, handler);
	}
}
