/* Engine stand-in (see Engine): the native method of TextCanvas. */
package com.ralverio.knack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

@DoNotInstrument
@Implements(TextCanvas.class)
public class ShadowTextCanvas {
	@Implementation protected void JniSetStringSize(float width, float height, int lineNum) { Engine.call("JniSetStringSize", width, height, lineNum); }
}
