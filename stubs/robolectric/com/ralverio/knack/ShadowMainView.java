/* Engine stand-in (see Engine): the native method of MainView. */
package com.ralverio.knack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowGLSurfaceView;

@DoNotInstrument
@Implements(MainView.class)
public class ShadowMainView extends ShadowGLSurfaceView {
	@Implementation protected void JniRmzSetTouchInfo(int state, int id, float x, float y) { Engine.call("JniRmzSetTouchInfo", state, id, x, y); }
}
