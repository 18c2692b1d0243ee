/* Engine stand-in (see Engine): the native methods of MainRenderer that it calls. */
package com.ralverio.knack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(MainRenderer.class)
public class ShadowMainRenderer {
	@Implementation protected void JniRmzSystemDraw(int frameNum, boolean mannerMode) { Engine.call("JniRmzSystemDraw", frameNum, mannerMode); }
	@Implementation protected void JniResumeTexture() { Engine.call("JniResumeTexture"); }
	@Implementation protected void JniRmzSystemInitDeviceScr(int width, int height) { Engine.call("JniRmzSystemInitDeviceScr", width, height); }
}
