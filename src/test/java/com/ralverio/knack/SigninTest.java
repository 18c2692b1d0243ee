package com.ralverio.knack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.ralverio.companionutil.CompanionUtilManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

public class SigninTest extends GameCase {

	@Before
	public void users() {
		server.addUser("alice", "tok-a", "Alice", "Liddell", "bob");
		server.addUser("bob", "tok-b", "Bob", "Builder");
	}

	/** The sign-in screen that the activity started last, checked for its action and request code. */
	static Intent screen(Activity activity, int requestCode) {
		StartLauncher.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(CompanionUtilManager.ACTION_SIGNIN, screen.intent.getAction());
		assertEquals(requestCode, screen.requestCode);
		return screen.intent;
	}

	/** Plays the sign-in screen: the user signs in with this online ID and access token. */
	static void answer(Activity activity, Intent screen, String onlineId, String token) {
		shadowOf(activity).receiveResult(screen, Activity.RESULT_OK,
				new Intent().putExtra(CompanionUtilManager.EXTRA_ONLINE_ID, onlineId).putExtra(CompanionUtilManager.EXTRA_ACCESS_TOKEN, token));
	}

	/** Signs alice in as the engine does, through reqSignIn and the screen. */
	static void signIn(Activity activity, GameThread thread) {
		int from = Engine.log().size();
		thread.reqSignIn();
		answer(activity, screen(activity, 516), "alice", "tok-a");
		waitFor(from, "JniGameMainOnSigninSucceeded alice");
	}

	/** Plays the main looper until the engine got this call after index from. */
	static void waitFor(int from, String call) {
		StartLauncher.until(() -> since(from).contains(call));
	}

	private static void goOffline(Activity activity) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void goingOfflineCancelsTheRequestInFlight() {
		signIn(activity, thread);
		assertTrue(thread.isOnline());
		int from = Engine.log().size();
		// The server is held, so the item list request stays in flight.
		synchronized ( server ) {
			assertTrue(thread.getItemList());
			goOffline(activity);
			waitFor(from, "JniGameMainOnCancelled");
		}
		assertFalse(thread.isOnline());
		assertFalse(thread.getItemList());
		assertEquals(Arrays.asList("JniGameMainOnCancelled"), since(from));
	}

	@Test
	public void signInGoesFromScreenToProfileToServerLogin() {
		assertFalse(thread.isSignIn());
		signIn(activity, thread);
		assertTrue(thread.isSignIn());
		List<String> requests = server.requests();
		assertEquals(2, requests.size());
		assertTrue(requests.get(0).startsWith("GET /v1/users/alice/profile?"));
		assertEquals("POST /login/token", requests.get(1));

		// Signed in with a live token: nothing more to do.
		thread.reqSignIn();
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void cancelledAndFailedSignIns() {
		int from = Engine.log().size();
		thread.reqSignIn();
		shadowOf(activity).receiveResult(screen(activity, 516), Activity.RESULT_CANCELED, null);
		waitFor(from, "JniGameMainOnCancelled");

		thread.reqSignIn();
		shadowOf(activity).receiveResult(screen(activity, 516), 7, null);
		waitFor(from, "JniGameMainOnSigninFailed");

		// The server logs in bob: the token is not the one of the online ID signed in.
		thread.reqSignIn();
		answer(activity, screen(activity, 516), "alice", "tok-b");
		StartLauncher.until(() -> since(from).size() == 3);
		assertEquals(Arrays.asList("JniGameMainOnCancelled", "JniGameMainOnSigninFailed", "JniGameMainOnSigninFailed"), since(from));
		assertFalse(thread.isSignIn());
	}

	@Test
	public void networkCancelServerErrorAndExpiredSession() {
		int from = Engine.log().size();
		// The server is held, so the own profile request stays in flight.
		synchronized ( server ) {
			thread.reqSignIn();
			answer(activity, screen(activity, 516), "alice", "tok-a");
			thread.networkCancel();
		}
		waitFor(from, "JniGameMainOnCancelled");
		assertFalse(server.requests().contains("POST /login/token"));
		assertFalse(thread.isSignIn());

		signIn(activity, thread);
		server.putItem("alice", "cards", "c1", 2);
		server.expireSessions();
		from = Engine.log().size();
		assertTrue(thread.getItemList());
		answer(activity, screen(activity, 516), "alice", "tok-a");
		waitFor(from, "JniGameMainResultSuccess");
		assertEquals(Arrays.asList("JniGameMainUpdateItemList c1 2", "JniGameMainResultSuccess"), since(from));
		List<String> requests = server.requests();
		assertEquals("GET /items/alice/cards", requests.get(requests.size() - 5));
		assertEquals(Arrays.asList("POST /login/token", "GET /items/alice/cards", "GET /items/alice/jewels"), requests.subList(requests.size() - 3, requests.size()));

		server.stop();
		from = Engine.log().size();
		assertTrue(thread.getItemList());
		waitFor(from, "JniGameMainOnRequestError");
	}

	@Test
	public void unknownTokenAtServerLogin() throws Exception {
		int from = Engine.log().size();
		thread.reqSignIn();
		answer(activity, screen(activity, 516), "alice", "tok-a");
		// The token is revoked once the own profile has come back, before the server login.
		AsyncTask<?, ?, ?> profile = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "knackApi"), "mProfileTask");
		profile.get(10, TimeUnit.SECONDS);
		server.setToken("alice", "tok-new");
		waitFor(from, "JniGameMainOnRequestError");
		assertEquals(Arrays.asList("JniGameMainOnRequestError"), since(from));
		assertEquals("POST /login/token", server.requests().get(1));
		assertFalse(thread.isSignIn());
	}

	@Test
	public void profileApi401SignsInAgainAndRepeatsTheRequest() {
		signIn(activity, thread);
		server.putScore("alltime", "alice", 200);
		thread.createRankingList(0, 0, 0, 0);
		// The profile web API no longer takes the old token: expired, signed in again, ranking repeated.
		server.setToken("alice", "tok-a2");
		int from = Engine.log().size();
		int sent = server.requests().size();
		assertTrue(thread.updateRankingList(1, 2));
		answer(activity, screen(activity, 516), "alice", "tok-a2");
		waitFor(from, "JniGameMainGetRankingSucceed 1");
		assertEquals(Arrays.asList("JniGameMainGetRankingSucceed 1"), since(from));
		List<String> requests = server.requests().subList(sent, sent + 6);
		assertTrue(requests.get(0).startsWith("GET /rankings/alltime?from=0&count=20&lookupId=alice"));
		assertTrue(requests.get(1).startsWith("GET /v1/users/alice/profile?"));
		assertTrue(requests.get(2).startsWith("GET /v1/users/alice/profile?"));
		assertEquals("POST /login/token", requests.get(3));
		assertEquals(requests.get(0), requests.get(4));
		assertTrue(requests.get(5).startsWith("GET /v1/users/alice/profile?"));
	}
}
