/*
 * Drives MainRenderer.onDrawFrame with TextCanvasTest's recording GL and Robolectric's system
 * clock, then checks the draw steps, manner flag, sub-view pause and text-canvas textures that
 * result. It also feeds touch and key events to the main view and the activity. frame moves the
 * clock forward, draws one frame and returns the engine calls that frame logged, so the step tests
 * first call frame(0) to set the time base. touch builds multi-pointer events from pointer ids and
 * x, y pairs.
 */
package com.ralverio.knack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

public class FrameTest extends GameCase {
	/**
	 * A recording GL. Its calls list holds each GL call the renderer makes.
	 */
	private final TextCanvasTest.Gl gl = new TextCanvasTest.Gl();
	private MainView view;

	@Before
	public void reach() {
		// The main view is read from the activity's private field so touches can go to it
		// directly.
		view = ReflectionHelpers.getField(activity, "m_oMainView");
	}

	/** One frame ms later: the engine calls it made. */
	private List<String> frame(long ms) {
		// The renderer measures elapsed time from this clock, so moving it sets the step count.
		ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
		int from = Engine.log().size();
		renderer.onDrawFrame(gl.gl);
		return since(from);
	}

	private static List<String> draw(int steps, boolean manner) {
		return Arrays.asList("JniRmzSystemDraw " + steps + " " + manner);
	}

