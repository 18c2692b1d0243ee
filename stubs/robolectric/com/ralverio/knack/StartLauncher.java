/*
 * The start: launches StartActivity under Robolectric as Android would, with the engine stand-in
 * and the stand-in server, lets it load until the engine runs, prints the engine's log and what
 * the screen holds, then pauses and destroys it. Run: mvn -q test -Dtest=StartLauncher
 * Tests start the game through serve() and launch() too.
 */
package com.ralverio.knack;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.ralverio.companionutil.CompanionUtilManager;
import com.ralverio.wwsj.server.GameServer;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;

@DoNotInstrument
@RunWith(RobolectricTestRunner.class)
public class StartLauncher {

	/** Starts a stand-in server and points the settings at it. */
	public static GameServer serve() throws IOException {
		GameServer server = GameServer.start();
		System.setProperty(Engine.CLIENT_ID, "knack-client");
		System.setProperty(Engine.CLIENT_SECRET, "knack-secret");
		System.setProperty(Engine.SERVER_URL, server.url());
		System.setProperty(CompanionUtilManager.WEBAPI_URL, server.url() + "/");
		return server;
	}

	/** Launches StartActivity and waits until the engine runs. */
	public static ActivityController<StartActivity> launch() {
		ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
		until(() -> Engine.log().stream().anyMatch(e -> e.startsWith("JniRmzSystemRun")));
		return controller;
	}

	/** Plays the main looper until done holds, for 20 s at most. */
	public static void until(BooleanSupplier done) {
		long end = System.nanoTime() + 20_000_000_000L;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if ( System.nanoTime() > end ) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
			}
		} while ( !done.getAsBoolean() );
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String views(ViewGroup group) {
		StringBuilder names = new StringBuilder();
		for ( int i = 0; i < group.getChildCount(); i++ ) {
			names.append(' ').append(group.getChildAt(i).getClass().getSimpleName());
		}
		return (names.length() > 0) ? names.toString() : " (empty)";
	}

	@Test
	public void start() throws IOException {
		GameServer server = serve();
		ActivityController<StartActivity> controller = launch();
		StartActivity activity = controller.get();
		System.out.println("Engine stand-in's log:");
		Engine.log().forEach(e -> System.out.println("  " + e));
		System.out.println("frameMain:" + views(activity.findViewById(R.id.frameMain)));
		System.out.println("frameSub:" + views(activity.findViewById(R.id.frameSub)));
		// Robolectric's removeDialog forgets a managed dialog without dismissing it, as Android would.
		System.out.println("loading progress: " + ((shadowOf(activity).getDialogById(10) != null) ? "showing" : "closed"));
		System.out.println("alert dialog: " + ((activity.dialog != null && activity.dialog.isShowing()) ? "showing" : "none"));
		int seen = Engine.log().size();
		Thread thread = ReflectionHelpers.getField(activity, "m_oGameThread");
		controller.pause().stop().destroy();
		System.out.println("Paused and destroyed:");
		Engine.log().subList(seen, Engine.log().size()).forEach(e -> System.out.println("  " + e));
		System.out.println("game thread ended: " + (thread.isAlive() ? "no" : "yes"));
		server.stop();
	}
}
