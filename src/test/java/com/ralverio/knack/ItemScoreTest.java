/*
 * Checks item fetching, item sending and score posting against the server. It uses SigninTest's
 * helpers to sign in, answer the sign-in screen and wait for an engine call. sendScore posts a
 * score dated at noon on a given day, then waits for success. The score tests then read the day,
 * week and all-time boards, whose week keys count weeks from the year's first Monday.
 */
package com.ralverio.knack;

import static com.ralverio.knack.SigninTest.answer;
import static com.ralverio.knack.SigninTest.screen;
import static com.ralverio.knack.SigninTest.signIn;
import static com.ralverio.knack.SigninTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class ItemScoreTest extends GameCase {

	@Before
	public void users() {
		server.addUser("alice", "tok-a", "Alice", "Liddell");
	}

	/** Sends the score as the engine does and waits for the three boards to be written. */
	private void sendScore(int score, int year, int month, int day) {
		int from = Engine.log().size();
		// GregorianCalendar months are zero-based, so the Calendar constants are passed.
		assertTrue(thread.sendScore(score, new GregorianCalendar(year, month, day, 12, 0).getTimeInMillis()));
		waitFor(from, "JniGameMainResultSuccess");
	}

	@Test
	public void getItemListSignsInThenFetchesCardsThenJewels() {
		server.putItem("alice", "cards", "c1", 2);
		server.putItem("alice", "jewels", "j1", 3);
		Engine.updateItemListAnswer = true;
		int from = Engine.log().size();
		assertTrue(thread.getItemList());
		// getItemList is called before sign-in, so sign-in screen 516 appears and is answered with
		// alice's credentials.
		answer(activity, screen(activity, 516), "alice", "tok-a");
		waitFor(from, "JniGameMainResultSuccess");
		assertEquals(Arrays.asList("JniGameMainUpdateItemList c1 2", "JniGameMainUpdateUsedPS4",
				"JniGameMainUpdateItemList j1 3", "JniGameMainUpdateUsedPS4", "JniGameMainResultSuccess"), since(from));
		List<String> requests = server.requests();
		// The cards fetch comes before the jewels fetch, both after the token login.
		assertEquals(Arrays.asList("POST /login/token", "GET /items/alice/cards", "GET /items/alice/jewels"), requests.subList(1, requests.size()));
	}

	@Test
	public void sendItemPostsUnsentCardsThenJewels() {
		signIn(activity, thread);
		server.putItem("alice", "cards", "c1", 1);
		// A middle value of 1 goes to cards and 0 to jewels. The last value is the unsent count:
		// c1 adds 2 to the server's 1 to make 3, and c3 with 0 is not posted.
		Engine.items.add(new Engine.Item("c1", 1, 2));
		Engine.items.add(new Engine.Item("j1", 0, 5));
		Engine.items.add(new Engine.Item("c2", 1, 1));
		Engine.items.add(new Engine.Item("c3", 1, 0));
		int from = Engine.log().size();
		assertTrue(thread.sendItem());
		waitFor(from, "JniGameMainResultSuccess");
		assertEquals(Map.of("c1", 3, "c2", 1), server.items("alice", "cards"));
		assertEquals(Map.of("j1", 5), server.items("alice", "jewels"));
		List<String> log = since(from);
		// Cards finish before jewels.
		assertTrue(log.indexOf("JniGameMainPostSendItemSucceed 1") < log.indexOf("JniGameMainPostSendItemSucceed 0"));
		assertEquals("JniGameMainResultSuccess", log.get(log.size() - 1));
		// A single success is logged for the whole send, as its last call.
		assertEquals(1, log.stream().filter(e -> e.equals("JniGameMainResultSuccess")).count());
		for ( Engine.Item item : Engine.items ) {
			assertEquals(0, item.unsent);
		}
	}

	@Test
	public void sendScoreWritesTodayWeekAndAllTimeBoards() {
		signIn(activity, thread);
		// Wednesday 11 March 2026: 2026's first Monday is 5 January.
		sendScore(1500, 2026, Calendar.MARCH, 11);
		assertEquals(Integer.valueOf(1500), server.score("11-03-2026", "alice"));
		// Counting from Monday 5 January, 11 March is 65 days later: 65 / 7 = 9 full weeks, so
		// week 10.
		assertEquals(Integer.valueOf(1500), server.score("2026-week10", "alice"));
		assertEquals(Integer.valueOf(1500), server.score("alltime", "alice"));
	}

	@Test
	public void weekBoardsCountFromTheFirstMonday() {
		signIn(activity, thread);
		// Saturday 3 January 2026 comes before the first Monday: the last week of 2025.
		sendScore(10, 2026, Calendar.JANUARY, 3);
		assertEquals(Integer.valueOf(10), server.score("03-01-2026", "alice"));
		// 2025's weeks start Monday 6 January, so Monday 29 December 2025 is 357 days on, 357 / 7
		// = 51, which is week 52, and 3 January falls in it.
		assertEquals(Integer.valueOf(10), server.score("2025-week52", "alice"));
		sendScore(20, 2026, Calendar.JANUARY, 5);
		assertEquals(Integer.valueOf(20), server.score("2026-week1", "alice"));
		sendScore(40, 2026, Calendar.JANUARY, 12);
		assertEquals(Integer.valueOf(40), server.score("2026-week2", "alice"));
		assertEquals(Integer.valueOf(40), server.score("alltime", "alice"));
	}
}
