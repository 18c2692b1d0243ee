package com.ralverio.wwsj.knackapi;

import java.util.HashMap;

/**
 * Every method returns void, so results and failures reach the implementer only through these
 * arguments.
 */
public interface WwsjKnackApiCallback {
	/**
	 * Reordering these constants changes their ordinal() and compareTo() results for any code that
	 * depends on them.
	 */
	public enum NetworkStatus {
		kReachableDormant,	// 端末のNetwork接続がオフライン
		kReachableNon,		// 端末のNetwork接続可能・接続先NetworkがInternet接続なし
		kReachableWifi,		// 端末のNetwork経由でWi-Fi利用
		kReachableMobile,	// 端末のNetwork経由で移動体通信利用
	}

	public enum RequestErrorType {
		kErrorUnknown,
		kErrorCompanionSdk,
		kErrorCompanionWebApi,
		kErrorHttpStatus,
		kErrorHttpRequest,
		kErrorHttpConnection,
		kErrorJsonSerialize,
		kErrorException,
		kErrorTimeout,
	}

	/**
	 * Fields are public and mutable with no constructor, so both read as 0 until assigned.
	 */
	public class RankingData {
		public int rank;
		public int score;
	}

	// Library is initialized, and get PSN active user profile.
	void onSigninFailed();
	void onSigninSucceeded(String onlineId);

	// Called when acquired profiles.
	void onProfile(String onlineId,String name,String profilePictureUrl);
	// Called finished to update all profiles of rankings.
	void onProfileEnd(int finishedCount);

	// Called finished to update list of user's items (stickers, pages, gachas, ...).
	void onUpdateItemList(HashMap<String,Integer> itemList);

	// Called finished to update rankings of score. rankingList, totalCountOfRanking
	void onRanking(HashMap<String,RankingData> rankingList,int total);

	void onPsnSigninFinish();

	void onRegisteredScoreSucceeded();

	void onResetSucceeded();

	// Called when PSN's access token is expired.
	void onExpiredToken();

	// Network reachability is changed. networkStatus
	void onChangeNetworkStatus(NetworkStatus networkStatus);

	// Cancelled request.
	void onCancelled();

	// Error during request.
	void onRequestError(RequestErrorType error,int errorCode,String errorText);
}
