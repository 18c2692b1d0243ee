/*
 * Checks direct calls from the game thread and renderer into the activity: text lookup, browser
 * and store intents, the status bar, finishing, country code, clock and calendar arithmetic. The
 * default time zone is set to Asia/Tokyo before each test, and the saved zone and locale are
 * restored afterwards, because day counts and week numbers are computed in the default zone.
 * assertWeekAndYear requires the thread and renderer to give the same answers.
 */
package com.ralverio.knack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EngineCallTest extends GameCase {
	/**
	 * The defaults saved before each test, restored in restore.
	 */
	private TimeZone zone;
	private Locale locale;

	@Before
	public void calls() {
		zone = TimeZone.getDefault();
		locale = Locale.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
	}

	@After
	public void restore() {
		TimeZone.setDefault(zone);
		Locale.setDefault(locale);
	}

	/** Noon of the day in the default time zone, in epoch ms. */
	private static long day(int year, int month, int date) {
		Calendar cal = Calendar.getInstance();
		// clear drops the current time's seconds and milliseconds so the result is exactly noon.
		// The month in set is zero-based, hence month - 1.
		cal.clear();
		cal.set(year, month - 1, date, 12, 0);
		return cal.getTimeInMillis();
	}

	private void assertWeekAndYear(int week, int year, long date) {
		assertEquals(Arrays.asList(week, year), Arrays.asList(thread.getWeek(date), thread.getYear(date)));
		assertEquals(Arrays.asList(week, year), Arrays.asList(renderer.getWeek(date), renderer.getYear(date)));
	}

	@Test
	public void textStringSendsTheResourceTextOrTheName() {
		int from = Engine.log().size();
		// A known resource name sends its text, and an unknown name sends the name itself.
		thread.getTextString("comp_common_cancel");
		thread.getTextString("no_such_text");
		renderer.getTextString("comp_ranking_no_score");
		assertEquals(Arrays.asList("JniRmzSystemSetTextString Cancel", "JniRmzSystemSetTextString no_such_text",
				"JniRmzSystemSetTextString No score yet"), since(from));
	}

	@Test
	public void browserStoreStatusBarAndFinish() {
		thread.startBrowser("https://example.com/news");
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.com/news", browser.getDataString());
		activity.openAndroidMarket02();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// This store call opens a market search query, not a details page.
		assertEquals("market://search?q=Sample Publisher", market.getDataString());

		int fullscreen = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		assertEquals(fullscreen, activity.getWindow().getAttributes().flags & fullscreen);
		thread.setStatusBarShow(true);
		// The change is posted to the main looper, so the flag clears only after the idle below.
		assertEquals(fullscreen, activity.getWindow().getAttributes().flags & fullscreen);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, activity.getWindow().getAttributes().flags & fullscreen);
		renderer.setStatusBarShow(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(fullscreen, activity.getWindow().getAttributes().flags & fullscreen);

		assertFalse(activity.isFinishing());
		thread.reqHgFinish();
		// Finishing happens at once, with no idle needed.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void countryTimeAndCalendarCalls() {
		Locale.setDefault(Locale.JAPAN);
		assertEquals("JP", thread.getCountryCode());
		assertEquals("JP", renderer.getCountryCode());
		Locale.setDefault(new Locale("ja"));
		// A locale with only a language gives an empty country code.
		assertEquals("", thread.getCountryCode());

		// The wall clock (java.util.Date), not Robolectric's.
		long before = new Date().getTime();
		long now = thread.getNowLocalTime();
		long later = renderer.getNowLocalTime();
		// Each reading must fall between two wall-clock readings taken around it.
		assertTrue(before <= now && now <= later && later <= new Date().getTime());

		// 1 January to 1 March 2023 is 31 + 28 = 59 days. Reversing the dates gives -59.
		assertEquals(59, thread.getDayDiff(day(2023, 1, 1), day(2023, 3, 1)));
		assertEquals(-59, renderer.getDayDiff(day(2023, 3, 1), day(2023, 1, 1)));
		// 1 January 2024 is a Monday, so it starts week 1, and 8 January starts week 2.
		assertWeekAndYear(1, 2024, day(2024, 1, 1));
		assertWeekAndYear(2, 2024, day(2024, 1, 8));
	}

	@Test
	public void dayDiffAcrossYearsAndWeeksBeforeTheFirstMonday() {
		// Each year counts its own length.
		assertEquals(1, thread.getDayDiff(day(2023, 12, 31), day(2024, 1, 1)));
		assertEquals(1, thread.getDayDiff(day(2024, 12, 31), day(2025, 1, 1)));
		// 2024 is a leap year, so the full year is 366 days.
		assertEquals(366, thread.getDayDiff(day(2024, 1, 1), day(2025, 1, 1)));
		// 365 days of 2023 plus 366 of 2024 is 731, negative because the dates run backwards.
		assertEquals(-731, thread.getDayDiff(day(2025, 1, 1), day(2023, 1, 1)));
		// 2025 begins on a Wednesday: Jan 1..5 belong to the last week of 2024 (begun Monday Jan 1).
		assertWeekAndYear(53, 2024, day(2025, 1, 5));
		assertWeekAndYear(1, 2025, day(2025, 1, 6));
		// 2023 begins on a Sunday: Jan 1 is the last week of 2022, whose first Monday was Jan 3.
		assertWeekAndYear(52, 2022, day(2023, 1, 1));
		assertWeekAndYear(1, 2023, day(2023, 1, 2));
		// The day is taken in the default time zone: Monday 00:30 in Tokyo is still Sunday in UTC.
		long mondayEarly = day(2023, 1, 2) - 11 * 3_600_000L - 30 * 60_000L;
		assertWeekAndYear(1, 2023, mondayEarly);
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		// Read in UTC, the same instant falls on Sunday, still in the last week of 2022.
		assertWeekAndYear(52, 2022, mondayEarly);
	}
}
