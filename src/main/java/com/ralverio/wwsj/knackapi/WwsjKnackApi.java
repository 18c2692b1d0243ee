package com.ralverio.wwsj.knackapi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.util.Log;

import com.ralverio.companionutil.CompanionUtilException;
import com.ralverio.companionutil.CompanionUtilInitialInfo;
import com.ralverio.companionutil.CompanionUtilInitialInfoException;
import com.ralverio.companionutil.CompanionUtilManager;
import com.ralverio.companionutil.CompanionUtilNotSigninException;
import com.ralverio.companionutil.CompanionUtilResult;
import com.ralverio.companionutil.CompanionUtilSigninData;
import com.ralverio.companionutil.CompanionUtilWebApiException;
import com.ralverio.wwsj.knackapi.WwsjKnackApiCallback.NetworkStatus;
import com.ralverio.wwsj.knackapi.WwsjKnackApiCallback.RankingData;
import com.ralverio.wwsj.knackapi.WwsjKnackApiCallback.RequestErrorType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Knack Api。
 *
 */
@SuppressLint("SimpleDateFormat")
public class WwsjKnackApi {

	/**
	 * Request codes given back through onActivityResult; resultCallback acts only on the four
	 * below.
	 */
	private static final int REQUEST_CODE_OFFSET = 255;
	private static final int REQUEST_BIND_SERVICE = 514;
	private static final int REQUEST_UNBIND_SERVICE = 515;
	private static final int REQUEST_SIGNIN = 516;
	private static final int REQUEST_SIGNIN_AS_ANOTHER_USER = 517;

	private static final String TAG = "WwsjKnackApi";

	/**
	 * Callback
	 */
	private WwsjKnackApiCallback mCallback = null;

	/**
	 * CompanionUtilManager
	 */
	private CompanionUtilManager mCompanionManager = null;

	/**
	 * True if Initial information already put.
	 */
	private boolean mInitInfo = false;

	/**
	 * Client id
	 */
	private String mClientId;
	/**
	 * Client secret
	 */
	private String mClientSecret;

	/**
	 * AsyncTask of request to OTG
	 */
	private AsyncTask<AsyncOtgParam, Void, AsyncOtgParam> mOtgTask = null;

	/**
	 * AsyncTask of request getting profile
	 */
	private GetProfilesTask mProfileTask = null;

	/**
	 * HttpUrlConnection
	 */
	private HttpURLConnection mUrlConn = null;

	/**
	 * Expiry time period of AccessToken
	 */
	private Date mExpireTokenDate = null;

	/**
	 * Server URL
	 */
	private String mServerUrl;

	/**
	 * String of session Id at the time of log in to OTG
	 */
	private String strSessionId = null;

	/**
	 * Context used to monitor the network
	 */
	private Context mContext = null;
	/**
	 * Last status read by getNetworkStatus; isConnected relies on this instead of asking the
	 * system.
	 */
	private NetworkStatus eNetStatus = NetworkStatus.kReachableDormant;

	private BroadcastReceiver mConnectReceiver = null;

	/**
	 * List of retrieved scoreboard
	 */
	private List<Entry<String, RankingData>> mListFriends = null;

	/**
	 * Time of the last friends ranking request sent to the server.
	 */
	private Date mDateGetFriends = new Date();
	private String mBoardFriends = null;

	/**
	 * Board size from the last ranking response, or the number of friends when mListFriends is in
	 * use.
	 */
	private int mAllScoreSize = 0;
	private String myName = null;
	private String myImageUrl = null;
	/**
	 * -1 means the own user has no score on the last board read.
	 */
	private int myRank = -1;
	private int myScore = -1;

	/**
	 * Used as both connect and read timeout, in milliseconds. HttpURLConnection treats 0 as no
	 * timeout.
	 */
	private int msecTimeout = 10000;

	/**
	 * Set the timeout period when perform Network communication with the server.
	 * @param mSec In milliseconds
	 * @return Timeout value before change
	 */
	public int SetTimeout(int mSec) {
		// Only requests created after this call use the new value, since each task copies it when
		// it is built.
		int nOld = msecTimeout;
		msecTimeout = mSec;
		return nOld;
	}

	/******************************************************************************/
	// Initialize/Terminate
	/******************************************************************************/

