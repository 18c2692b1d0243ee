package com.ralverio.knack;

import static com.ralverio.knack.SigninTest.signIn;
import static com.ralverio.knack.SigninTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class RankingTest extends GameCase {
	private static final int[] TEXTS = {R.id.textView_position, R.id.textView_ranking, R.id.textView_realname,
			R.id.textView_onlineID, R.id.textView_score, R.id.textView_special};

	/** The ranking list shown in frameMain, null when none is. */
	private ListView shownList() {
		ViewGroup main = activity.findViewById(R.id.frameMain);
		for ( int i = 0; i < main.getChildCount(); i++ ) {
			if ( main.getChildAt(i) instanceof LinearLayout ) {
				return (ListView) ((LinearLayout) main.getChildAt(i)).getChildAt(0);
			}
		}
		return null;
	}

	/** Row i rendered afresh: the texts of its visible text views, joined by spaces. */
	private static String row(ListView list, int i) {
		View view = list.getAdapter().getView(i, null, list);
		StringBuilder texts = new StringBuilder();
		for ( int id : TEXTS ) {
			TextView text = view.findViewById(id);
			if ( text.getVisibility() == View.VISIBLE ) {
				texts.append(texts.length() > 0 ? " " : "").append(text.getText());
			}
		}
		return texts.toString();
	}

	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		for ( int i = 0; i < list.getAdapter().getCount(); i++ ) {
			rows.add(row(list, i));
		}
		return rows;
	}

	/** Users u01 .. u{n} on the all-time board, u01 best, alice last; friends of alice when friends is set. */
	private void board(int n, boolean friends) {
		String[] ids = new String[n];
		for ( int i = 1; i <= n; i++ ) {
			ids[i - 1] = String.format("u%02d", i);
			server.addUser(ids[i - 1], "tok-" + i, "User", "" + i);
			server.putScore("alltime", ids[i - 1], 1000 - i);
		}
		server.addUser("alice", "tok-a", "Alice", "Liddell", friends ? ids : new String[0]);
		server.putScore("alltime", "alice", 1);
	}

	private long requests(String prefix) {
		return server.requests().stream().filter(r -> r.startsWith(prefix)).count();
	}

	/** Clicks the show-more row as the user does, and waits for the longer list. */
	private void clickShowMore(ListView list, int total) {
		int from = Engine.log().size();
		StartLauncher.until(() -> list.getChildCount() > 0);
		int last = list.getAdapter().getCount() - 1;
		assertTrue(list.getAdapter().isEnabled(last));
		assertFalse(list.getAdapter().isEnabled(0));
		list.performItemClick(list.getChildAt(0), last, last);
		waitFor(from, "JniGameMainGetRankingSucceed " + total);
		assertEquals("JniGameMainNextGetRanking", since(from).get(0));
	}

	@Test
	public void rankingListShowsRowsWithAvatarsThenHidesAndGoes() {
		server.addUser("alice", "tok-a", "Alice", "Liddell", "bob");
		server.addUser("bob", "tok-b", "Bob", "Builder");
		server.addUser("carol", "tok-c", "Carol", "Singer");
		server.putScore("alltime", "bob", 300);
		server.putScore("alltime", "alice", 200);
		server.putScore("alltime", "carol", 100);
		signIn(activity, thread);
		thread.createRankingList(0, 10, 0, 10);
		int from = Engine.log().size();
		assertTrue(thread.updateRankingList(1, 2));
		waitFor(from, "JniGameMainGetRankingSucceed 3");
		ListView list = shownList();
		assertNotNull(list);
		assertEquals(List.of("1 Bob Builder bob 300", "2 Alice Liddell alice 200", "3 Carol Singer carol 100"), rows(list));
		assertEquals(Color.rgb(0xff, 0x90, 0x20), ((ColorDrawable) list.getAdapter().getView(1, null, list).getBackground()).getColor());
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) list.getAdapter().getView(0, null, list).getBackground()).getColor());

		// Avatars come from the profiles' URLs, once, then from the adapter's cache.
		Map<String, ?> cache = ReflectionHelpers.getField(list.getAdapter(), "imageCache");
		String bobAvatar = server.url() + "/avatars/bob.png";
		StartLauncher.until(() -> cache.size() == 3);
		long loads = requests("GET /avatars/bob.png");
		ImageView avatar = list.getAdapter().getView(0, null, list).findViewById(R.id.imageView_avatar);
		assertSame(cache.get(bobAvatar), ((BitmapDrawable) avatar.getDrawable()).getBitmap());
		assertEquals(loads, requests("GET /avatars/bob.png"));

		thread.hideRankingList();
		StartLauncher.until(() -> shownList() == null);
		// A row rebound while its avatar still loads, off screen, shows the avatar of its new user.
		cache.clear();
		View rebound = list.getAdapter().getView(0, null, list);
		list.getAdapter().getView(1, rebound, list);
		StartLauncher.until(() -> cache.size() == 2);
		assertSame(cache.get(server.url() + "/avatars/alice.png"),
				((BitmapDrawable) ((ImageView) rebound.findViewById(R.id.imageView_avatar)).getDrawable()).getBitmap());
		assertTrue(thread.updateRankingList(1, 2));
		StartLauncher.until(() -> shownList() == list);
		thread.deleteRankingList();
		assertTrue(cache.isEmpty());
		StartLauncher.until(() -> shownList() == null);
	}

	@Test
	public void noScoreShowMoreAndOwnRows() {
		board(21, false);
		signIn(activity, thread);
		thread.createRankingList(0, 0, 0, 0);
		// Nobody has scored today: the server answers 404.
		int from = Engine.log().size();
		assertTrue(thread.updateRankingList(1, 0));
		waitFor(from, "JniGameMainGetRankingSucceed 0");
		assertEquals(List.of("No score yet"), rows(shownList()));

		from = Engine.log().size();
		assertTrue(thread.updateRankingList(1, 2));
		waitFor(from, "JniGameMainGetRankingSucceed 22");
		ListView list = shownList();
		// The first 20, then the own row looked up below them, then show more.
		List<String> rows = rows(list);
		assertEquals(22, rows.size());
		assertEquals("1 User 1 u01 999", rows.get(0));
		assertEquals("22 Alice Liddell alice 1", rows.get(20));
		assertEquals("Show more", rows.get(21));
		assertEquals(1, requests("GET /rankings/alltime?from=0&count=20&lookupId=alice"));

		clickShowMore(list, 22);
		assertNotNull(shadowOf(activity).getDialogById(10));
		assertEquals(1, requests("GET /rankings/alltime?from=0&count=40&lookupId=alice"));
		rows = rows(list);
		assertEquals(22, rows.size());
		assertEquals("22 Alice Liddell alice 1", rows.get(21));
	}

	@Test
	public void friendsRankingIsSlicedOnTheClientAndKeptForFiveMinutesPerBoard() {
		board(21, true);
		server.addUser("zed", "tok-z", "Zed", "Zero");
		server.putScore("alltime", "zed", 5000);
		signIn(activity, thread);
		thread.createRankingList(0, 0, 0, 0);
		int from = Engine.log().size();
		assertTrue(thread.updateRankingList(0, 2));
		waitFor(from, "JniGameMainGetRankingSucceed 22");
		ListView list = shownList();
		List<String> rows = rows(list);
		assertEquals(22, rows.size());
		assertEquals("1 #2 User 1 u01 999", rows.get(0));
		// The own user is reported outside the slice, as later from the kept list.
		assertEquals("21 #23 Alice Liddell alice 1", rows.get(20));
		assertEquals("Show more", rows.get(21));
		assertEquals(1, requests("GET /rankings/alltime/alice"));

		// Within five minutes more rows come from the kept list, sliced on the client.
		clickShowMore(list, 22);
		assertEquals(1, requests("GET /rankings/alltime/alice"));
		rows = rows(list);
		assertEquals(22, rows.size());
		assertEquals("22 #23 Alice Liddell alice 1", rows.get(21));

		// Once the kept list is older than five minutes, the friends are asked for again.
		server.putScore("alltime", "alice", 2000);
		ReflectionHelpers.setField(ReflectionHelpers.getField(activity, "knackApi"), "mDateGetFriends", new Date(0));
		from = Engine.log().size();
		assertTrue(thread.updateRankingList(0, 2));
		waitFor(from, "JniGameMainGetRankingSucceed 22");
		assertEquals(2, requests("GET /rankings/alltime/alice"));
		assertEquals("1 #2 Alice Liddell alice 2000", rows(list).get(0));

		// Another board is not served from the kept list: nobody has scored this week.
		from = Engine.log().size();
		assertTrue(thread.updateRankingList(0, 1));
		waitFor(from, "JniGameMainGetRankingSucceed 0");
		assertEquals(List.of("No score yet"), rows(shownList()));
	}
}
