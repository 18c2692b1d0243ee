/*
 * Checks StartActivity against the engine's call log. A launch must create the engine under the
 * files dir, run the system, show one MainView in frameMain with no dialog 10 or progress, and
 * save version 1.0. A second launch, made after the first saved its version, finds the resource
 * update flag false. The lifecycle test checks which engine calls each of pause, resume, focus
 * change and destroy sends, and in what order.
 */
package com.ralverio.knack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ViewGroup;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class StartActivityTest extends GameCase {

	@Test
	public void launchReachesEngineRunWithMainViewAndSavesVersion() {
		assertTrue(Engine.log().get(0).startsWith("JniCreate " + activity.getFilesDir().getAbsolutePath() + "/"));
		assertTrue(Engine.log().contains("JniRmzSystemRun 320 470"));
		ViewGroup main = activity.findViewById(R.id.frameMain);
		assertEquals(1, main.getChildCount());
		assertTrue(main.getChildAt(0) instanceof MainView);
		assertNull(shadowOf(activity).getDialogById(10));
		assertFalse(activity.getShowProgress());
		assertEquals("1.0", activity.getPreferences(Activity.MODE_PRIVATE).getString("version", null));
		assertEquals(true, ReflectionHelpers.getField(activity, "m_blResourceUpdate"));

		// Shares the saved preferences, so the version is already there; the second activity is
		// torn down at the end.
		ActivityController<StartActivity> second = StartLauncher.launch();
		assertEquals(false, ReflectionHelpers.getField(second.get(), "m_blResourceUpdate"));
		second.pause().stop().destroy();
	}

	@Test
	public void lifecycleHandsTheEngineWhatTheActivitySays() {
		int from = Engine.log().size();
		controller.pause();
		// Pause sends three calls: pause, deactivation, then a forced pause.
		assertEquals(Arrays.asList("JniPause", "JniRmzSystemSetActive false", "JniRmzSystemSetForcePause"), since(from));

		from = Engine.log().size();
		controller.resume();
		assertEquals(Arrays.asList("JniResume", "JniRmzSystemSetActive true"), since(from));

		// Focus lost: resuming waits for the focus to come back.
		controller.windowFocusChanged(false).pause();
		from = Engine.log().size();
		controller.resume();
		assertEquals(Arrays.asList("JniResume"), since(from));
		controller.windowFocusChanged(true);
		assertEquals(Arrays.asList("JniResume", "JniRmzSystemSetActive true"), since(from));

		// A plug with state 1 sets m_blHeadset, one without the extra clears it; the receiver runs
		// later, so the test waits on the flag.
		activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		StartLauncher.until(() -> activity.m_blHeadset);
		activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
		StartLauncher.until(() -> !activity.m_blHeadset);

		from = Engine.log().size();
		// Destroy adds a forced exit and JniDestroy after the pause calls, ends the thread and
		// leaves no connectivity receiver registered.
		controller.pause().stop().destroy();
		assertEquals(Arrays.asList("JniPause", "JniRmzSystemSetActive false", "JniRmzSystemSetForcePause",
				"JniRmzSystemReqForceExit", "JniDestroy"), since(from));
		assertFalse(thread.isAlive());
		assertTrue(shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
	}
}