	/**
	 * Initialize.
	 * @param activity Activity of the caller
	 * @param callback A WwsjKnackApiCallback instance to be called from KnackApi
	 * @param clientId client_id of PlayStation(R)Developer
	 * @param clientSecret client_secret of PlayStation(R)Developer
	 * @param serverUrl server URL.
	 * @return none
	 */
	public void Initialize(final Activity activity,
						   final WwsjKnackApiCallback callback,
						   final String clientId,
						   final String clientSecret,
						   final String serverUrl)
	{
		mCallback = callback;
		mClientId = clientId;
		mClientSecret = clientSecret;
		mServerUrl = serverUrl;

		try {
			if ( mCompanionManager != null ) {
				// The previous manager is unbound before it is replaced. mInitInfo is reset below
				// so the next sign-in sends the client id and secret again.
				mCompanionManager.unbindService();
			}
			mCompanionManager = new CompanionUtilManager( REQUEST_CODE_OFFSET );
			mCompanionManager.bindService( activity, null );
			mInitInfo = false;

			/**
			 * Monitoring the network connection status.
			 */
			mContext = activity;
			// mContext must be set before this call, since getNetworkStatus reads it. This fills
			// eNetStatus so isConnected is right before the first broadcast.
			getNetworkStatus();
			// The receiver is registered only once; later Initialize calls keep the existing one.
			if ( mConnectReceiver == null ) {
				mConnectReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						NetworkStatus n = getNetworkStatus();
						mCallback.onChangeNetworkStatus(n);
					}
				};
				mContext.registerReceiver(mConnectReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			}
		} catch (CompanionUtilException e) {
			// If binding throws, the steps after it are skipped, so network status and the
			// receiver stay as before.
			e.printStackTrace();
			Log.d(TAG, e.getMessage());
		}
	}

	/**
	 * Terminate. If the class that created the Knack is Activity, be sure to call it in onDestroy ().
	 * @param none
	 * @return none
	 */
	public void Terminate()
	{
		if ( mCompanionManager != null ) {
			try {
				mCompanionManager.unbindService();
				mCompanionManager = null;
				// mInitInfo is reset only when unbinding succeeds.
				mInitInfo = false;
			} catch (CompanionUtilException e) {
				e.printStackTrace();
				Log.d(TAG, e.getMessage());
			}
		}
		if ( mConnectReceiver != null ) {
			// Unregistering here drops the receiver's hold on the activity context, hence the need
			// to call Terminate from onDestroy().
			mContext.unregisterReceiver(mConnectReceiver);
			mConnectReceiver = null;
		}
	}

	/**
	 * Retrieve the network status.
	 * @param none
	 * @return enum type (NetworkStatus) indicating the current network status.
	 */
	public NetworkStatus getNetworkStatus()
	{
		// Needs mContext from Initialize. Any connected type other than Wi-Fi, not only cellular,
		// is reported as mobile.
		ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			eNetStatus = NetworkStatus.kReachableNon;
		} else {
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				eNetStatus = NetworkStatus.kReachableWifi;
			} else {
				eNetStatus = NetworkStatus.kReachableMobile;
			}
		}
		return eNetStatus;
	}

	private boolean isConnected()
	{
		// Uses the cached status, which only getNetworkStatus updates. kReachableDormant, the
		// value before the first check, counts as offline, so every request returns false until
		// Initialize has run.
		return (eNetStatus != NetworkStatus.kReachableDormant &&
				eNetStatus != NetworkStatus.kReachableNon);
	}

	/**
	 * Cancels to execute any of the request. Use the signin(), signinAsAnotherUser() getRanking(),
	 * registeredScore(), getItemList(), addItem(), addItems(), or getProfiles() method is called, the
	 * KnackApiCallback already instanting the class that you specified in Initialize function
	 * is issued onCancelled() callback.
	 * @param none
	 * @return none
	 */
	public void cancel()
	{
		// There is one slot per kind of task; each new request overwrites mOtgTask or
		// mProfileTask, so only the most recent one is reached.
		if ( mOtgTask != null ) {
			mOtgTask.cancel(true);
		}
		if ( mProfileTask != null ) {
			mProfileTask.cancel(true);
		}
		if ( mUrlConn != null ) {
			// Disconnecting breaks a blocking connect or read in the background thread, and the
			// read loops also stop on isCancelled().
			mUrlConn.disconnect();
			mUrlConn = null;
		}
	}

	/******************************************************************************/
	// Authentication
	/******************************************************************************/

	/**
	 * Sign in to PlayStation(R). If already signed in with a valid access token,
	 * only the login to the server is performed.
	 * @param newProduction selects the server passed to the Companion Util Manager
	 * (0 if true, otherwise 1).
	 * @return none
	 */
	public void signin(final boolean newProduction)
	{
		// With a companion sign-in and an unexpired token, only the server login runs, with no
		// sign-in screen.
		if ( !mCompanionManager.isSignin() || !validateAccessToken() ) {
			try {
				// Initial info is set once per manager, so newProduction only counts on the first
				// sign-in after Initialize or Terminate. If setInitialInfo throws, mInitInfo stays
				// false and the next call tries again.
				if ( !mInitInfo ) {
					/**
					 * Initialization of the Companion Util Manager.
					 */
					CompanionUtilInitialInfo InitialInfo = new CompanionUtilInitialInfo();
					InitialInfo.setClientId( mClientId );
					InitialInfo.setClientSecret( mClientSecret );
					if ( newProduction ) {
						InitialInfo.setServer( 0 );
					} else {
						InitialInfo.setServer( 1 );
					}
					mCompanionManager.setInitialInfo( InitialInfo );
					mInitInfo = true;
				}
				// Cleared so resultCallback fetches the own profile before logging in to the
				// server.
				myName = null;
				myImageUrl = null;
				mCompanionManager.signin();
			} catch (CompanionUtilInitialInfoException e) {
				mCallback.onSigninFailed();
				Log.d(TAG, e.getMessage() + ":" + e.getError());
			} catch (CompanionUtilException e) {
				mCallback.onSigninFailed();
				Log.d(TAG, "ERROR: signin : " + e.getMessage());
			}
		}
		else {
			if ( !authServer() ) {
				mCallback.onSigninFailed();
			}
		}
	}

	/**
	 * Sign in to PlayStation(R) as another user.
	 * Required to log in with another user in case there are several user of the PlayStation(R) on the device.
	 * @param newProduction selects the server passed to the Companion Util Manager
	 * (0 if true, otherwise 1).
	 * @return none
	 */
	public void signinAsAnotherUser(final boolean newProduction)
	{
		try {
			if ( !mInitInfo ) {
				/**
				 * Initialization of the Companion Util Manager.
				 */
				CompanionUtilInitialInfo InitialInfo = new CompanionUtilInitialInfo();
				InitialInfo.setClientId( mClientId );
				InitialInfo.setClientSecret( mClientSecret );
				if ( newProduction ) {
					InitialInfo.setServer( 0 );
				} else {
					InitialInfo.setServer( 1 );
				}
				mCompanionManager.setInitialInfo( InitialInfo );
				mInitInfo = true;
			}
			myName = null;
			myImageUrl = null;
			mCompanionManager.signinAsAnotherUser();
		} catch (CompanionUtilInitialInfoException e) {
			mCallback.onSigninFailed();
			Log.d(TAG, e.getMessage() + ":" + e.getError());
		} catch (CompanionUtilException e) {
			mCallback.onSigninFailed();
			Log.d(TAG, "ERROR: signin : " + e.getMessage());
		}
	}

	/**
	 * Whether signed in to PlayStation(R) and logged in to the server.
	 * @param none
	 * @return true if signed in and a session ID has been obtained.
	 */
	public boolean isSignin()
	{
		if ( mCompanionManager.isSignin() && strSessionId != null ) {
			return true;
		}
		return false;
	}

	/**
	 * It is checked whether the expiration date of the access token has expired.
	 * @param none
	 * @return true if the access token has not expired yet, false if it has expired or no expiry date is held.
	 */
	public boolean validateAccessToken()
	{
		// mExpireTokenDate is set by the server login and cleared on 401 or an expired-token
		// profile error, which forces a full sign-in next time.
		if ( mExpireTokenDate == null ) {
			return false;
		}
		Date now = new Date();
		return now.before(mExpireTokenDate);
	}

	/**
	 * It returns the online ID of the signed in user.
	 * @param none
	 * @return online ID.
	 */
	public String getOnlineId()
	{
		return mCompanionManager.getOnlineId();
	}

	public String getUserName()
	{
		return myName;
	}

	public String getUserImageUrl()
	{
		return myImageUrl;
	}

	/**
	 * Please call this function from the onActivityResult () method of the class that instantiates the KnackApi class.
	 * This method collects the result of the sign-in screen returns from the PlayStation (R) App.
	 * Return the processing result of the login work.
	 * @param requestCode request code supplied to startActivityForResult(), as given back in onActivityResult()
	 * @param resultCode activity result code, as given back in onActivityResult()
	 * @param data an Intent, as given back in onActivityResult()
	 */
	public void resultCallback(int requestCode, int resultCode, Intent data)
	{
		// Request codes not listed fall through without effect, so every onActivityResult result
		// can be passed here.
		switch ( requestCode ) {
			case REQUEST_BIND_SERVICE:
			{
				Integer num = (Integer)mCompanionManager.getResult(requestCode, resultCode, data);
				Log.d(TAG, "REQUEST_BIND_SERVICE:" + num.intValue());
			}
			break;

			case REQUEST_UNBIND_SERVICE:
			{
				Integer num = (Integer)mCompanionManager.getResult(requestCode, resultCode, data);
				Log.d(TAG, "REQUEST_UNBIND_SERVICE:" + num.intValue());
			}
			break;

			case REQUEST_SIGNIN:
			case REQUEST_SIGNIN_AS_ANOTHER_USER:
			{
				CompanionUtilSigninData signinData = (CompanionUtilSigninData)mCompanionManager.getResult(requestCode, resultCode, data);

				/**
				 * Result of the sign-in: -1 is success, 0 is cancel, anything else is an error.
				 */
				int num = signinData.getError();
				// Called on every sign-in result, before success, cancel or error is reported.
				mCallback.onPsnSigninFinish();
				if (num == CompanionUtilResult.RESULT_OK) {
					/**
					 * Signed in. Get own profile first if not known yet, then log in to the server.
					 */
					if ( myName != null ) {
						if (!authServer()) {
							mCallback.onSigninFailed();
						}
					}
					else {
						if (!getMyProfile()) {
							mCallback.onSigninFailed();
						}
					}
				} else if (num == CompanionUtilResult.RESULT_CANCELED) {
					/**
					 * Cancelled by the user.
					 */
					mCallback.onCancelled();
				} else {
					mCallback.onSigninFailed();
					if (requestCode == REQUEST_SIGNIN) {
						Log.d(TAG, "REQUEST_SIGNIN:" + num + "[" + signinData.getDetailError() + "]");
					} else {
						Log.d(TAG, "REQUEST_SIGNIN_AS_ANOTHER_USER:" + num + "[" + signinData.getDetailError() + "]");
					}
				}
			}
		}
	}

	/**
	 * Parameters passed to the asynchronous server requests.
	 */
	public class AsyncOtgParam {
		/**
		 * Shared by all requests. count is the item count in addItem and the slice length in
		 * getRanking; score is the score in registeredScoreSub and the start index in getRanking;
		 * type is both the URL segment and the JSON key of the item response.
		 */
		public HttpURLConnection urlconn = null;
		public String type = null;
		public int count = 0;
		public int score = 0;
		public RankingBoard board = RankingBoard.kRankBoardToday;
	};

	private boolean authServer()
	{
		mOtgTask = new AsyncTask<AsyncOtgParam, Void, AsyncOtgParam>() {
			private String ResponseMess = "";
			private int ResponseCode = 0;
			private RequestErrorType errorType = RequestErrorType.kErrorHttpStatus;
			// Field initializers run when the task is built, on the calling thread, so the token,
			// and the timeout below, are fixed before execute(). A later SetTimeout affects only
			// requests made after it.
			private final String accessToken = mCompanionManager.getAccessToken();
			private final int timeout = msecTimeout;

			/* (Non-Javadoc)
			 * @see android.os.AsyncTask#doInBackground(Params[])
			 */
			@Override
			protected AsyncOtgParam doInBackground(AsyncOtgParam... params)
			{
				AsyncOtgParam param = params[0];
				try {
					param.urlconn.setRequestMethod("POST");
					param.urlconn.setRequestProperty("Cache-Control", "no-store,no-cache");
					param.urlconn.setConnectTimeout(timeout);
					param.urlconn.setReadTimeout(timeout);
					param.urlconn.setDoOutput(true);
					PrintStream ps = new PrintStream(param.urlconn.getOutputStream());
					// Body is form data, "token=<access token>".
					ps.printf("token=" + accessToken);
					ps.close();
					
					param.urlconn.connect();
					if ( !isCancelled() ) {
						ResponseCode = param.urlconn.getResponseCode();
						ResponseMess = "";
						BufferedReader reader = new BufferedReader(new InputStreamReader((ResponseCode < 400) ? param.urlconn.getInputStream() : param.urlconn.getErrorStream()));
						while ( !isCancelled() ) {
							String line = reader.readLine();
							if ( line == null ) {
								break;
							}
							ResponseMess += line;
						}
						reader.close();
					}
				}
				catch (SocketTimeoutException e) {
					e.printStackTrace();
					ResponseMess = e.getLocalizedMessage();
					ResponseCode = -1;
					errorType = RequestErrorType.kErrorTimeout;
				}
				catch (IOException e) {
					e.printStackTrace();
					ResponseMess = e.getLocalizedMessage();
					ResponseCode = -1;
					errorType = RequestErrorType.kErrorException;
				}
				finally{
					try {
						// Disconnected on every path, including errors and cancel.
						param.urlconn.disconnect();
					} catch (Exception e) {
					}
				}
				return param;
			}

			/* (Non-Javadoc)
			 * @see android.os.AsyncTask#onCancelled()
			 */
			@Override
			protected void onCancelled()
			{
				mCallback.onCancelled();
			}

			/* (Non-Javadoc)
			 * @see android.os.AsyncTask#onPostExecute(Result)
			 */
			@Override
			protected void onPostExecute(AsyncOtgParam result)
			{
				super.onPostExecute(result);
				if ( isCancelled() ) {
					mCallback.onCancelled();
				}
				else {
					// Only 201 counts as a successful login; any other status, including 200, goes
					// to onRequestError.
					if ( ResponseCode == 201 ) {
						/**
						 * Set the expiry time of the access token.
						 */
						try {
							JSONObject item = new JSONObject(ResponseMess);
							// "expiry" is read as milliseconds since the epoch.
							mExpireTokenDate = new Date( item.getLong("expiry") );
							SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd 'at' HH:mm:ss Z" );
							Log.d(TAG, "ExpiredDate : " + sdf.format(mExpireTokenDate));
						} catch (JSONException e) {
							/**
							 * Without an expiry in the response,
							 * set the expiration date to 20 minutes from now.
							 */
							Date date = new Date();
							// 1000 * 60 * 20 = 1,200,000 ms, that is 20 minutes.
							mExpireTokenDate = new Date(date.getTime() + (1000 * 60 * 20));
						}
						try {
							/**
							 * Get the session ID and accountId.
							 */
							JSONObject item = new JSONObject(ResponseMess);
							// Cleared first so that a response whose account or online ID does not
							// match leaves the server session empty, and isSignin returns false.
							strSessionId = null;
							String user = mCompanionManager.getOnlineId();
							String accountId = item.getString("accountId");
							if ( accountId != null && accountId.length() > 0 ) {
								// The server's onlineId must equal the companion manager's online
								// ID. getString throws on a missing key, which leads to
								// onRequestError rather than onSigninFailed.
								if ( user.equals(item.getString("onlineId")) ) {
									/**
									 * Login server sessionId also been acquired.
									 */
									strSessionId = item.getString("sessionId");
									if ( strSessionId != null ) {
										mCallback.onSigninSucceeded(user);
									}
								}
							}
							if ( strSessionId == null ) {
								mCallback.onSigninFailed();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							mCallback.onRequestError(
									RequestErrorType.kErrorException,
									-1,
									e.getLocalizedMessage()
							);
						}
					}
					else {
						mCallback.onRequestError(
								errorType,
								ResponseCode,
								ResponseMess
						);
					}
				}
				mOtgTask = null;
				mUrlConn = null;
			}
		};

		boolean bResult = true;
		// Returns false without any callback. The callers signin, resultCallback and getMyProfile
		// report onSigninFailed themselves.
		if ( !mCompanionManager.isSignin() || !isConnected() ) {
			bResult = false;
		}
		else {
			try {
				URL url = new URL(mServerUrl + "/login/token");
				mUrlConn = (HttpURLConnection) url.openConnection();
				AsyncOtgParam param = new AsyncOtgParam();
				param.urlconn = mUrlConn;
				/**
				 * Server Call .
				 */
				mOtgTask.execute(param);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				if ( mUrlConn != null ) {
					mUrlConn.disconnect();
					mUrlConn = null;
				}
				bResult = false;
			} catch (IOException e) {
				e.printStackTrace();
				if ( mUrlConn != null ) {
					mUrlConn.disconnect();
					mUrlConn = null;
				}
				bResult = false;
			}
		}
		return bResult;
	}

	/**
	 * Delete the items of the user on the server.
	 * onResetSucceeded() is called back on success.
	 * @param none
	 * @return true if processing is carried out, false if not performed.
	 */
	public boolean resetUser()
	{
		mOtgTask = new AsyncTask<AsyncOtgParam, Void, AsyncOtgParam>() {
			private String ResponseMess = "";
			private int ResponseCode = 0;
			private RequestErrorType errorType = RequestErrorType.kErrorHttpStatus;
			private final String sessionId = strSessionId;
			private final int timeout = msecTimeout;

			/* (Non-Javadoc)
			 * @see android.os.AsyncTask#doInBackground(Params[])
			 */
			@Override
			protected AsyncOtgParam doInBackground(AsyncOtgParam... params)
			{
				AsyncOtgParam param = params[0];
				try {
					param.urlconn.setRequestMethod("DELETE");
					param.urlconn.setRequestProperty("Cache-Control", "no-store,no-cache");
					param.urlconn.setRequestProperty("X-SESSION", sessionId);
					param.urlconn.setConnectTimeout(timeout);
					param.urlconn.setReadTimeout(timeout);
					param.urlconn.connect();

					if ( !isCancelled() ) {
						ResponseCode = param.urlconn.getResponseCode();
						// The body is read only when the status is not 200; a successful delete
						// needs no content.
						if ( ResponseCode != 200 ) {
							ResponseMess = "";
							BufferedReader reader = new BufferedReader(new InputStreamReader((ResponseCode < 400) ? param.urlconn.getInputStream() : param.urlconn.getErrorStream()));
							while ( !isCancelled() ) {
								String line = reader.readLine();
								if ( line == null ) {
									break;
								}
								ResponseMess += line;
							}
							reader.close();
						}
					}
				}
				catch (SocketTimeoutException e) {
					e.printStackTrace();
					ResponseMess = e.getLocalizedMessage();
					ResponseCode = -1;
					errorType = RequestErrorType.kErrorTimeout;
				}
				catch (IOException e) {
					e.printStackTrace();
					ResponseMess = e.getLocalizedMessage();
					ResponseCode = -1;
					errorType = RequestErrorType.kErrorException;
				}
				finally {
					try {
						param.urlconn.disconnect();
					} catch (Exception e) {
					}
				}
				return param;
			}

			/* (Non-Javadoc)
			 * @see android.os.AsyncTask#onCancelled()
			 */
			@Override
			protected void onCancelled()
			{
				mCallback.onCancelled();
			}

			/* (Non-Javadoc)
			 * @see android.os.AsyncTask#onPostExecute(Result)
			 */
			@Override
			protected void onPostExecute(AsyncOtgParam result)
			{
				super.onPostExecute(result);
				if ( isCancelled() ) {
					mCallback.onCancelled();
				}
				else {
					if ( ResponseCode == 200 ) {
						mCallback.onResetSucceeded();
					}
					else if ( ResponseCode == 401 ) {
						/**
						 * Access Token has expired.
						 */
						mExpireTokenDate = null;
						mCallback.onExpiredToken();
					}
					else {
						mCallback.onRequestError(
								errorType,
								ResponseCode,
								ResponseMess
						);
					}
				}
				mOtgTask = null;
				mUrlConn = null;
			}
		};

		boolean bResult = true;
		if ( !isConnected() ) {
			bResult = false;
		}
		else if ( !mCompanionManager.isSignin() || strSessionId == null ) {
			bResult = false;
		}
		else {
			try {
				URL url = new URL(mServerUrl + "/items/" + mCompanionManager.getOnlineId());
				mUrlConn = (HttpURLConnection) url.openConnection();
				AsyncOtgParam param = new AsyncOtgParam();
				param.urlconn = mUrlConn;
				/**
				 * Server Call.
				 */
				mOtgTask.execute(param);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				if ( mUrlConn != null ) {
					mUrlConn.disconnect();
					mUrlConn = null;
				}
				bResult = false;
			} catch (IOException e) {
				e.printStackTrace();
				if ( mUrlConn != null ) {
					mUrlConn.disconnect();
					mUrlConn = null;
				}
				bResult = false;
			}
		}
		return bResult;
	}

	/**
	 * Item-related.
	 * @see ItemCategory
	 */
	public enum ItemCategory {
		/*! Cards. */
		kItemCategoryCard,
		/*! Jewel. */
		kItemCategoryJewel,
	};

	/**
	 * Get a list of items based on the category specified in ItemCategory.
	 * When you hit the getItemList() method, onUpdateItemList () callback is issued from WwsjKnackApiCallback.
	 * If an error occurs on the side of the server, either of onRequestError () callback
	 * or onExpiredToken () callback is issued.
	 * @param cate item category.
	 * @see ItemCategory
	 * @return true if processing is carried out, false if not performed.
	 */
	public boolean getItemList(final ItemCategory cate)
	{
		mOtgTask = new AsyncTask<AsyncOtgParam, Void, AsyncOtgParam>() {
			private String ResponseMess = "";
			private int ResponseCode = 0;
			private RequestErrorType errorType = RequestErrorType.kErrorHttpStatus;
			private final String sessionId = strSessionId;
			private final int timeout = msecTimeout;

			/* (Non-Javadoc)
			 * @see android.os.AsyncTask#doInBackground(Params[])
			 */
			@Override
			protected AsyncOtgParam doInBackground(AsyncOtgParam... params)
			{
				AsyncOtgParam param = params[0];
				try {
					param.urlconn.setRequestMethod("GET");
					param.urlconn.setRequestProperty("Cache-Control", "no-store,no-cache");
					param.urlconn.setRequestProperty("X-SESSION", sessionId);
					param.urlconn.setConnectTimeout(timeout);
					param.urlconn.setReadTimeout(timeout);
					param.urlconn.connect();

					if ( !isCancelled() ) {
						ResponseCode = param.urlconn.getResponseCode();
						ResponseMess = "";
						BufferedReader reader = new BufferedReader(new InputStreamReader((ResponseCode < 400) ? param.urlconn.getInputStream() : param.urlconn.getErrorStream()));
						while ( !isCancelled() ) {
							String line = reader.readLine();
							if ( line == null ) {
								break;
							}
							ResponseMess += line;
						}
						reader.close();
					}
				}
				catch (SocketTimeoutException e) {
					e.printStackTrace();
					ResponseMess = e.getLocalizedMessage();
					ResponseCode = -1;
					errorType = RequestErrorType.kErrorTimeout;
				}
				catch (IOException e) {
					e.printStackTrace();
					ResponseMess = e.getLocalizedMessage();
					ResponseCode = -1;
					errorType = RequestErrorType.kErrorException;
				}
				finally {
					try {
						param.urlconn.disconnect();
					} catch (Exception e) {
					}
				}
				return param;
			}

			/* (Non-Javadoc)
			 * @see android.os.AsyncTask#onCancelled()
			 */
			@Override
			protected void onCancelled()
			{
				mCallback.onCancelled();
			}

			/* (Non-Javadoc)
			 * @see android.os.AsyncTask#onPostExecute(Result)
			 */
			@Override
			protected void onPostExecute(AsyncOtgParam result)
			{
				super.onPostExecute(result);
				if ( isCancelled() ) {
					mCallback.onCancelled();
				}
				else {
					if ( ResponseCode == 200 ) {
						/**
						 * Json analysis.
						 */
						JSONArray items = null;
						try {
							// The item list may come as an object holding the array under "cards"
							// or "jewels", or as a bare array; if the first parse fails the second
							// is tried.
							items = (new JSONObject(ResponseMess)).getJSONArray(result.type);
						} catch (JSONException e) {
						}

						try {
							if ( items == null ) {
								items = new JSONArray(ResponseMess);
							}
							HashMap<String, Integer> mapItem = new HashMap<String, Integer>();
							for ( int i = 0; i < items.length(); i++ ) {
								JSONObject item = items.getJSONObject(i);
								String id = item.getString("id");
								int count = item.getInt("count");
								// On a duplicate id the later count wins. For example
								// [{"id":"a","count":3}] gives {a=3}.
								mapItem.put(id, count);
							}
							mCallback.onUpdateItemList(mapItem);
						} catch (JSONException e) {
							e.printStackTrace();
							mCallback.onRequestError(
									RequestErrorType.kErrorException,
									-1,
									e.getLocalizedMessage()
							);
						}
					}
					else if ( ResponseCode == 401 ) {
						/**
						 * Access Token has expired.
						 */
						mExpireTokenDate = null;
						mCallback.onExpiredToken();
					}
					else {
						mCallback.onRequestError(
								errorType,
								ResponseCode,
								ResponseMess
						);
					}
				}
				mOtgTask = null;
				mUrlConn = null;
			}
		};

		boolean bResult = true;
		if ( !isConnected() ) {
			bResult = false;
		}
		else if ( !mCompanionManager.isSignin() || strSessionId == null ) {
			bResult = false;
		}
		else {
			try {
				AsyncOtgParam item = new AsyncOtgParam();
				if ( cate == ItemCategory.kItemCategoryCard ) {
					item.type = "cards";
				}
				else {
					item.type = "jewels";
				}
				URL url = new URL(mServerUrl + "/items/" + mCompanionManager.getOnlineId() + "/" + item.type);
				mUrlConn = (HttpURLConnection) url.openConnection();
				item.urlconn = mUrlConn;
				/**
				 * Server Call.
				 */
				mOtgTask.execute(item);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				if ( mUrlConn != null ) {
					mUrlConn.disconnect();
					mUrlConn = null;
				}
				bResult = false;
			} catch (IOException e) {
				e.printStackTrace();
				if ( mUrlConn != null ) {
					mUrlConn.disconnect();
					mUrlConn = null;
				}
				bResult = false;
			}
		}
		return bResult;
	}

	/**
	 * Add a single item in the category and increase the number specified in the ItemCategory.
	 * If you hit the addItem() method
	 * Or If an error occurs on the side of the server, is issued either approach onUpdateItemList () callback from WwsjKnackApiCallback
	 * onRequestError () callback or onExpiredToken () callback.
	 * @param cate item category.
	 * @param item Item name.
	 * @param count Sum.
	 * @return true if processing is carried out, false if not performed.
	 */
	public boolean addItem(final ItemCategory cate,
						   final String item,
						   final int count)
	{
		mOtgTask = new AsyncTask<AsyncOtgParam, Void, AsyncOtgParam>() {
			private String ResponseMess = "";
			private int ResponseCode = 0;
			private RequestErrorType errorType = RequestErrorType.kErrorHttpStatus;
			private final String itemId = item;
			private final String sessionId = strSessionId;
			private final int timeout = msecTimeout;

			/* (Non-Javadoc)
			 * @see android.os.AsyncTask#doInBackground(Params[])
			 */
			@Override
			protected AsyncOtgParam doInBackground(AsyncOtgParam... params)
			{
				AsyncOtgParam param = params[0];
				try {
					param.urlconn.setRequestMethod("POST");
					param.urlconn.setRequestProperty("Cache-Control", "no-store,no-cache");
					param.urlconn.setRequestProperty("X-SESSION", sessionId);
					param.urlconn.setConnectTimeout(timeout);
					param.urlconn.setReadTimeout(timeout);
					param.urlconn.setDoOutput(true);
					PrintStream ps = new PrintStream(param.urlconn.getOutputStream());
					// Form body, for example "a=3" for item a and count 3.
					ps.printf(itemId + "=" + String.valueOf(param.count));
					ps.close();

					param.urlconn.connect();
					if ( !isCancelled() ) {
						ResponseCode = param.urlconn.getResponseCode();
						ResponseMess = "";
						BufferedReader reader = new BufferedReader(new InputStreamReader((ResponseCode < 400) ? param.urlconn.getInputStream() : param.urlconn.getErrorStream()));
						while ( !isCancelled() ) {
							String line = reader.readLine();
							if ( line == null ) {
								break;
							}
							ResponseMess += line;
						}
						reader.close();
					}
				}
				catch (SocketTimeoutException e) {
					e.printStackTrace();
					ResponseMess = e.getLocalizedMessage();
					ResponseCode = -1;
					errorType = RequestErrorType.kErrorTimeout;
				}
				catch (IOException e) {
					e.printStackTrace();
					ResponseMess = e.getLocalizedMessage();
					ResponseCode = -1;
					errorType = RequestErrorType.kErrorException;
				}
				finally {
					try {
						param.urlconn.disconnect();
					} catch (Exception e) {
					}
				}
				return param;
			}

			/* (Non-Javadoc)
			 * @see android.os.AsyncTask#onCancelled()
			 */
			@Override
			protected void onCancelled()
			{
				mCallback.onCancelled();
			}

			/* (Non-Javadoc)
			 * @see android.os.AsyncTask#onPostExecute(Result)
			 */
			@Override
			protected void onPostExecute(AsyncOtgParam result)
			{
				super.onPostExecute(result);
				if ( isCancelled() ) {
					mCallback.onCancelled();
				}
				else {
					if ( ResponseCode == 200 ) {
						/**
						 * Analyze as json ( see Format the server for the detailed information ).
						 */
						JSONArray items = null;
						try {
							items = (new JSONObject(ResponseMess)).getJSONArray(result.type);
						} catch (JSONException e) {
						}

						try {
							if ( items == null ) {
								items = new JSONArray(ResponseMess);
							}
							HashMap<String, Integer> mapItem = new HashMap<String, Integer>();
							for ( int i = 0; i < items.length(); i++ ) {
								JSONObject item = items.getJSONObject(i);
								String id = item.getString("id");
								int count = item.getInt("count");
								mapItem.put(id, count);
							}
							mCallback.onUpdateItemList(mapItem);
						} catch (JSONException e) {
							e.printStackTrace();
							mCallback.onRequestError(
									RequestErrorType.kErrorException,
									-1,
									e.getLocalizedMessage()
							);
						}
					}
					else if ( ResponseCode == 401 ) {
						/**
						 * Access Token has expired.
						 */
						mExpireTokenDate = null;
						mCallback.onExpiredToken();
					}
					else {
						mCallback.onRequestError(
								errorType,
								ResponseCode,
								ResponseMess
						);
					}
				}
				mOtgTask = null;
				mUrlConn = null;
			}
		};

		boolean bResult = true;
		if ( !isConnected() ) {
			bResult = false;
		}
		else if ( !mCompanionManager.isSignin() || strSessionId == null ) {
			bResult = false;
		}
		else {
			try {
				AsyncOtgParam asyncItem = new AsyncOtgParam();
				if ( cate == ItemCategory.kItemCategoryCard ) {
					asyncItem.type = "cards";
				}
				else {
					asyncItem.type = "jewels";
				}
				URL url = new URL(mServerUrl + "/items/" + mCompanionManager.getOnlineId() + "/" + asyncItem.type);
				mUrlConn = (HttpURLConnection) url.openConnection();
				asyncItem.urlconn = mUrlConn;
				asyncItem.count = count;
				/**
				 * Call the Server.
				 */
				mOtgTask.execute(asyncItem);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				if ( mUrlConn != null ) {
					mUrlConn.disconnect();
					mUrlConn = null;
				}
				bResult = false;
			} catch (IOException e) {
				e.printStackTrace();
				if ( mUrlConn != null ) {
					mUrlConn.disconnect();
					mUrlConn = null;
				}
				bResult = false;
			}
		}
		return bResult;
	}

	/**
	 * Add multiple items at a time in the category specified in ItemCategory.
	 * When you hit the addItems() method
	 * Or If an error occurs on the side of the server, is issued either approach onUpdateItemList () callback from WwsjKnackApiCallback
	 * onRequestError () callback or onExpiredToken () callback.
	 * @param cate item category.
	 * @param mapItem Hash showing the item and number of items to add.
	 * @return true if processing is carried out, false if not performed.
	 * @see ItemCategory
	 */
	public boolean addItems(final ItemCategory cate,
							final HashMap<String, Integer> mapItem)
	{
		mOtgTask = new AsyncTask<AsyncOtgParam, Void, AsyncOtgParam>() {
			private String ResponseMess = "";
			private int ResponseCode = 0;
			private RequestErrorType errorType = RequestErrorType.kErrorHttpStatus;
			private final String sessionId = strSessionId;
			private final HashMap<String, Integer> map = mapItem;
			private final int timeout = msecTimeout;

			/* (Non-Javadoc)
			 * @see android.os.AsyncTask#doInBackground(Params[])
			 */
			@Override
			protected AsyncOtgParam doInBackground(AsyncOtgParam... params)
			{
				AsyncOtgParam param = params[0];
				try {
					param.urlconn.setRequestMethod("POST");
					param.urlconn.setRequestProperty("Cache-Control", "no-store,no-cache");
					param.urlconn.setRequestProperty("X-SESSION", sessionId);
					param.urlconn.setConnectTimeout(timeout);
					param.urlconn.setReadTimeout(timeout);
					param.urlconn.setDoOutput(true);
					PrintStream ps = new PrintStream(param.urlconn.getOutputStream());
					// Pairs are joined with "&" in HashMap iteration order, for example "a=2&b=5".
					// An empty map sends an empty body.
					for ( Iterator<String> it = map.keySet().iterator(); it.hasNext();) {
						String itemId = it.next();
						ps.printf(itemId + "=" + String.valueOf(map.get(itemId).intValue()));
						if ( it.hasNext() ) {
							ps.printf("&");
						}
					}
					ps.close();

					param.urlconn.connect();
					if ( !isCancelled() ) {
						ResponseCode = param.urlconn.getResponseCode();
						ResponseMess = "";
						BufferedReader reader = new BufferedReader(new InputStreamReader((ResponseCode < 400) ? param.urlconn.getInputStream() : param.urlconn.getErrorStream()));
						while ( !isCancelled() ) {
							String line = reader.readLine();
							if ( line == null ) {
								break;
							}
							ResponseMess += line;
						}
						reader.close();
					}
				}
				catch (SocketTimeoutException e) {
					e.printStackTrace();
					ResponseMess = e.getLocalizedMessage();
					ResponseCode = -1;
					errorType = RequestErrorType.kErrorTimeout;
				}
				catch (IOException e) {
					e.printStackTrace();
					ResponseMess = e.getLocalizedMessage();
					ResponseCode = -1;
					errorType = RequestErrorType.kErrorException;
				}
				finally {
					try {
						param.urlconn.disconnect();
					} catch (Exception e) {
					}
				}
				return param;
			}

			/* (Non-Javadoc)
			 * @see android.os.AsyncTask#onCancelled()
			 */
			@Override
			protected void onCancelled()
			{
				mCallback.onCancelled();
			}

			/* (Non-Javadoc)
			 * @see android.os.AsyncTask#onPostExecute(Result)
			 */
			@Override
			protected void onPostExecute(AsyncOtgParam result)
			{
				super.onPostExecute(result);
				if ( isCancelled() ) {
					mCallback.onCancelled();
				}
				else {
					if ( ResponseCode == 200 ) {
						/**
						 * Analyze as json ( see Format the server for the detailed information ).
						 */
						JSONArray items = null;
						try {
							items = (new JSONObject(ResponseMess)).getJSONArray(result.type);
						} catch (JSONException e) {
						}

						try {
							if ( items == null ) {
								items = new JSONArray(ResponseMess);
							}
							HashMap<String, Integer> mapItem = new HashMap<String, Integer>();
							for ( int i = 0; i < items.length(); i++ ) {
								JSONObject item = items.getJSONObject(i);
								String id = item.getString("id");
								int count = item.getInt("count");
								mapItem.put(id, count);
							}
							mCallback.onUpdateItemList(mapItem);
						} catch (JSONException e) {
							e.printStackTrace();
							mCallback.onRequestError(
									RequestErrorType.kErrorException,
									-1,
									e.getLocalizedMessage()
							);
						}
					}
					else if ( ResponseCode == 401 ) {
						/**
						 * Access Token has expired.
						 */
						mExpireTokenDate = null;
						mCallback.onExpiredToken();
					}
					else {
						mCallback.onRequestError(
								errorType,
								ResponseCode,
								ResponseMess
						);
					}
				}
				mOtgTask = null;
				mUrlConn = null;
			}
		};

		boolean bResult = true;
		if ( !isConnected() ) {
			bResult = false;
		}
		else if ( !mCompanionManager.isSignin() || strSessionId == null ) {
			bResult = false;
		}
		else {
			try {
				AsyncOtgParam param = new AsyncOtgParam();
				if ( cate == ItemCategory.kItemCategoryCard ) {
					param.type = "cards";
				}
				else {
					param.type = "jewels";
				}
				URL url = new URL(mServerUrl + "/items/" + mCompanionManager.getOnlineId() + "/" + param.type);
				mUrlConn = (HttpURLConnection) url.openConnection();
				param.urlconn = mUrlConn;
				/**
				 * Call the Server.
				 */
				mOtgTask.execute(param);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				if ( mUrlConn != null ) {
					mUrlConn.disconnect();
					mUrlConn = null;
				}
				bResult = false;
			} catch (IOException e) {
				e.printStackTrace();
				if ( mUrlConn != null ) {
					mUrlConn.disconnect();
					mUrlConn = null;
				}
				bResult = false;
			}
		}
		return bResult;
	}

	/******************************************************************************/
	// Ranking
	/******************************************************************************/

	/**
	 * Time period.
	 * @see #getRanking
	 * @see #registeredScore
	 */
	public enum RankingBoard {
		/*! Today. */
		kRankBoardToday,
		/*! The week. */
		kRankBoardThisWeek,
		/*! All time. */
		kRankBoardAllTime,
	};

	/**
	 * Retrieve ranking information.
	 * The result is passed to onRanking of KnackApiCallback.
	 * If an error occurs on the side of the server, either of onRequestError () callback
	 * or onExpiredToken () callback is issued.
	 * @param range Friends only or all users.
	 * @param type Type of score you want (today, this week, anytime best results).
	 * @param top It shows the position from where you want to keep track of the rank.
	 * (TOP details in Format [ 'from' ] item about the server )
	 * @param count Number of ranking can be tracked( Specifications place Server[ 'count' ] item See Format )
	 * @return true if processing is carried out, false if not performed.
	 * @see RankingBoard
	 */
	public boolean getRanking(final RankingFilter range,
						   final RankingBoard type,
						   final int top,
						   final int count)
	{
		mOtgTask = new AsyncTask<AsyncOtgParam, Void, AsyncOtgParam>() {
			private String ResponseMess = "";
			private int ResponseCode = 0;
			private RequestErrorType errorType = RequestErrorType.kErrorHttpStatus;
			private final String sessionId = strSessionId;
			private final int timeout = msecTimeout;

			/* (Non-Javadoc)
			 * @see android.os.AsyncTask#doInBackground(Params[])
			 */
			@Override
			protected AsyncOtgParam doInBackground(AsyncOtgParam... params)
			{
				AsyncOtgParam param = params[0];
				try {
					param.urlconn.setRequestMethod("GET");
					param.urlconn.setRequestProperty("Cache-Control", "no-store,no-cache");
					param.urlconn.setRequestProperty("X-SESSION", sessionId);
					param.urlconn.setConnectTimeout(timeout);
					param.urlconn.setReadTimeout(timeout);
					param.urlconn.connect();

					if ( !isCancelled() ) {
						ResponseCode = param.urlconn.getResponseCode();
						ResponseMess = "";
						BufferedReader reader = new BufferedReader(new InputStreamReader((ResponseCode < 400) ? param.urlconn.getInputStream() : param.urlconn.getErrorStream()));
						while ( !isCancelled() ) {
							String line = reader.readLine();
							if ( line == null ) {
								break;
							}
							ResponseMess += line;
						}
						reader.close();
					}
				}
				catch (SocketTimeoutException e) {
					e.printStackTrace();
					ResponseMess = e.getLocalizedMessage();
					ResponseCode = -1;
					errorType = RequestErrorType.kErrorTimeout;
				}
				catch (IOException e) {
					e.printStackTrace();
					ResponseMess = e.getLocalizedMessage();
					ResponseCode = -1;
					errorType = RequestErrorType.kErrorException;
				}
				finally {
					try {
						param.urlconn.disconnect();
					} catch (Exception e) {
					}
				}
				return param;
			}

			/* (Non-Javadoc)
			 * @see android.os.AsyncTask#onCancelled()
			 */
			@Override
			protected void onCancelled()
			{
				mCallback.onCancelled();
			}

			/* (Non-Javadoc)
			 * @see android.os.AsyncTask#onPostExecute(Result)
			 */
			@Override
			protected void onPostExecute(AsyncOtgParam result)
			{
				super.onPostExecute(result);
				if ( isCancelled() ) {
					mCallback.onCancelled();
				}
				else {
					// 204 skips parsing. Only the own user with rank and score -1 is reported.
					if ( ResponseCode == 200 || ResponseCode == 204 ) {
						try {
							Log.d(TAG, "<<<Response>>>\n" + ResponseMess + "\n");
							HashMap<String, RankingData> mapRank = new HashMap<String, RankingData>();
							boolean bAddOwn = true;
							String user = mCompanionManager.getOnlineId();
							JSONObject rootObject;

							if ( ResponseCode != 204 ) {
								rootObject = new JSONObject(ResponseMess);
								/**
								 * Retrieve the number of stored score from ScoreBoard.
								 */
								mAllScoreSize = rootObject.getInt("leaderboardSize");
								/**
								 * Get the score of a specific user.
								 */
								if ( rootObject.has("lookup") ) {
									JSONArray scores = rootObject.getJSONArray("lookup");
									// Lookup is added before the page, and addScore keeps only the
									// first entry for a name, so on a duplicate the lookup entry
									// wins.
									bAddOwn = addScore(scores, mapRank);
								}
								/**
								 * Obtain the scores page number.
								 */
								if ( rootObject.has("page") ) {
									JSONArray scores = rootObject.getJSONArray("page");
									boolean bResult = addScore(scores, mapRank);
									if ( !bResult ) {
										bAddOwn = false;
									}
								}
								/**
								 * When the friends ranking was requested,
								 * keep the sorted list and return the requested range.
								 */
								if ( mListFriends != null ) {
									// The full set is kept in mListFriends so later friends
									// requests can be sliced without the network.
									mListFriends = new ArrayList<Entry<String, RankingData>>(mapRank.entrySet());
									mAllScoreSize = mListFriends.size();
									if ( mAllScoreSize > 0 ) {
										Collections.sort(mListFriends,
															new Comparator<Entry<String, RankingData>>() {
																public int compare(Entry<String, RankingData> ent1,
																				   Entry<String, RankingData> ent2)
																{
																	RankingData item1 = ent1.getValue();
																	RankingData item2 = ent2.getValue();
																	// Ascending by rank, so index 0 is the best
																	// position.
																	return item1.rank - item2.rank;
																}
															}
										);
										// The own user is reported outside the slice too, as on the
										// kept-list path.
										RankingData own = mapRank.get(user);
										mapRank.clear();
										if ( own != null ) {
											mapRank.put(user, own);
										}
										for ( int i = 0; i < result.count; i++ ) {
											// result.score holds top here; see the parameters set
											// in getRanking.
											int num = result.score + i;
											if ( num >= mAllScoreSize ) {
												break;
											}
											Entry<String, RankingData> ent = mListFriends.get(num);
											if ( ent.getKey().equals(user) ) {
												myRank = ent.getValue().rank;
												myScore = ent.getValue().score;
												bAddOwn = false;
											}
											mapRank.put(ent.getKey(), ent.getValue());
										}
									}
								}
							}
							if ( bAddOwn ) {
								/**
								 * Add the own user without a ranking with rank and score -1.
								 */
								RankingData item = new RankingData();
								item.rank = myRank = -1;
								item.score = myScore = -1;
								mapRank.put(user, item);
							}
							/**
							 * Pass back the information to the caller.
							 */
							mCallback.onRanking(mapRank, mAllScoreSize);
						} catch (JSONException e) {
							e.printStackTrace();
							mCallback.onRequestError(
									RequestErrorType.kErrorException,
									-1,
									e.getLocalizedMessage()
							);
						}
					}
					else if ( ResponseCode == 404 ) {
						/**
						 * Add the own user without a registered score with rank and score -1.
						 */
						HashMap<String, RankingData> mapRank = new HashMap<String, RankingData>();
						RankingData item = new RankingData();
						myRank = item.rank = -1;
						myScore = item.score = -1;
						mapRank.put(mCompanionManager.getOnlineId(), item);
						mAllScoreSize = 0;
						mCallback.onRanking(mapRank, mAllScoreSize);
					}
					else if ( ResponseCode == 401 ) {
						/**
						 * Access Token has expired.
						 */
						mExpireTokenDate = null;
						mCallback.onExpiredToken();
					}
					else {
						mCallback.onRequestError(
								errorType,
								ResponseCode,
								ResponseMess
						);
					}
				}
				mOtgTask = null;
				mUrlConn = null;
			}

			private boolean addScore(JSONArray scores, HashMap<String, RankingData> mapRank)
			{
				boolean bAddOwn = true;
				try {
					String user = mCompanionManager.getOnlineId();
					/**
					 * Repeated to the results received.
					 */
					for ( int i = 0; i < scores.length(); i++ ) {
						JSONObject score = scores.getJSONObject(i);
						// Entries missing any of entrant, position or score are skipped without
						// error.
						if ( score.has("entrant") && score.has("position") && score.has("score")) {
							String userName = score.getString("entrant");
							/**
							 * Ignore if user name of already acquired.
							 */
							RankingData data = mapRank.get(userName);
							if ( data == null ) {
								/**
								 * Save retrieved score is stored.
								 */
								data = new RankingData();
								data.rank = score.getInt("position");
								data.score = score.getInt("score");
								if ( userName.equals(user) ) {
									myRank = data.rank;
									myScore = data.score;
									// Returning false means the own user was found and must not be
									// added again with -1.
									bAddOwn = false;
								}
								mapRank.put(userName, data);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					mCallback.onRequestError(
							RequestErrorType.kErrorException,
							-1,
							e.getLocalizedMessage()
					);
				}
				return bAddOwn;
			}
		};

		boolean bResult = true;
		if ( !isConnected() ) {
			bResult = false;
		}
		else if ( !mCompanionManager.isSignin() || strSessionId == null ) {
			bResult = false;
		}
		else {
			try {
				// The board is chosen from the current time, while registeredScore uses the
				// caller's endTime.
				String boardName = getBoardName(type, new Date());
				String strUrl = mServerUrl + "/rankings/" + boardName;
				// A non-null mListFriends tells onPostExecute that the response is a friends
				// ranking to be sorted and sliced locally; the all-users branch sets it to null so
				// the server page goes through unchanged.
				if ( range == RankingFilter.kRankFilterFriend ) {
					// chkTime is 300000 ms, five minutes, before now, and is compared with the
					// time of the last friends request to the server. A kept list of the same
					// board is served for those five minutes; an empty one is asked for again.
					Date chkTime = new Date(System.currentTimeMillis() - 300000);
					String user = mCompanionManager.getOnlineId();
					if ( mListFriends == null || mListFriends.isEmpty() || chkTime.after(mDateGetFriends) || !boardName.equals(mBoardFriends) ) {
						/**
						 * Request the friends ranking from the server
						 * and save the time of the request.
						 */
						mDateGetFriends = new Date();
						mBoardFriends = boardName;
						// The empty list is only a marker until onPostExecute replaces it with the
						// sorted entries from the response.
						mListFriends = new ArrayList<Entry<String, RankingData>>();
						// The friends URL carries the own online ID and no from or count. The
						// whole set comes back and top and count are applied on the client.
						strUrl = strUrl + "/" + user;
					}
					else {
						/**
						 * Getting friend's ranking from ScoreBoard has already been completed.
						 */
						HashMap<String, RankingData> mapRank = new HashMap<String, RankingData>();
						boolean bAddOwn = true;
						// top is a 0-based index into the rank-sorted friends list, and the loop
						// stops at its end. With 4 entries, top 2 and count 5 give indices 2 and
						// 3.
						for ( int i = 0; i < count; i++ ) {
							int num = top + i;
							if ( num >= mAllScoreSize ) {
								break;
							}
							Entry<String, RankingData> ent = mListFriends.get(num);
							if ( ent.getKey().equals(user) ) {
								bAddOwn = false;
							}
							mapRank.put(ent.getKey(), ent.getValue());
						}
						// Outside the requested slice, the own user is still reported, with the
						// last rank and score seen, which are -1 if none was ever seen.
						if ( bAddOwn ) {
							/**
							 * Add the own user with the last known rank and score.
							 */
							RankingData item = new RankingData();
							item.rank = myRank;
							item.score = myScore;
							mapRank.put(user, item);
						}
						/**
						 * Send back information to the caller.
						 */
						mCallback.onRanking(mapRank, mAllScoreSize);
						return true;
					}
				}
				else {
					mListFriends = null;
					/**
					 * Build URL command.
					 */
					strUrl += "?from=" + top + "&count=" + count + "&lookupId=" + mCompanionManager.getOnlineId();
				}
				URL url = new URL(strUrl);
				mUrlConn = (HttpURLConnection) url.openConnection();
				AsyncOtgParam param = new AsyncOtgParam();
				param.urlconn = mUrlConn;
				// In getRanking, param.score carries top, the start index for the friends slice,
				// not a score.
				param.score = top;
				param.count = count;
				/**
				 * Server Call.
				 */
				mOtgTask.execute(param);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				if ( mUrlConn != null ) {
					mUrlConn.disconnect();
					mUrlConn = null;
				}
				bResult = false;
			} catch (IOException e) {
				e.printStackTrace();
				if ( mUrlConn != null ) {
					mUrlConn.disconnect();
					mUrlConn = null;
				}
				bResult = false;
			}
		}
		return bResult;
	}

	/**
	 * Ranking filter.
	 * @see #getRanking
	 */
	public enum RankingFilter
	{
		/*! Of friends */
		kRankFilterFriend,
		/*! All users */
		kRankFilterAll
	};

	/**
	 * Save the specified score to the today, this week and all time rankings in turn.
	 * onRegisteredScoreSucceeded() is called back when all of them have been saved.
	 * If an error occurs on the side of the server, either of onRequestError () callback
	 * or onExpiredToken () callback is issued.
	 * @param score Score have to save.
	 * @param endTime Date used to select the ranking boards.
	 * @return true if processing is carried out, false if not performed.
	 */
	public boolean registeredScore(int score, final Date endTime)
	{
		boolean bResult = true;
		if ( !isConnected() ) {
			bResult = false;
		}
		else if ( !mCompanionManager.isSignin() || strSessionId == null ) {
			bResult = false;
		}
		else {
			// Only the first board is requested here; the rest of the chain runs from
			// onPostExecute in registeredScoreSub.
			bResult = registeredScoreSub(RankingBoard.kRankBoardToday, score, endTime);
		}
		return bResult;
	}

	private String getBoardName(RankingBoard boardType, Date date)
	{
		String boardName;
		if ( boardType == RankingBoard.kRankBoardToday ) {
			SimpleDateFormat sdf = new SimpleDateFormat( "dd-MM-yyyy" );
			boardName = sdf.format(date);
		}
		else if ( boardType == RankingBoard.kRankBoardThisWeek ) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			int year = cal.get(Calendar.YEAR);
			int week = getWeekOfYear(date);
			// Week 0 means the date falls before the year's first Monday. The board then takes the
			// previous year and that year's December 31 week, so both parts of the name name the
			// same week.
			if ( week <= 0 ) {
				year--;
				cal.set(Calendar.YEAR, year);
				cal.set(Calendar.MONTH, Calendar.DECEMBER);
				cal.set(Calendar.DATE, 31);
				week = getWeekOfYear(cal.getTime());
			}
			// Name format is "<year>-week<n>", for example a year followed by "-week2". The year
			// and week come from the device's default time zone, like the daily "dd-MM-yyyy" name.
			boardName = year + "-week" + week;
		}
		else {
			boardName = "alltime";
		}
		return boardName;
	}

	private int getWeekOfYear(Date date) {
		// Days before the first Monday keep week 0, which getBoardName treats as the last week of
		// the previous year.
		int nWeek = 0;
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// The day of year is read before the calendar is moved to January 1, which the lines below
		// need for the first Monday.
		int nDay = cal.get(Calendar.DAY_OF_YEAR);
		cal.set(Calendar.MONTH, Calendar.JANUARY);
		cal.set(Calendar.DATE, 1);
		// Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so 10 minus it gives the day
		// of year of the first Monday, taken modulo 7. If January 1 is a Monday, 10 - 2 = 8
		// becomes 1; if it is a Sunday, 9 >7 becomes 2; if it is a Tuesday, it is 7.
		int nFirstMonday = 10 - cal.get(Calendar.DAY_OF_WEEK);
		if( nFirstMonday > 7 ) {
			nFirstMonday -= 7;
		}
		if ( nDay >= nFirstMonday ) {
			// Weeks start on Monday and count from 1. With the first Monday on day 5, day 12 gives
			// (12 - 5) / 7 + 1 = 2.
			nWeek = ((nDay - nFirstMonday) / 7) + 1;
		}
		return nWeek;
	}

	private boolean registeredScoreSub(final RankingBoard boardType, final int score, final Date date)
	{
		mOtgTask = new AsyncTask<AsyncOtgParam, Void, AsyncOtgParam>() {
			private String ResponseMess = "";
			private int ResponseCode = 0;
			private RequestErrorType errorType = RequestErrorType.kErrorHttpStatus;
			private final String onlineId = mCompanionManager.getOnlineId();
			private final String sessionId = strSessionId;
			// Captured when the task is created, together with the online ID and session, so the
			// request does not depend on later changes to the fields.
			private final Date registDate = date;
			private final int timeout = msecTimeout;

			/* (Non-Javadoc)
			 * @see android.os.AsyncTask#doInBackground(Params[])
			 */
			@Override
			protected AsyncOtgParam doInBackground(AsyncOtgParam... params)
			{
				AsyncOtgParam param = params[0];
				try {
					param.urlconn.setRequestMethod("POST");
					param.urlconn.setRequestProperty("Cache-Control", "no-store,no-cache");
					param.urlconn.setRequestProperty("X-SESSION", sessionId);
					param.urlconn.setConnectTimeout(timeout);
					param.urlconn.setReadTimeout(timeout);
					param.urlconn.setDoOutput(true);
					PrintStream ps = new PrintStream(param.urlconn.getOutputStream());
					// Form body, for example "user=<online id>&score=1500".
					ps.printf("user=" + onlineId + "&score=" + String.valueOf(param.score));
					ps.close();

					param.urlconn.connect();
					if ( !isCancelled() ) {
						ResponseCode = param.urlconn.getResponseCode();
						// On 200 the body is not read, since success needs no content.
						if ( ResponseCode != 200 ) {
							ResponseMess = "";
							BufferedReader reader = new BufferedReader(new InputStreamReader((ResponseCode < 400) ? param.urlconn.getInputStream() : param.urlconn.getErrorStream()));
							while ( !isCancelled() ) {
								String line = reader.readLine();
								if ( line == null ) {
									break;
								}
								ResponseMess += line;
							}
							reader.close();
						}
					}
				}
				catch (SocketTimeoutException e) {
					e.printStackTrace();
					ResponseMess = e.getLocalizedMessage();
					ResponseCode = -1;
					errorType = RequestErrorType.kErrorTimeout;
				}
				catch (IOException e) {
					e.printStackTrace();
					ResponseMess = e.getLocalizedMessage();
					ResponseCode = -1;
					errorType = RequestErrorType.kErrorException;
				}
				finally {
					try {
						param.urlconn.disconnect();
					} catch (Exception e) {
					}
				}
				return param;
			}

			/* (Non-Javadoc)
			 * @see android.os.AsyncTask#onCancelled()
			 */
			@Override
			protected void onCancelled()
			{
				mCallback.onCancelled();
			}

			/* (Non-Javadoc)
			 * @see android.os.AsyncTask#onPostExecute(Result)
			 */
			@Override
			protected void onPostExecute(AsyncOtgParam result)
			{
				super.onPostExecute(result);
				if ( isCancelled() ) {
					mCallback.onCancelled();
				}
				else {
					if ( ResponseCode == 200 ) {
						// A score is saved to the today, this week and all time boards in that
						// order, each step started only after the previous one returned 200.
						// onRegisteredScoreSucceeded comes only after the third.
						switch ( result.board ) {
							case kRankBoardToday:
								// The same registDate is passed on, so all three boards are chosen
								// from one date even if the day changes meanwhile.
								if ( !registeredScoreSub(RankingBoard.kRankBoardThisWeek, result.score, registDate) ) {
									// The next step could not be started, for example when offline
									// or without a session. Boards already written keep the score.
									mCallback.onRequestError(
										RequestErrorType.kErrorHttpRequest,
										-1,
										"Failed to register the score."
									);
								}
								break;
							case kRankBoardThisWeek:
								if ( !registeredScoreSub(RankingBoard.kRankBoardAllTime, result.score, registDate) ) {
									mCallback.onRequestError(
											RequestErrorType.kErrorHttpRequest,
											-1,
											"Failed to register the score."
									);
								}
								break;
							case kRankBoardAllTime:
								mCallback.onRegisteredScoreSucceeded();
								break;
							default:
								mCallback.onRequestError(
										RequestErrorType.kErrorHttpRequest,
										-1,
										"Failed to register the score."
								);
								break;
						}
					}
					else if ( ResponseCode == 401 ) {
						/**
						 * Access Token has expired.
						 */
						mExpireTokenDate = null;
						mCallback.onExpiredToken();
					}
					else {
						mCallback.onRequestError(
								errorType,
								ResponseCode,
								ResponseMess
						);
					}
				}
				mOtgTask = null;
				mUrlConn = null;
			}
		};

		boolean bResult = true;
		if ( !isConnected() ) {
			bResult = false;
		}
		else if ( !mCompanionManager.isSignin() || strSessionId == null ) {
			bResult = false;
		}
		else {
			try {
				String boardName = getBoardName(boardType, date);
				String strUrl = mServerUrl + "/rankings/" + boardName;
				URL url = new URL(strUrl);
				mUrlConn = (HttpURLConnection) url.openConnection();
				AsyncOtgParam param = new AsyncOtgParam();
				param.urlconn = mUrlConn;
				param.score = score;
				param.board = boardType;
				/**
				 * Server Call.
				 */
				mOtgTask.execute(param);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				if ( mUrlConn != null ) {
					mUrlConn.disconnect();
					mUrlConn = null;
				}
				bResult = false;
			} catch (IOException e) {
				e.printStackTrace();
				if ( mUrlConn != null ) {
					mUrlConn.disconnect();
					mUrlConn = null;
				}
				bResult = false;
			}
		}
		return bResult;
	}

	/******************************************************************************/
	// Retrieve user profile.
	/******************************************************************************/

	/**
	 * Response to a request to obtain a user profile thread class.
	 */
	class GetProfilesTask extends AsyncTask <ArrayList<String>, Void, AsyncProfResult>
	{
		private static final int ERROR_CODE_BY_SERVER_ERROR_CODE_BASE =  0x82000000;
		/**
		 * 0x82000000 + 0x00200202 = 0x82200202, which is negative as an int.
		 */
		private static final int ERROR_EXPIRED_ACCESS_TOKEN_CODE_BY_SERVER_ERROR = (ERROR_CODE_BY_SERVER_ERROR_CODE_BASE + 0x00200202);

		protected String ErrorMess = null;
		protected int ResponseCode = 0;
		protected int ErrorCode = 0;
		public int allUsers = 0;
		public ArrayList<String> restUsers = null;
		private RequestErrorType ErrorType = RequestErrorType.kErrorHttpStatus;

		@Override
		protected AsyncProfResult doInBackground(ArrayList<String>... params)
		{
			ArrayList<String> param = params[0];
			final AndroidHttpClient client = AndroidHttpClient.newInstance("USER_AGENT");
			AsyncProfResult response = null;
			try {
				String url = null;
				int num = param.size();
				// Two or more IDs use one query, for example
				// "v1/profiles?onlineId=a,b&fields=...". One ID uses
				// "v1/users/a/profile?fields=...". The list must hold at least one ID.
				if ( num > 1 ) {
					url = "v1/profiles?onlineId=";
					for ( int i = 0; i < num; i++ ) {
						url += param.get(i);
						if ( i < num - 1 ) {
							url += ",";
						}
					}
					// "&" so the fields parameter follows the ID list; the single-user URL already
					// ends in "?".
					url += "&";
				}
				else {
					url = "v1/users/" + param.get(0) + "/profile?";
				}
				url += "fields=onlineId,avatarUrl,personalDetail&avatarSize=s";
				/**
				 * PSN WebApi Send a command and retrieve the results.
				 */
				response = (AsyncProfResult)mCompanionManager.psnWebApiSendRequest(
															"userProfile",
															client,
															new HttpGet(url),
															new ProfileResponseHandler()
				);
			} catch (ProfileException e) {
				// ProfileException extends ClientProtocolException, an IOException, so it must be
				// caught before the IOException clause.
				e.printStackTrace();
				ErrorMess = e.getLocalizedMessage();
				ErrorCode = e.getErrorCode();
				ErrorType = e.getErrorType();
			} catch (CompanionUtilWebApiException e) {
				e.printStackTrace();
				ErrorMess = e.getLocalizedMessage();
				ErrorCode = e.getError();
				ErrorType = RequestErrorType.kErrorCompanionWebApi;
			} catch (CompanionUtilNotSigninException e) {
				e.printStackTrace();
				ErrorMess = e.getLocalizedMessage();
				ErrorCode = -1;
				ErrorType = RequestErrorType.kErrorCompanionWebApi;
			} catch (IOException e) {
				e.printStackTrace();
				ErrorMess = e.getLocalizedMessage();
				ErrorCode = -1;
				ErrorType = RequestErrorType.kErrorException;
			} catch (URISyntaxException e) {
				e.printStackTrace();
				ErrorMess = e.getLocalizedMessage();
				ErrorCode = -1;
				ErrorType = RequestErrorType.kErrorException;
			}
			finally {
				try {
					// The client is closed on every path, including errors.
					client.close();
				} catch (Exception e) {
				}
			}
			return response;
		}

		/* (Non-Javadoc)
		 * @see android.os.AsyncTask#onCancelled()
		 */
		@Override
		protected void onCancelled()
		{
			mCallback.onCancelled();
		}

		protected void CheckErrorCode()
		{
			// Only these two companion error codes count as an expired token; any other error goes
			// to onRequestError.
			if ( ErrorType == RequestErrorType.kErrorCompanionWebApi &&
				 ((ErrorCode == 2105858 ||
				  (ErrorCode == ERROR_EXPIRED_ACCESS_TOKEN_CODE_BY_SERVER_ERROR)) )) {
				Log.d(TAG, "ExpiredToken");
				mExpireTokenDate = null;
				mCallback.onExpiredToken();
			}
			else {
				mCallback.onRequestError(
						ErrorType,
						ErrorCode,
						ErrorMess
				);
			}
		}
	}

	/**
	 * Exception thrown while analyzing the server response of the user profile request.
	 */
	class ProfileException extends ClientProtocolException
	{
		private static final long serialVersionUID = 7613767361994572991L;

		private RequestErrorType mErrorType;
		private int mErrorCode;

		public ProfileException(String mess, RequestErrorType errorType, int errorCode) {
			super(mess);
			mErrorType = errorType;
			mErrorCode = errorCode;
		}

		public int getErrorCode() {
			return mErrorCode;
		}

		public RequestErrorType getErrorType() {
			return mErrorType;
		}
	}

	class ProfileResponseHandler implements ResponseHandler<AsyncProfResult> {

		@Override
		public AsyncProfResult handleResponse(HttpResponse response) throws ClientProtocolException, IOException
		{
			if ( response == null ) {
				throw new ProfileException("illegal server response body.",
											RequestErrorType.kErrorHttpRequest,
											-1);
			}
			// Get the status code of the response
			int statusCode = response.getStatusLine().getStatusCode();
			// Check whether the status code of the response is normal or not
			if ((statusCode >= 200 && statusCode < 300)
				|| (statusCode >= 400 && statusCode < 500) ) {
				// 4xx bodies are parsed too, so an "error" object in them reaches CheckErrorCode
				// with its server code. A 4xx without one, and any other status, falls through to
				// kErrorHttpStatus with the status code.
				try {
					String jsonData = EntityUtils.toString(response.getEntity(),"UTF-8");
					JSONObject rootObject = new JSONObject(jsonData);
					if ( rootObject.has("error") ) {
						JSONObject errorObject = rootObject.getJSONObject("error");
						throw new ProfileException(errorObject.getString("message"),
												RequestErrorType.kErrorCompanionWebApi,
												errorObject.getInt("code"));
					}
					else {
						if ((statusCode >= 200 && statusCode < 300)) {
							AsyncProfResult data = new AsyncProfResult();
							HashMap<String, ProfileValue> profiles = data.getProfiles();
							/**
							 * Obtained the profiles of several users ?
							 */
							if ( rootObject.has("profiles") ) {
								JSONArray arrayProfiles = rootObject.getJSONArray("profiles");
								for( int i = 0; i < arrayProfiles.length(); i++ ) {
									ProfileValue prof = new ProfileValue();
									String onlineId = GetProfile(arrayProfiles.getJSONObject(i), prof);
									profiles.put(onlineId, prof);
								}
							}
							else {
								ProfileValue prof = new ProfileValue();
								/**
								 * Retrieve values from json data.
								 */
								String onlineId = GetProfile(rootObject, prof);
								profiles.put(onlineId, prof);
							}
							return data;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					throw new ProfileException("illegal server response body.",
							RequestErrorType.kErrorJsonSerialize,
							-1);
				}
			}
			throw new ProfileException("The server response code error.",
										RequestErrorType.kErrorHttpStatus,
										statusCode);
		}

		/**
		 * Get the profile information from the json data obtained from the PSN.
		 * @param item json data of user data
		 * @param profile
		 * @return The online ID of the user.
		 * @throws ProfileException
		 */
		private String GetProfile(JSONObject item, ProfileValue profile) throws ProfileException
		{
			try {
				/**
				 * Get the online ID of the user.
				 */
				String onlineId = item.getString("onlineId");
				profile.mName = null;
				profile.mImageUrl = null;
				if ( item.has("personalDetail") ) {
					JSONObject detail = item.getJSONObject("personalDetail");
					// Once personalDetail is present the name is "" rather than null, even if it
					// holds no name fields.
					profile.mName = "";
					if ( detail.has("firstName") ) {
						profile.mName += detail.getString("firstName");
					}
					if ( detail.has("middleName") ) {
						// Parts are joined with single spaces, skipping missing ones; first "A"
						// and last "C" give "A C".
						if ( profile.mName.length() > 0 ) {
							profile.mName += " ";
						}
						profile.mName += detail.getString("middleName");
					}
					if ( detail.has("lastName") ) {
						if ( profile.mName.length() > 0 ) {
							profile.mName += " ";
						}
						profile.mName += detail.getString("lastName");
					}
					if ( detail.has("profilePictureUrl") ) {
						profile.mImageUrl = detail.getString("profilePictureUrl");
					}
				}
				// avatarUrl is used only when profilePictureUrl is absent or empty.
				if ( profile.mImageUrl == null || profile.mImageUrl.length() <= 0 ) {
					/*
					* Checks the field of avatarUrl. */
					if (item.has("avatarUrl")) {
						profile.mImageUrl = item.getString("avatarUrl");
					}
				}
				/**
				 * Return the user ID.
				 */
				return onlineId;
			} catch (JSONException e) {
				e.printStackTrace();
				throw new ProfileException("illegal server response body.",
						RequestErrorType.kErrorJsonSerialize,
						-1);
			}
		}
	};

	/**
	 * User profile.
	 * This is an attribute value of the list, a map.
	 */
	public class ProfileValue
	{
		/*! User name. */
		public String	mName = null;
		/*! Avatar URL. */
		public String	mImageUrl = null;
	};

	/**
	 * Result of the thread that acquires the user profiles, a map from online ID to profile.
	 */
	public class AsyncProfResult
	{
		private HashMap<String, ProfileValue> mProfiles = new HashMap<String, ProfileValue>();

		public HashMap<String, ProfileValue> getProfiles()
		{
			return mProfiles;
		}
	};

	/**
	 * User profile retrieval processing, calling itself again for the rest of the users.
	 * @param profiles Online IDs whose profiles to get. (Requested 50 at a time)
	 * @param allUsers The number of profiles already got. (For call back later).
	 * @return true Requested successfully.
	 */
	protected boolean getProfilesSub(final List<String> profiles,
									 final int allUsers)
	{
		mProfileTask = new GetProfilesTask() {
			@Override
			protected void onPostExecute(AsyncProfResult result)
			{
				super.onPostExecute(result);
				if ( isCancelled() ) {
					mCallback.onCancelled();
				}
				else {
					// A null ErrorMess means doInBackground caught nothing.
					if ( ErrorMess == null ) {
						HashMap<String, ProfileValue> profiles = result.getProfiles();
						ProfileValue prof;
						for ( Iterator<String> it = profiles.keySet().iterator(); it.hasNext(); ) {
							String onlineID = it.next();
							prof = profiles.get(onlineID);
							/**
							 * Profile has been acquired and sent back to the caller.
							 */
							mCallback.onProfile(
									onlineID,
									prof.mName,
									prof.mImageUrl
							);
							// allUsers here is the GetProfilesTask field, which shadows the
							// getProfilesSub parameter of the same name; getProfilesSub seeds it
							// at the task's creation, so it counts profiles returned across all
							// batches, not IDs requested.
							allUsers++;
						}
						/**
						 * No. remaining user data is acquired ?
						 */
						if ( restUsers != null ) {
							/**
							 * It is again invoked to get the profile of the rest.
							 */
							if ( !getProfilesSub(restUsers, allUsers) ) {
								mCallback.onRequestError(
										RequestErrorType.kErrorUnknown,
										-1,
										"Failed to getProfiles."
								);
							}
							return;
						}
						/**
						 * ProfileEnd will send back the result acquisition.
						 */
						mCallback.onProfileEnd(allUsers);
					}
					else {
						CheckErrorCode();
					}
				}
				mProfileTask = null;
			}
		};

		boolean bResult = true;
		try {
			ArrayList<String> restUsers = null;
			int num = profiles.size();
			/**
			 * More than 50 users are requested later.
			 */
			if ( num > 50 ) {
				restUsers = new ArrayList<String>();
			}
			/**
			 * Request the profiles of the first 50 users now.
			 */
			ArrayList<String> users = new ArrayList<String>();
			int i = 0;
			String onlineID;
			Iterator<String> it = profiles.iterator();
			while ( it.hasNext() ) {
				onlineID = it.next();
				// The first 50 IDs, in list order, go in this batch; the rest wait for the next
				// call.
				if ( i < 50 ) {
					users.add(onlineID);
				}
				else {
					restUsers.add(onlineID);
				}
				i++;
			}
			/**
			 * If remaining number of the user, put that to call properly to get the profile later.
			 */
			if ( restUsers != null ) {
				mProfileTask.restUsers = restUsers;
			}
			else {
				mProfileTask.restUsers = null;
			}
			mProfileTask.allUsers = allUsers;
			/**
			 * Profile data acquisition request.
			 */
			mProfileTask.execute(users);
		} catch (Exception e) {
			e.printStackTrace();
			bResult = false;
		}
		return bResult;
	}

	/**
	 * Get a profile of your friend.
	 * If you hit the getProfiles() method, KnackApiCallback instance onProfile () callback from
	 * class you specified in Initialize function is issued.
	 * @param users Array of user IDs whose profiles to get (requested 50 at a time).
	 * @return true Requested successfully.
	 */
	public boolean getProfiles(String [] users)
	{
		boolean bResult = true;
		if ( !isConnected() ) {
			bResult = false;
		}
		else if ( !mCompanionManager.isSignin() ) {
			bResult = false;
		}
		else {
			bResult = getProfilesSub(Arrays.asList(users), 0);
		}
		return bResult;
	}

	/**
	 * Get your own profile.
	 */
	private boolean getMyProfile()
	{
		mProfileTask = new GetProfilesTask() {
			@Override
			protected void onPostExecute(AsyncProfResult result)
			{
				super.onPostExecute(result);
				if ( isCancelled() ) {
					mCallback.onCancelled();
				}
				else {
					if ( ErrorMess == null ) {
						HashMap<String, ProfileValue> profiles = result.getProfiles();
						ProfileValue prof = profiles.get(mCompanionManager.getOnlineId());
						if ( prof != null ) {
							myName = prof.mName;
							myImageUrl = prof.mImageUrl;
						}
						else {
							// If the response lacks the own ID, the online ID stands in as the
							// name.
							myName = mCompanionManager.getOnlineId();
							myImageUrl = null;
						}
						// The server login starts only after the profile arrives, which keeps the
						// sign-in order described in resultCallback.
						if ( !authServer() ) {
							mCallback.onSigninFailed();
						}
					}
					else {
						CheckErrorCode();
					}
				}
				mProfileTask = null;
			}
		};

		// Returns false without a callback when offline or not signed in. resultCallback reports
		// onSigninFailed.
		boolean bResult = false;
		if ( isConnected() && mCompanionManager.isSignin() ) {
			try {
				ArrayList<String> users = new ArrayList<String>();
				users.add(mCompanionManager.getOnlineId());

				mProfileTask.execute(users);
				bResult = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bResult;
	}
};
