/*
 * Calls the activity's WwsjKnackApi directly, after signing in as alice, for operations the
 * activity is not driven through here: user name and avatar, adding items, resetting the user, the
 * request timeout, switching user and batched profile lookups. Results are checked both in the
 * Engine log and in the server's stored data and request list.
 */
package com.ralverio.knack;

import static com.ralverio.knack.SigninTest.answer;
import static com.ralverio.knack.SigninTest.screen;
import static com.ralverio.knack.SigninTest.signIn;
import static com.ralverio.knack.SigninTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralverio.wwsj.knackapi.WwsjKnackApi;
import com.ralverio.wwsj.knackapi.WwsjKnackApi.ItemCategory;
import com.ralverio.wwsj.knackapi.WwsjKnackApiCallback;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class KnackApiTest extends GameCase {
	private WwsjKnackApi api;

	@Before
	public void signedIn() {
		server.addUser("alice", "tok-a", "Alice", "Liddell");
		server.addUser("bob", "tok-b", "Bob", "Builder");
		// Read before sign-in. This is the instance the activity uses.
		api = ReflectionHelpers.getField(activity, "knackApi");
		signIn(activity, thread);
	}

	@Test
	public void apiCallsTheActivityDoesNotMake() {
		assertEquals("Alice Liddell", api.getUserName());
		assertEquals(server.url() + "/avatars/alice.png", api.getUserImageUrl());

		int from = Engine.log().size();
		assertTrue(api.addItem(ItemCategory.kItemCategoryCard, "c9", 4));
		waitFor(from, "JniGameMainResultSuccess");
		assertEquals(Arrays.asList("JniGameMainUpdateItemList c9 4", "JniGameMainResultSuccess"), since(from));
		assertEquals(Map.of("c9", 4), server.items("alice", "cards"));
		assertTrue(api.resetUser());
		// The reset reaches the server asynchronously, so the test waits for the cards to be gone.
		StartLauncher.until(() -> server.items("alice", "cards").isEmpty());
		assertTrue(server.requests().contains("DELETE /items/alice"));
		// A reset that finds the session expired signs in again.
		server.expireSessions();
		from = Engine.log().size();
		assertTrue(api.resetUser());
		answer(activity, screen(activity, 516), "alice", "tok-a");
		waitFor(from, "JniGameMainOnSigninSucceeded alice");

		// A request the server holds longer than the timeout fails.
		assertEquals(10000, api.SetTimeout(300));
		from = Engine.log().size();
		// waitFor runs inside the block, so the server's lock stays held until the error is
		// logged.
		synchronized ( server ) {
			assertTrue(thread.getItemList());
			waitFor(from, "JniGameMainOnRequestError");
		}
		assertEquals(300, api.SetTimeout(10000));

		from = Engine.log().size();
		api.signinAsAnotherUser(true);
		// Signing in as another user uses screen 517.
		answer(activity, screen(activity, 517), "bob", "tok-b");
		waitFor(from, "JniGameMainOnSigninSucceeded bob");
		assertEquals("bob", api.getOnlineId());
		assertEquals("Bob Builder", api.getUserName());
		assertEquals(server.url() + "/avatars/bob.png", api.getUserImageUrl());
	}

	@Test
	public void profilesOfMoreThanFiftyUsersComeInBatches() {
		String[] ids = new String[55];
		for ( int i = 0; i < ids.length; i++ ) {
			ids[i] = String.format("p%02d", i + 1);
			server.addUser(ids[i], "tok-" + ids[i], "P", "" + (i + 1));
		}
		List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		// The callback is replaced with a proxy that records each method's name and first
		// argument.
		ReflectionHelpers.setField(api, "mCallback", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WwsjKnackApiCallback.class},
				(proxy, method, args) -> calls.add(method.getName() + " " + args[0])));
		int sent = server.requests().size();
		assertTrue(api.getProfiles(ids));
		StartLauncher.until(() -> calls.contains("onProfileEnd 55"));
		// 55 onProfile calls plus one onProfileEnd.
		assertEquals(56, calls.size());
		List<String> requests = server.requests().subList(sent, server.requests().size());
		// The 55 ids go in two requests: the first 50, then the last 5.
		assertEquals(2, requests.size());
		assertTrue(requests.get(0).startsWith("GET /v1/profiles?onlineId=" + String.join(",", Arrays.copyOfRange(ids, 0, 50)) + "&"));
		assertTrue(requests.get(1).startsWith("GET /v1/profiles?onlineId=p51,p52,p53,p54,p55&"));
		// substring(10) strips "onProfile ". Sorting makes the check independent of arrival order.
		assertEquals(Arrays.asList(ids), calls.stream().filter(c -> c.startsWith("onProfile ")).map(c -> c.substring(10)).sorted().collect(Collectors.toList()));
	}
}
