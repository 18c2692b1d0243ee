/*
 * Resets Engine's static item list and answer flag, starts a server and the activity, and gives
 * subclasses the activity's private game thread and renderer. Teardown destroys the activity
 * unless it is already destroyed, then stops the server.
 */
package com.ralverio.knack;

import com.ralverio.wwsj.server.GameServer;

import java.io.IOException;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Each test starts the game as StartLauncher does, against its own stand-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameCase {
	protected GameServer server;
	protected ActivityController<StartActivity> controller;
	protected StartActivity activity;
	protected GameThread thread;
	protected MainRenderer renderer;

	@Before
	public void launch() throws IOException {
		// Engine state is static and would otherwise carry over from the previous test.
		Engine.items.clear();
		Engine.updateItemListAnswer = false;
		server = StartLauncher.serve();
		controller = StartLauncher.launch();
		activity = controller.get();
		thread = ReflectionHelpers.getField(activity, "m_oGameThread");
		renderer = ReflectionHelpers.getField(activity, "m_oRenderer");
	}

	@After
	public void finish() {
		if ( !activity.isDestroyed() ) {
			controller.pause().stop().destroy();
		}
		server.stop();
	}

	/** The engine calls logged from index from on. */
	protected static List<String> since(int from) {
		List<String> log = Engine.log();
		// Tests save Engine.log().size() before acting and pass it here, so they see only the
		// calls their own action made.
		return log.subList(from, log.size());
	}
}
