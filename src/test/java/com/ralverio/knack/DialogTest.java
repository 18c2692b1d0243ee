/*
 * Tests the activity's web-view overlay, progress dialog and delayed alert by calling the game
 * thread's request methods and inspecting the results through Robolectric shadows. Each request is
 * posted to the main looper, so every check follows an idle or idleFor. idleFor moves the looper
 * clock forward, which releases work posted with a delay. Engine calls caused by button clicks are
 * read as the slice of the Engine log after an index saved before the click.
 */
package com.ralverio.knack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralverio.wwsj.knackapi.WwsjKnackApi;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public class DialogTest extends GameCase {
	/**
	 * The frame the overlay is added to. With no overlay shown it holds only the MainView, and
	 * webView depends on that.
	 */
	private ViewGroup main;

	@Before
	public void views() {
		// Looked up before each test because GameCase launches a new activity for every test.
		main = activity.findViewById(R.id.frameMain);
	}

	private static void idle() {
		// Runs the tasks already due on the main looper without moving its clock, so tasks posted
		// with a delay stay queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idleFor(long ms) {
		// Moves the looper clock forward by ms and runs every task that falls due, for example 499
		// and then 1 to step across the 500 ms alert delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private WebView webView() {
		// Requires exactly two children: the game view at index 0 and a LinearLayout at index 1
		// whose first child is the WebView. Any other layout fails here instead of at a cast.
		assertEquals(2, main.getChildCount());
		return (WebView) ((LinearLayout) main.getChildAt(1)).getChildAt(0);
	}

	private static void assertMargins(WebView view, int l, int t, int r, int b) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) view.getLayoutParams();
		// Comparing lists reports all four margins together when any one differs.
		assertEquals(Arrays.asList(l, t, r, b), Arrays.asList(lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin));
	}

	@Test
	public void webViewShowsAnAssetPageOverTheGameAndGoes() {
		thread.reqWebViewUrl("help.html", 10, 20, 30, 40);
		idle();
		WebView view = webView();
		// An asset name is resolved under the html folder of the app's assets.
		assertEquals("file:///android_asset/html/help.html", shadowOf(view).getLastLoadedUrl());
		assertMargins(view, 10, 20, 30, 40);

		thread.removeWebView();
		idle();
		assertEquals(1, main.getChildCount());
		assertTrue(main.getChildAt(0) instanceof MainView);
	}

	@Test
	public void webViewHtmlOneAtATimeAndEmptyNamesOpenTheStore() {
		thread.reqWebViewHtml("<p>news</p>", 10, 20, 30, 40);
		idle();
		WebView view = webView();
		ShadowWebView.LoadData data = shadowOf(view).getLastLoadData();
		assertEquals(Arrays.asList("<p>news</p>", "text/html; charset=utf-8", "utf-8"), Arrays.asList(data.data, data.mimeType, data.encoding));
		// The HTML overlay gets a left margin 5 larger than requested (10 becomes 15), while the
		// URL overlay keeps it as given.
		assertMargins(view, 15, 20, 30, 40);

		// While one is shown, further requests are ignored.
		thread.reqWebViewUrl("help.html", 0, 0, 0, 0);
		thread.reqWebViewUrl("", 0, 0, 0, 0);
		idle();
		assertEquals(view, webView());
		// Null because this view was filled through loadData, so the later URL request never
		// reached it.
		assertNull(shadowOf(view).getLastLoadedUrl());
		// An empty name does not open the store while an overlay is shown.
		assertNull(shadowOf(activity).getNextStartedActivity());

		thread.removeWebView();
		idle();
		// With no overlay shown, an empty URL and a null HTML string each start a store intent
		// instead of adding a view, and the loop reads both in order.
		thread.reqWebViewUrl("", 0, 0, 0, 0);
		thread.reqWebViewHtml(null, 0, 0, 0, 0);
		idle();
		assertEquals(1, main.getChildCount());
		for ( int i = 0; i < 2; i++ ) {
			Intent store = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			assertEquals("market://details?id=com.ralverio.knack", store.getDataString());
		}
	}

	@Test
	public void progressShowsMessageAndCancelButtonThenCloses() {
		// The real api is saved so the finally block can restore it. Its replacement only records
		// cancel.
		WwsjKnackApi api = ReflectionHelpers.getField(activity, "knackApi");
		// A one-element array lets the anonymous class write the flag.
		boolean[] cancelled = { false };
		ReflectionHelpers.setField(activity, "knackApi", new WwsjKnackApi() {
			@Override
			public void cancel() {
				cancelled[0] = true;
			}
		});
		try {
			thread.reqShowProgress("Saving", true);
			idle();
			assertTrue(thread.reqGetShowProgress());
			// The progress dialog is the activity's managed dialog with id 10.
			ProgressDialog progress = (ProgressDialog) shadowOf(activity).getDialogById(10);
			assertTrue(progress.isShowing());
			assertEquals("Saving", shadowOf(progress).getMessage());
			assertEquals("Cancel", progress.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
			// Clicking Cancel must reach the replaced api's cancel.
			progress.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			assertTrue(cancelled[0]);
		} finally {
			// Restored before closing, so the rest of the test and the teardown use the real api.
			ReflectionHelpers.setField(activity, "knackApi", api);
		}

		thread.reqCloseProgress();
		idle();
		assertFalse(thread.reqGetShowProgress());
		// Closing removes the managed dialog rather than only hiding it, so the lookup returns
		// null.
		assertNull(shadowOf(activity).getDialogById(10));
	}

	@Test
	public void progressWithoutMessageSaysNowLoadingWithoutButton() {
		thread.reqShowProgress();
		idle();
		ProgressDialog progress = (ProgressDialog) shadowOf(activity).getDialogById(10);
		assertEquals("Now loading…", shadowOf(progress).getMessage());
		// With no message the dialog cannot be cancelled, and its positive button is GONE.
		assertFalse(shadowOf(progress).isCancelable());
		assertEquals(View.GONE, progress.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
	}

	@Test
	public void alertShowsAfter500msAndButtonsTellTheEngine() {
		// Arguments are title, message, dialog id 7, resource names for the positive, negative and
		// neutral buttons (null means no button), and a text size. A size of 0 keeps the plain
		// message.
		thread.reqShowDialog("Title", "Body", 7, "comp_common_cancel", null, null, 0);
		// 499 ms is one short of the delay, so no dialog exists yet.
		idleFor(499);
		assertNull(activity.dialog);
		idleFor(1);
		AlertDialog dialog = activity.dialog;
		assertTrue(dialog.isShowing());
		assertEquals("Title", shadowOf(dialog).getTitle().toString());
		assertEquals("Body", shadowOf(dialog).getMessage().toString());
		assertFalse(shadowOf(dialog).isCancelable());

		int from = Engine.log().size();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// A click reports the dialog id and the button index (positive is 0), then reports the
		// dialog as finished.
		assertEquals(Arrays.asList("JniGameMainSetDialogButton 7 0", "JniGameMainFinishedDialog 7"), since(from));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void alertButtonsIndexesTextViewMessageAndClosing() {
		thread.reqShowDialog("T", "Big", 3, "comp_common_cancel", "comp_common_now_loading", "comp_ranking_show_more", 24);
		idleFor(500);
		AlertDialog first = activity.dialog;
		// A nonzero text size puts the message in its own TextView instead of the dialog message.
		TextView text = (TextView) shadowOf(first).getView();
		assertEquals("Big", text.getText().toString());
		assertEquals(24f, text.getTextSize(), 0);
		assertEquals("Now loading…", first.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		assertEquals("Show more", first.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		int from = Engine.log().size();
		first.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// The negative button reports index 1.
		assertEquals(Arrays.asList("JniGameMainSetDialogButton 3 1", "JniGameMainFinishedDialog 3"), since(from));

		// A new alert replaces the one shown; the neutral button is index 2.
		thread.reqShowDialog("T", "Again", 4, null, null, "comp_common_cancel", 0);
		idleFor(500);
		AlertDialog second = activity.dialog;
		// Showing the third alert dismisses the second.
		thread.reqShowDialog("T", "Third", 5, null, null, "comp_common_cancel", 0);
		idleFor(500);
		assertTrue(shadowOf(second).hasBeenDismissed());
		from = Engine.log().size();
		// activity.dialog now holds the third alert, id 5.
		activity.dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(Arrays.asList("JniGameMainSetDialogButton 5 2", "JniGameMainFinishedDialog 5"), since(from));

		// Closing a shown alert dismisses it; closing within 500 ms keeps one from showing.
		thread.reqShowDialog("T", "Shown", 6, "comp_common_cancel", null, null, 0);
		idleFor(500);
		AlertDialog shown = activity.dialog;
		thread.reqCloseDialog();
		idle();
		assertFalse(shown.isShowing());
		// Closing also clears activity.dialog.
		assertNull(activity.dialog);
		thread.reqShowDialog("T", "Never", 8, "comp_common_cancel", null, null, 0);
		idleFor(100);
		// Closing 100 ms in cancels the pending show. Idling 1000 ms more proves it never fires.
		thread.reqCloseDialog();
		idleFor(1000);
		assertNull(activity.dialog);
	}
}