	private void ringer(int mode) {
		((AudioManager)activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(mode);
	}

	/**
	 * xy must hold two values per id: pointer i takes xy[2i] and xy[2i+1].
	 */
	private static MotionEvent touch(int action, int[] ids, float... xy) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[ids.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
		for ( int i = 0; i < ids.length; i++ ) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = ids[i];
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Pointer count is ids.length. Meta and button state are 0, precision is 1, and device,
		// edge flags, source and flags are 0.
		return MotionEvent.obtain(0, 0, action, ids.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private List<String> touched(boolean consumed, MotionEvent event) {
		int from = Engine.log().size();
		// Also checks whether onTouchEvent reported the event as consumed.
		assertEquals(consumed, view.onTouchEvent(event));
		return since(from);
	}

	@Test
	public void frameDrivesTheEngineAndUpdatesTextCanvases() {
		int from = Engine.log().size();
		renderer.onSurfaceCreated(gl.gl, null);
		renderer.onSurfaceChanged(gl.gl, 320, 470);
		// Creating the surface resumes textures, and changing its size reports 320 by 470 to the
		// engine.
		assertEquals(Arrays.asList("JniResumeTexture", "JniRmzSystemInitDeviceScr 320 470"), since(from));
		int id = thread.NEW();
		thread.createCanvas(id, 16, 16, true);
		frame(0);
		// 50 ms after the base frame gives 50 / 16 = 3 steps.
		assertEquals(draw(3, false), frame(50));
		// The first GL call creates the canvas texture, which gets id 1.
		assertEquals("glGenTextures 1 [1] 0", gl.calls.get(0));
		assertEquals(1, thread.getTextureID(id));
	}

	@Test
	public void stepsAreOnePer16msClampedTo1To4() {
		frame(0);
		// Zero elapsed still draws one step, and 31 ms gives 31 / 16 = 1.
		assertEquals(draw(1, false), frame(0));
		assertEquals(draw(1, false), frame(31));
		assertEquals(draw(3, false), frame(63));
		// 64 / 16 = 4, the cap. 80 ms would give 5 but is clamped to 4.
		assertEquals(draw(4, false), frame(64));
		assertEquals(draw(4, false), frame(80));
	}

	@Test
	public void silentOrVibrateRingerIsMannerModeUnlessAHeadsetIsIn() {
		frame(0);
		ringer(AudioManager.RINGER_MODE_SILENT);
		assertEquals(draw(1, true), frame(16));
		// The activity's flag follows the ringer mode.
		assertTrue(activity.m_blMannerMode);
		ringer(AudioManager.RINGER_MODE_VIBRATE);
		assertEquals(draw(1, true), frame(16));
		ringer(AudioManager.RINGER_MODE_NORMAL);
		assertEquals(draw(1, false), frame(16));
		assertFalse(activity.m_blMannerMode);

		// The headset overrides it for the draw only.
		ringer(AudioManager.RINGER_MODE_SILENT);
		activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		// The broadcast is delivered asynchronously, so the test waits for the flag.
		StartLauncher.until(() -> activity.m_blHeadset);
		assertEquals(draw(1, false), frame(16));
		// The headset clears manner mode for the draw, but the activity's flag stays set.
		assertTrue(activity.m_blMannerMode);
	}

	@Test
	public void subViewStopsTheDrawButTheVolumeFollows() {
		thread.soundInit(8);
		MediaPlayer player = ReflectionHelpers.getField(thread, "m_oMPlayer");
		int id = thread.NEW();
		thread.createCanvas(id, 16, 16, true);
		activity.changeView(new View(activity));
		ringer(AudioManager.RINGER_MODE_SILENT);
		// While a sub view is shown the frame logs no engine call, yet silent mode still sets the
		// player volume to 0.
		assertEquals(Collections.emptyList(), frame(16));
		assertEquals(0f, shadowOf(player).getLeftVolume(), 0);
		ringer(AudioManager.RINGER_MODE_NORMAL);
		assertEquals(Collections.emptyList(), frame(16));
		assertEquals(1f, shadowOf(player).getLeftVolume(), 0);
		// No GL call either: the canvas texture is not created while the sub view is up.
		assertTrue(gl.calls.isEmpty());

		activity.changeView(null);
		assertEquals(draw(1, false), frame(16));
		// Once the sub view is removed, the first frame draws and creates the texture.
		assertEquals(1, thread.getTextureID(id));
	}

	@Test
	public void touchDownMoveUpReachTheEngine() {
		int from = Engine.log().size();
		assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0)));
		assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(0, 16, MotionEvent.ACTION_MOVE, 15, 25, 0)));
		assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(0, 32, MotionEvent.ACTION_UP, 15, 25, 0)));
		// Actions are sent as 0 for down, 1 for move and 2 for up, with pointer id 0. Up sends 0,
		// 0 as its coordinates.
		assertEquals(Arrays.asList("JniRmzSetTouchInfo 0 0 10.0 20.0", "JniRmzSetTouchInfo 1 0 15.0 25.0", "JniRmzSetTouchInfo 2 0 0.0 0.0"),
				since(from));
	}

	@Test
	public void everyPointerIsSentByIdAndOnlyTheLiftedOneIsReleased() {
		int[] one = { 3 }, two = { 3, 5 };
		// Places pointer index 1 in the action's pointer-index bits.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		assertEquals(Arrays.asList("JniRmzSetTouchInfo 0 3 10.0 20.0"), touched(true, touch(MotionEvent.ACTION_DOWN, one, 10, 20)));
		// A pointer down resends every pointer in the event with action 0.
		assertEquals(Arrays.asList("JniRmzSetTouchInfo 0 3 10.0 20.0", "JniRmzSetTouchInfo 0 5 30.0 40.0"),
				touched(true, touch(MotionEvent.ACTION_POINTER_DOWN | second, two, 10, 20, 30, 40)));
		assertEquals(Arrays.asList("JniRmzSetTouchInfo 1 3 11.0 21.0", "JniRmzSetTouchInfo 1 5 31.0 41.0"),
				touched(true, touch(MotionEvent.ACTION_MOVE, two, 11, 21, 31, 41)));
		// A pointer up releases the lifted pointer alone; the held one moves on.
		assertEquals(Arrays.asList("JniRmzSetTouchInfo 2 5 0.0 0.0"), touched(true, touch(MotionEvent.ACTION_POINTER_UP | second, two, 11, 21, 31, 41)));
		assertEquals(Arrays.asList("JniRmzSetTouchInfo 2 3 0.0 0.0"), touched(true, touch(MotionEvent.ACTION_UP, one, 11, 21)));
		// A cancelled gesture releases every pointer.
		assertEquals(Arrays.asList("JniRmzSetTouchInfo 2 3 0.0 0.0", "JniRmzSetTouchInfo 2 5 0.0 0.0"), touched(true, touch(MotionEvent.ACTION_CANCEL, two, 10, 20, 30, 40)));
		// An outside event is not consumed and sends nothing.
		assertEquals(Collections.emptyList(), touched(false, touch(MotionEvent.ACTION_OUTSIDE, one, 10, 20)));
	}

	@Test
	public void backKeyUpSetsTheEnginesBackFlag() {
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertTrue(thread.getKeyBack());
		// Back only sets the engine flag. It does not finish the activity.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void backInASubViewClosesItAndSearchIsSwallowed() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// A back key down alone does not set the flag.
		assertFalse(thread.getKeyBack());

		ViewGroup sub = activity.findViewById(R.id.frameSub);
		activity.changeView(new View(activity));
		// Set beforehand so the next check shows that back in a sub view clears it.
		thread.setKeyBack(true);
		int from = Engine.log().size();
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertFalse(thread.getKeyBack());
		// Closing the sub view is posted, so it is still shown until the idle.
		assertTrue(activity.isSubView());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isSubView());
		assertEquals(0, sub.getChildCount());
		// Removing the sub view marks the engine active again.
		assertEquals(Arrays.asList("JniRmzSystemSetActive true"), since(from));

		// Search is consumed on both down and up, and sets no back flag.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH)));
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH)));
		assertFalse(thread.getKeyBack());
		assertFalse(activity.isFinishing());
	}
}
