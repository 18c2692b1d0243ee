/*
 * Exercises text canvases through two front ends, the game thread and the renderer, both
 * TextCanvasInterface. Canvases are drawn into a bitmap at once but reach the GL only when the
 * renderer draws a frame. Gl is a proxy GL10 that hands out texture ids and records every call as
 * a string, so tests compare the exact GL sequence of a frame. bands() scans the canvas bitmap for
 * runs of painted rows to see where text landed. Fonts render for real, so tests first measure
 * widths with getStringSize and then check positions within 2.5 px.
 */
package com.ralverio.knack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics mode makes bitmap and text drawing real, so the pixel checks are meaningful.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextCanvasTest extends GameCase {

	/** The GL thread's GL10: hands out texture ids 1, 2, ... and records each call as "name arg ...". */
	static class Gl implements InvocationHandler {
		/**
		 * One entry per call: the method name, then each argument, with int arrays printed in full
		 * and buffers as buf plus their capacity.
		 */
		final List<String> calls = new ArrayList<String>();
		final GL10 gl = (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, this);
		private int nextId = 1;

		@Override
		public Object invoke(Object proxy, Method method, Object[] args) {
			// glGenTextures(n, ids, offset) fills n slots from offset with the next numbers, so
			// the first texture is 1 and the second 2.
			if ( method.getName().equals("glGenTextures") ) {
				int[] ids = (int[])args[1];
				for ( int i = 0; i < (Integer)args[0]; i++ ) {
					ids[(Integer)args[2] + i] = nextId++;
				}
			}
			StringBuilder call = new StringBuilder(method.getName());
			// Methods without parameters are invoked with null args.
			for ( Object arg : (args != null) ? args : new Object[0] ) {
				call.append(' ').append((arg instanceof int[]) ? Arrays.toString((int[])arg)
						: (arg instanceof Buffer) ? "buf" + ((Buffer)arg).capacity() : arg);
			}
			calls.add(call.toString());
			// Int methods get 0 and boolean methods get false; every other return type, void
			// included, gets null.
			return (method.getReturnType() == int.class) ? Integer.valueOf(0) : (method.getReturnType() == boolean.class) ? Boolean.FALSE : null;
		}

		/** Call names from index from on. */
		List<String> names(int from) {
			// Keeps only the name before the first space, for order checks that ignore arguments.
			return calls.subList(from, calls.size()).stream().map(c -> c.split(" ")[0]).collect(Collectors.toList());
		}
	}

	/**
	 * Builds the string Gl records: call("glBindTexture", GL10.GL_TEXTURE_2D, 1) gives
	 * "glBindTexture 3553 1".
	 */
	static String call(Object... parts) {
		return Arrays.stream(parts).map(String::valueOf).collect(Collectors.joining(" "));
	}

	private final Gl gl = new Gl();

	private void frame() {
		// The only place where pending canvas work reaches the GL.
		renderer.onDrawFrame(gl.gl);
	}

	/** A canvas made by a frame, font "normal" 30. */
	private int canvas(int w, int h, boolean fullcolor) {
		int id = thread.NEW();
		thread.createCanvas(id, w, h, fullcolor);
		// After this frame the canvas has its texture, so a later frame in a test shows only the
		// work done since then.
		frame();
		thread.setFont(id, "normal", 30);
		return id;
	}

	/** What getStringSize hands the engine: width, height, lines. */
	private float[] size(int id, String text) {
		int from = Engine.log().size();
		// The answer comes back as the engine call "JniSetStringSize width height lines", which
		// must be the first entry logged after from.
		renderer.getStringSize(id, text);
		String[] args = since(from).get(0).split(" ");
		assertEquals("JniSetStringSize", args[0]);
		return new float[] { Float.parseFloat(args[1]), Float.parseFloat(args[2]), Float.parseFloat(args[3]) };
	}

	private static Bitmap bitmap(int id) {
		// Reaches the canvas bitmap through the private m_agent and its m_texture's image field.
		Object agent = ReflectionHelpers.getField(TextCanvas.getInstance(id), "m_agent");
		return ReflectionHelpers.getField(ReflectionHelpers.getField(agent, "m_texture"), "image");
	}

	/** Runs of painted rows in the canvas bitmap: {top, bottom, left, right}. */
	private static List<int[]> bands(int id) {
		Bitmap image = bitmap(id);
		int side = image.getWidth();
		int[] pixels = new int[side * side];
		image.getPixels(pixels, 0, side, 0, 0, side, side);
		List<int[]> bands = new ArrayList<int[]>();
		int[] band = null;
		for ( int y = 0; y < side; y++ ) {
			// Left starts past the edge and right at -1, so right < 0 means the row has no pixel
			// with alpha.
			int left = side, right = -1;
			for ( int x = 0; x < side; x++ ) {
				if ( Color.alpha(pixels[y * side + x]) != 0 ) {
					left = Math.min(left, x);
					right = x;
				}
			}
			if ( right < 0 ) {
				band = null;
			} else {
				if ( band == null ) {
					// Starts at the opposite extremes, so the first row's edges replace them.
					bands.add(band = new int[] { y, y, side, -1 });
				}
				band[1] = y;
				band[2] = Math.min(band[2], left);
				band[3] = Math.max(band[3], right);
			}
		}
		return bands;
	}

	private static void near(float expected, float actual) {
		assertEquals(expected, actual, 2.5f);
	}

	@Test
	public void canvasIsDrawnAndUploadedOnTheNextFrame() {
		int id = thread.NEW();
		thread.createCanvas(id, 300, 40, true);
		// Before any frame there is no texture, so the id is 0.
		assertEquals(0, thread.getTextureID(id));
		frame();
		assertEquals(Arrays.asList(call("glGenTextures", 1, "[1]", 0), call("glBindTexture", GL10.GL_TEXTURE_2D, 1)), gl.calls.subList(0, 2));
		// Texture id, canvas width and height, and texture side: a width of 300 rounds up to 512.
		assertArrayEquals(new int[] { 1, 300, 40, 512 }, renderer.getTextureData(id));

		thread.setFont(id, "normal", 30);
		thread.setFontColor(id, 0xFFFFFFFF);
		thread.drawString(id, "WWWW", 10, 0, 0);
		int from = gl.calls.size();
		frame();
		// Uploads rows 0 to 40 at the full texture width of 512, from a buffer holding the whole
		// 512 x 512 RGBA image at 4 bytes per pixel.
		assertEquals(Arrays.asList(call("glBindTexture", GL10.GL_TEXTURE_2D, 1),
				call("glTexSubImage2D", GL10.GL_TEXTURE_2D, 0, 0, 0, 512, 40, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, "buf" + 512 * 512 * 4)),
				gl.calls.subList(from, gl.calls.size()));
		assertEquals(1, bands(id).size());
	}

	@Test
	public void textureLivesFromOnUpdateToDestroyAndIsUploadedAgainOnResume() {
		int id = canvas(64, 64, true);
		int from = gl.calls.size();
		frame();
		// A frame with nothing changed issues no GL calls.
		assertEquals(from, gl.calls.size());

		// A new surface uploads the same texture id again; the engine rebuilds its own.
		int log = Engine.log().size();
		Gl resumed = new Gl();
		// A new surface binds the existing id 1 again and sets four parameters, without
		// glGenTextures, and the engine is told through JniResumeTexture.
		renderer.onSurfaceCreated(resumed.gl, null);
		assertEquals(Arrays.asList("glBindTexture", "glTexParameterf", "glTexParameterf", "glTexParameterf", "glTexParameterf"), resumed.names(0));
		assertEquals(call("glBindTexture", GL10.GL_TEXTURE_2D, 1), resumed.calls.get(0));
		assertEquals(Arrays.asList("JniResumeTexture"), since(log));
		assertEquals(1, thread.getTextureID(id));

		thread.destroyCanvas(id);
		// destroyCanvas keeps the id until the next frame deletes the texture; only then does it
		// read 0.
		assertEquals(1, renderer.getTextureID(id));
		frame();
		assertEquals(Arrays.asList(call("glDeleteTextures", 1, "[1]", 0)), gl.calls.subList(from, gl.calls.size()));
		assertEquals(0, renderer.getTextureID(id));

		// Created and destroyed before a frame: made and released in that one frame.
		int other = thread.NEW();
		renderer.createCanvas(other, 8, 8, false);
		renderer.destroyCanvas(other);
		from = gl.calls.size();
		frame();
		// The same frame generates, binds, sets up and deletes the texture.
		assertEquals(Arrays.asList("glGenTextures", "glBindTexture", "glTexParameterf", "glTexParameterf", "glTexParameterf", "glTexParameterf",
				"glDeleteTextures"), gl.names(from));
		assertEquals(0, thread.getTextureID(other));

		thread.DELETE(id);
		assertNull(thread.getTextureData(id));
		// getTextureData is null after DELETE, and NEW goes on from other + 1 instead of handing
		// the freed id back.
		assertEquals(other + 1, renderer.NEW());
	}

	@Test
	public void textureSideIsNextPowerOfTwoUpTo2048AndFormatFollowsFullColor() {
		// Each case is width, height, expected side and full colour. 300 gives 512, 65 gives 128,
		// 64 stays 64 and 3000 is capped at 2048; the larger dimension decides, so 40 x 300 gives
		// 512 too. Full colour means ARGB_8888 and RGBA uploads at 4 bytes per pixel, otherwise
		// ALPHA_8 at 1 byte. The upload height is the canvas height.
		int[][] cases = { { 300, 40, 512, 1 }, { 40, 300, 512, 0 }, { 64, 64, 64, 1 }, { 65, 2, 128, 0 }, { 3000, 10, 2048, 1 } };
		for ( int[] c : cases ) {
			int id = canvas(c[0], c[1], c[3] == 1);
			assertEquals(c[2], thread.getTextureData(id)[3]);
			assertEquals((c[3] == 1) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.ALPHA_8, bitmap(id).getConfig());
			thread.drawString(id, "W", 0, 0, 0);
			int from = gl.calls.size();
			frame();
			assertEquals(call("glTexSubImage2D", GL10.GL_TEXTURE_2D, 0, 0, 0, c[2], c[1], (c[3] == 1) ? GL10.GL_RGBA : GL10.GL_ALPHA,
					GL10.GL_UNSIGNED_BYTE, "buf" + c[2] * c[2] * ((c[3] == 1) ? 4 : 1)), gl.calls.get(from + 1));
			thread.DELETE(id);
		}
	}

	@Test
	public void coloursComeInAsRgba() {
		int id = canvas(128, 128, true);
		thread.setFont(id, "bold", 60);
		// Colours are RRGGBBAA: 0x2080C0FF is opaque and reads back as ARGB 0xFF2080C0.
		thread.setFontColor(id, 0x2080C0FF);
		thread.drawString(id, "W", 0, 0, 0);
		int[] pixels = new int[128 * 128];
		bitmap(id).getPixels(pixels, 0, 128, 0, 0, 128, 128);
		assertTrue(Arrays.stream(pixels).filter(p -> Color.alpha(p) == 0xFF).count() > 50);
		// More than 50 fully opaque pixels, every one exactly that colour.
		assertTrue(Arrays.stream(pixels).filter(p -> Color.alpha(p) == 0xFF).allMatch(p -> p == 0xFF2080C0));

		// The low byte is the alpha: half transparent.
		thread.clear(id);
		renderer.setFontColor(id, 0xFFFFFF80);
		renderer.drawString(id, "W", 0, 0, 0);
		bitmap(id).getPixels(pixels, 0, 128, 0, 0, 128, 128);
		// The most opaque pixel is 0x80, within 1.
		assertEquals(0x80, Arrays.stream(pixels).map(Color::alpha).max().getAsInt(), 1);
	}

	@Test
	public void stringSizeGivesWidestLineLinesTimesHeightAndLineCount() {
		int id = canvas(256, 256, false);
		float[] one = size(id, "WWWW");
		assertEquals(1, one[2], 0);
		// The width is the widest line's and the height is one line's height times the count, so
		// "WW\nWWWW" gives the width of "WWWW", twice the height and 2 lines.
		assertArrayEquals(new float[] { one[0], 2 * one[1], 2 }, size(id, "WW\nWWWW"), 0.01f);
		// A trailing newline adds an empty line.
		assertArrayEquals(new float[] { one[0], 3 * one[1], 3 }, size(id, "WWWW\nW\n"), 0.01f);

		thread.setFont(id, "normal", 60);
		// Doubling the size doubles the line height within 0.5, and bold changes the width by at
		// least 1 px.
		assertEquals(2 * one[1], size(id, "WWWW")[1], 0.5f);
		thread.setFont(id, "bold", 30);
		assertTrue(Math.abs(size(id, "WWWW")[0] - one[0]) >= 1);
	}

	@Test
	public void drawStringPlacesTextByAnchorFromItsTop() {
		int id = canvas(256, 256, true);
		float w = size(id, "WWW")[0];
		// Anchors 0, 1 and 2 put x at the text's left, centre and right; y is the text's top, so
		// each band starts at or below its y and the last ends within one line height.
		thread.drawString(id, "WWW", 100, 0, 0);
		thread.drawString(id, "WWW", 100, 80, 1);
		renderer.drawString(id, "WWW", 100, 160, 2);
		List<int[]> bands = bands(id);
		assertEquals(3, bands.size());
		near(100, bands.get(0)[2]);
		near(100 + w, bands.get(0)[3]);
		near(100 - w / 2, bands.get(1)[2]);
		near(100 + w / 2, bands.get(1)[3]);
		near(100 - w, bands.get(2)[2]);
		near(100, bands.get(2)[3]);
		assertTrue(bands.get(0)[0] >= 0 && bands.get(1)[0] >= 80 && bands.get(2)[0] >= 160);
		assertTrue(bands.get(2)[1] < 160 + size(id, "W")[1]);
	}

	@Test
	public void drawTextAlignsEachLineOnTheCanvasWidth() {
		// Canvas 200 wide (texture 256); lines 2 px apart, the first 1 px below y.
		int id = canvas(200, 200, true);
		float wide = size(id, "WWWW")[0];
		float narrow = size(id, "WW")[0];
		int height = (int)size(id, "W")[1];
		for ( int align = 0; align < 3; align++ ) {
			thread.clear(id);
			thread.drawText(id, "WWWW\nWW", 20, 10, align);
			List<int[]> bands = bands(id);
			assertEquals(2, bands.size());
			// Band tops lie one line height plus 2 apart.
			assertEquals(height + 2, bands.get(1)[0] - bands.get(0)[0]);
			float[] widths = { wide, narrow };
			for ( int line = 0; line < 2; line++ ) {
				float left = (align == 0) ? 20 : (align == 1) ? 20 + (200 - widths[line]) / 2 : 200 - widths[line];
				near(left, bands.get(line)[2]);
				near(left + widths[line], bands.get(line)[3]);
			}
		}
	}

	@Test
	public void drawTextExAlignsEachLineOnTheWidestLineWithItsSpacing() {
		int id = canvas(200, 200, true);
		float narrow = size(id, "WW")[0];
		int height = (int)size(id, "W")[1];
		// The widest line, measured over both lines, is the span alignment works on.
		float wide = size(id, "WWWW\nWW")[0];
		for ( int align = 0; align < 3; align++ ) {
			renderer.clear(id);
			// The last argument is the line gap: band tops lie one line height plus 10 apart.
			renderer.drawTextEx(id, "WWWW\nWW", 20, 10, align, 10);
			List<int[]> bands = bands(id);
			assertEquals(2, bands.size());
			assertEquals(height + 10, bands.get(1)[0] - bands.get(0)[0]);
			float[] widths = { wide, narrow };
			for ( int line = 0; line < 2; line++ ) {
				// Right-aligned lines end at the widest line's width, whatever x is.
				float left = (align == 0) ? 20 : (align == 1) ? 20 + (wide - widths[line]) / 2 : wide - widths[line];
				near(left, bands.get(line)[2]);
				near(left + widths[line], bands.get(line)[3]);
			}
		}
	}

	@Test
	public void clearEmptiesOnlyItsRectangleWhateverTheClearColour() {
		int id = canvas(256, 64, true);
		thread.drawString(id, "WWWW", 0, 0, 0);
		int right = bands(id).get(0)[3];
		thread.setClearColor(id, 0xFF00FFFF);
		// Clears columns 0 to 60 to no alpha even with an opaque clear colour set; the band then
		// starts exactly at 60 and keeps its right edge.
		renderer.clear(id, 0, 0, 60, 64);
		List<int[]> bands = bands(id);
		assertEquals(1, bands.size());
		assertEquals(60, bands.get(0)[2]);
		assertEquals(right, bands.get(0)[3]);
		int from = gl.calls.size();
		frame();
		// The next frame uploads the change with one bind and one sub-image.
		assertEquals(Arrays.asList("glBindTexture", "glTexSubImage2D"), gl.names(from));
		thread.clear(id);
		// Clear without a rectangle empties the whole canvas.
		assertTrue(bands(id).isEmpty());
	}

	@Test
	public void unknownCanvasIdDoesNothingAndAnswersNullOrZero() {
		int id = thread.NEW();
		thread.DELETE(id);
		int log = Engine.log().size();
		// Every call to an id already DELETEd is ignored through both front ends. Queries answer
		// null or 0, the frame issues no GL calls and no string size reaches the engine.
		for ( TextCanvasInterface calls : new TextCanvasInterface[] { thread, renderer } ) {
			calls.DELETE(id);
			calls.createCanvas(id, 64, 64, true);
			calls.setFont(id, "normal", 30);
			calls.setFontColor(id, 0xFFFFFFFF);
			calls.setFontEdgeColor(id, 0xFFFFFFFF);
			calls.getStringSize(id, "W");
			calls.drawString(id, "W", 0, 0, 0);
			calls.drawText(id, "W", 0, 0, 0);
			calls.drawTextEx(id, "W", 0, 0, 0, 0);
			calls.setClearColor(id, 0);
			calls.clear(id);
			calls.clear(id, 0, 0, 1, 1);
			calls.destroyCanvas(id);
			assertNull(calls.getTextureData(id));
		}
		thread.setClipRect(id, 0, 0, 1, 1);
		renderer.setClipRect(id, 0, 0, 1, 1);
		thread.setMarqueeString(id, "W", 0, 0);
		renderer.setMarqueeString(id, "W", 0, 0);
		assertEquals(0, thread.getTextureID(id) + renderer.getTextureID(id) + thread.getSpritedStringNum(id) + renderer.getSpritedStringNum(id));
		assertEquals(0, thread.getTotalLength(id) + renderer.getTotalLength(id), 0);
		assertNull(thread.getVertices(id, 0));
		assertNull(renderer.getVertices(id, 0));
		assertNull(thread.getTexCoords(id, 0));
		assertNull(renderer.getTexCoords(id, 0));
		frame();
		assertTrue(gl.calls.isEmpty());
		assertTrue(since(log).stream().noneMatch(e -> e.startsWith("JniSetStringSize")));
	}

	@Test
	public void marqueeWrapsAtTheTextureWidth() {
		// Canvas 100 wide, texture 128: a line between the two stays whole.
		int id = canvas(100, 100, true);
		float[] whole = size(id, "WWWW");
		// WWWW must be wider than the canvas's 100 but narrower than the texture's 128, so it
		// stays on one line.
		assertTrue(whole[0] > 100 && whole[0] < 128);
		thread.setMarqueeString(id, "WWWW", 5, 7);
		assertEquals(1, thread.getSpritedStringNum(id));
		assertEquals(whole[0], renderer.getTotalLength(id), 0.01f);
		float w = whole[0], h = whole[1];
		// The vertices are a w x h quad from the origin; the texture coordinates start at offset
		// 5,7 and are divided by 100, both canvas sides here, not by 128.
		assertArrayEquals(new float[] { 0, 0, w, 0, 0, h, w, h }, thread.getVertices(id, 0), 0.01f);
		assertArrayEquals(new float[] { 0.05f, 0.07f, (5 + w) / 100, 0.07f, 0.05f, (7 + h) / 100, (5 + w) / 100, (7 + h) / 100 },
				renderer.getTexCoords(id, 0), 0.0001f);
		// Uploads the rows down to the line below the base.
		int from = gl.calls.size();
		frame();
		// The upload height is 7 + h, truncated.
		assertEquals(call("glTexSubImage2D", GL10.GL_TEXTURE_2D, 0, 0, 0, 128, (int)(7 + h), GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE,
				"buf" + 128 * 128 * 4), gl.calls.get(from + 1));

		String digits = "01234567890123456789";
		float digit = size(id, "0")[0];
		float total = size(id, digits)[0];
		renderer.setMarqueeString(id, digits, 0, 0);
		int lines = renderer.getSpritedStringNum(id);
		// The twenty digits wrap into lines under 128 wide, and each line but the last would reach
		// 128 with one more digit. Line i maps to rows i*h to (i+1)*h, and the line widths add up
		// to the total length.
		assertEquals(total, thread.getTotalLength(id), 1);
		float sum = 0;
		for ( int i = 0; i < lines; i++ ) {
			float width = renderer.getVertices(id, i)[2];
			assertTrue(width < 128 && (i == lines - 1 || width + digit >= 128));
			assertArrayEquals(new float[] { 0, i * h / 100, width / 100, i * h / 100, 0, (i + 1) * h / 100, width / 100, (i + 1) * h / 100 },
					thread.getTexCoords(id, i), 0.0001f);
			sum += width;
		}
		assertEquals(thread.getTotalLength(id), sum, 0.01f);
		// Lines count as the digits fitting in 127, rounded up: a digit 16 wide gives 7 per line
		// and 20 / 7 rounded up is 3 lines.
		int perLine = (int)(127 / digit);
		assertEquals((digits.length() + perLine - 1) / perLine, lines);
		assertEquals(lines, bands(id).size());

		// Uploads the rows the lines take, and no more than the texture has.
		from = gl.calls.size();
		frame();
		assertEquals(call("glTexSubImage2D", GL10.GL_TEXTURE_2D, 0, 0, 0, 128, (int)(lines * h), GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE,
				"buf" + 128 * 128 * 4), gl.calls.get(from + 1));
		thread.setMarqueeString(id, digits + digits + digits, 0, 0);
		from = gl.calls.size();
		frame();
		assertEquals(call("glTexSubImage2D", GL10.GL_TEXTURE_2D, 0, 0, 0, 128, 128, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE,
				"buf" + 128 * 128 * 4), gl.calls.get(from + 1));
	}

	@Test
	public void marqueeGivesAGlyphWiderThanTheTextureALineOfItsOwn() throws InterruptedException {
		// An 8-wide canvas cannot hold even one W, so each W gets a line of its own. The daemon
		// thread and 10 s join make a wrap that never advances fail the test instead of hanging
		// it.
		int id = canvas(8, 8, true);
		Thread marquee = new Thread(() -> thread.setMarqueeString(id, "WW", 0, 0));
		marquee.setDaemon(true);
		marquee.start();
		marquee.join(10000);
		assertFalse(marquee.isAlive());
		assertEquals(2, renderer.getSpritedStringNum(id));
	}
}
