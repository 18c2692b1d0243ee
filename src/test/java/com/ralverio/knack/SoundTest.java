/*
 * Checks the game thread's sound calls under Robolectric. Effects go through the thread's private
 * SoundPool, checked by the playbacks its shadow records, and background music goes through its
 * private MediaPlayer, checked by shadow state and volumes. The @Before step copies an asset into
 * the files dir so effect loads find a real file, and registers media info for the same asset so
 * the shadow player can prepare it. The tests then vary mute, manner mode, a sub view and the
 * activity's pause and resume to see how volume and playing state follow.
 */
package com.ralverio.knack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowSoundPool.Playback;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class SoundTest extends GameCase {
	/**
	 * Absolute files-dir path of the copied effect; played() filters the shadow pool's playbacks
	 * by this exact path, so only loads of se.ogg from the files dir are counted.
	 */
	private String sePath;

	@Before
	public void sounds() throws IOException {
		// The engine's effect data lies in the files dir; the BGM asset gets its media info by offset.
		sePath = activity.getFilesDir().getAbsolutePath() + "/se.ogg";
		// Try-with-resources closes both streams before any test runs; transferTo needs Java 9 or
		// later.
		try ( InputStream in = activity.getAssets().open("resource/sound/placeholder.ogg");
				FileOutputStream out = new FileOutputStream(sePath) ) {
			in.transferTo(out);
		}
		// Keys each descriptor's data source by its start offset alone, so any later descriptor
		// for the same asset offset maps to the media info registered below.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor afd = activity.getAssets().openFd("resource/sound/placeholder.ogg");
		// Registers a 10000 ms duration with no preparation delay for that key.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
				new MediaInfo(10000, 0));
	}

	/**
	 * Reads the thread's pool by reflection and returns its recorded plays of sePath, in call
	 * order.
	 */
	private List<Playback> played() {
		SoundPool pool = ReflectionHelpers.getField(thread, "m_oPool");
		return shadowOf(pool).getPathPlaybacks(sePath);
	}

	/**
	 * Reads the field at call time, so tests fetch it after soundPlay has set up the player.
	 */
	private ShadowMediaPlayer bgm() {
		MediaPlayer player = ReflectionHelpers.getField(thread, "m_oMPlayer");
		return shadowOf(player);
	}

	@Test
	public void effectLoadsFromFilesDirAndPlaysSilentUnderMuteOrMannerMode() {
		thread.soundInit(8);
		int res = thread.soundResInit("se.ogg", 3);
		assertEquals(res, thread.soundGetResId(3));
		// Loop -1 repeats for ever; the expected Playback is sound id, left and right volume,
		// priority 1, loop, rate 1.
		thread.soundPlay(res, -1);
		thread.soundMute(true);
		// Muted, the play is still recorded but at volume 0 on both sides.
		thread.soundPlay(res, 0);
		thread.soundMute(false);
		// Mute is off again, so the silent third play comes from manner mode alone.
		activity.m_blMannerMode = true;
		thread.soundPlay(res, 0);
		List<Playback> played = played();
		assertEquals(3, played.size());
		assertEquals(new Playback(res, 1.0f, 1.0f, 1, -1, 1.0f), played.get(0));
		assertEquals(new Playback(res, 0.0f, 0.0f, 1, 0, 1.0f), played.get(1));
		assertEquals(new Playback(res, 0.0f, 0.0f, 1, 0, 1.0f), played.get(2));
	}

	@Test
	public void effectSlotsOutside0To56AreNotRecorded() {
		// Before soundInit there is no pool: nothing loads.
		assertEquals(-1, thread.soundResInit("se.ogg", 0));
		thread.soundInit(8);
		int first = thread.soundResInit("se.ogg", 56);
		int outside = thread.soundResInit("se.ogg", 57);
		int unrecorded = thread.soundResInit("se.ogg", -1);
		// Ids rise with each load, even for slots 57 and -1 that are not stored.
		assertTrue(first > 0 && outside > first && unrecorded > outside);
		assertEquals(first, thread.soundGetResId(56));
		// A slot never loaded reads 0.
		assertEquals(0, thread.soundGetResId(0));
		try {
			thread.soundGetResId(57);
			fail("slot 57 exists");
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
	}

	@Test
	public void backgroundMusicLoopsAndFollowsTheActivity() {
		thread.soundInit(8);
		// Returns -1 when the music starts; a missing file returns 0 instead.
		assertEquals(-1, thread.soundPlay("placeholder.ogg"));
		ShadowMediaPlayer bgm = bgm();
		assertEquals(State.STARTED, bgm.getState());
		assertTrue(((MediaPlayer) ReflectionHelpers.getField(thread, "m_oMPlayer")).isLooping());
		assertEquals(1.0f, bgm.getLeftVolume(), 0);

		controller.pause();
		assertEquals(State.PAUSED, bgm.getState());
		controller.resume();
		assertEquals(State.STARTED, bgm.getState());

		// Stop takes effect only once the main looper runs; afterwards the player reports
		// PREPARED, not STARTED.
		thread.soundStop(-1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(State.PREPARED, bgm.getState());
	}

	@Test
	public void backgroundMusicStopsOnlyWhilePlayingAndContinuesOnlyWhenPaused() {
		thread.soundInit(8);
		thread.soundPlay("placeholder.ogg");
		ShadowMediaPlayer bgm = bgm();
		thread.soundPause(-1);
		// Stopping paused music does nothing: the player stays PAUSED until soundContinue.
		thread.soundStop(-1);
		assertEquals(State.PAUSED, bgm.getState());
		thread.soundContinue(-1);
		assertEquals(State.STARTED, bgm.getState());

		thread.soundStop(-1);
		shadowOf(Looper.getMainLooper()).idle();
		// Continue on stopped music does nothing.
		thread.soundContinue(-1);
		assertEquals(State.PREPARED, bgm.getState());
		// Stopped music stays stopped through the activity's pause and resume.
		controller.pause().resume();
		assertEquals(State.PREPARED, bgm.getState());

		// Paused by the game, it comes back with the activity.
		thread.soundPlay("placeholder.ogg");
		thread.soundPause(-1);
		controller.pause().resume();
		assertEquals(State.STARTED, bgm.getState());

		// Rewind also goes through the main looper and brings the position from 4000 back to 0.
		bgm.setCurrentPosition(4000);
		thread.soundRewind(-1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, thread.soundBgmNowPos());

		assertEquals(0, thread.soundPlay("missing.ogg"));
	}

	@Test
	public void backgroundMusicVolumeFollowsMuteAndMannerMode() {
		thread.soundInit(8);
		thread.soundMute(true);
		thread.soundPlay("placeholder.ogg");
		ShadowMediaPlayer bgm = bgm();
		// Mute set before soundPlay starts the music at volume 0.
		assertEquals(0.0f, bgm.getLeftVolume(), 0);
		// Set volumes are taken as given.
		thread.soundSetVolume(-1, 0.5f);
		assertEquals(0.5f, bgm.getLeftVolume(), 0);
		assertEquals(0.5f, bgm.getRightVolume(), 0);

		// Without a sub view mute waits for the next soundPlay; with one it applies at once.
		thread.soundMute(false);
		assertEquals(0.5f, bgm.getLeftVolume(), 0);
		// With a sub view installed, mute and unmute change the volume at once, to 0 and to 1.
		activity.changeView(new View(activity));
		thread.soundMute(true);
		assertEquals(0.0f, bgm.getLeftVolume(), 0);
		thread.soundMute(false);
		assertEquals(1.0f, bgm.getLeftVolume(), 0);
		activity.m_blMannerMode = true;
		thread.soundSubViewRenewVolume();
		assertEquals(0.0f, bgm.getLeftVolume(), 0);
		// Manner mode silences the music through the renew call without touching m_blMute.
		assertFalse(activity.m_blMute);
	}
}
