/*
 * Engine stand-in (see Engine): the native methods of GameThread. JniRmzSystemRun does what the
 * engine does first, shows the main view and closes the loading progress, then runs until the
 * exit is requested.
 */
package com.ralverio.knack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(GameThread.class)
public class ShadowGameThread {
	@RealObject private GameThread realThread;

	@Implementation protected void JniRmzSystemRun(int width, int height) {
		realThread.setViewMain();
		realThread.reqCloseProgress();
		Engine.call("JniRmzSystemRun", width, height);
		Engine.runUntilExit();
	}
	@Implementation protected void JniRmzSystemSetActive(boolean active) { Engine.call("JniRmzSystemSetActive", active); }
	@Implementation protected void JniRmzSystemSetForcePause() { Engine.call("JniRmzSystemSetForcePause"); }
}
