/*
 * Drives the game's OpenGL frame loop and is the Java-side bridge that native code calls into.
 * Each onDrawFrame measures the time since the previous frame and turns it into 1–4 game steps. It
 * sets the activity's manner-mode flag from the ringer mode and refreshes sub-view sound volume.
 * Unless a sub view is showing, it then runs the native draw and updates every TextCanvas. Surface
 * creation and resize go to native code and TextCanvas. The other methods forward to
 * StartActivity, or to a TextCanvas looked up by integer id, and ignore ids that have no canvas.
 */
package com.ralverio.knack;

import android.content.Context;
import android.media.AudioManager;
import android.opengl.GLSurfaceView;

import java.util.Date;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Implements TextCanvasInterface by delegating to TextCanvas instances, and the platform calls its
 * GLSurfaceView callbacks on the GL thread.
 */
class MainRenderer implements GLSurfaceView.Renderer, TextCanvasInterface {

	private StartActivity m_oActivity;
	private Context m_oContext;
	private GameThread m_oGameThread;
	/**
	 * GL handle from the most recent onDrawFrame; it stays null until the first frame, and until
	 * then onUpdateGLCommand does nothing.
	 */
	private GL10 m_nowGL10;
	/**
	 * Wall-clock time of the previous frame. The constructor seeds it, so the first frame's delta
	 * counts from construction.
	 */
	private long m_lDrawPreMs = 0;

	public native void JniWaitEnableDraw();
	public native void JniRmzSystemDraw( final int in_iFrameNum, final boolean in_blMannerMode );
	public native void JniResumeTexture();
	public native void JniRmzSystemInitDeviceScr(int in_iW, int in_iH);
	public native void JniInitMarqueeParam();
	public native void JniAddMarqueeParam( final int in_iCharWidth, final int in_iCharHeight, final int in_iStrLength, final float[] in_afVertices, final float[] in_afTexCoords );



	public MainRenderer(StartActivity in_activity,GameThread in_oGameThread ) {
		m_oActivity = in_activity;
		m_oContext = in_activity.getApplicationContext();
		m_oGameThread = in_oGameThread;
		m_nowGL10 = null;
		m_lDrawPreMs = System.currentTimeMillis();
	}
	//***************************************************************************//
	// 
	//***************************************************************************//
	public void finalize() throws Throwable {
		super.finalize();
	}




//*****************************************************************************//
// onDrawFrame
//*****************************************************************************//
	@Override
	public void onDrawFrame(GL10 gl) {
		m_nowGL10 = gl;
		long lDrawNowMs = System.currentTimeMillis();	

		// The previous time is replaced right away, so each delta covers exactly one onDrawFrame
		// call, including frames that return early for a sub view.
		int iProgressMs = (int)(lDrawNowMs - m_lDrawPreMs);
		m_lDrawPreMs = lDrawNowMs;
//*****************************************************************************//
		// 1ループでのゲーム動作タイミング設定
		int iGameExecFrameNum = iProgressMs >> 4;
		// Shifting right by 4 divides the elapsed time by 16 ms, about one 60 Hz frame, and the
		// result is clamped to 1..4. For example 50 ms gives 3, 10 ms gives 0 and is raised to 1,
		// and 100 ms gives 6 and is capped at 4.
		if (iGameExecFrameNum < 1) {
			iGameExecFrameNum = 1;
		} else if (iGameExecFrameNum > 4) {
			iGameExecFrameNum = 4;
		}
//*****************************************************************************//
		// サイレントモードか否かの判断
		AudioManager oSoundManager = (AudioManager)m_oContext.getSystemService(Context.AUDIO_SERVICE);
		// Silent and vibrate both count as manner mode. The flag is rewritten on the activity
		// every frame, so a ringer change takes effect on the next frame.
		int iMode = oSoundManager.getRingerMode();
		if( (iMode == AudioManager.RINGER_MODE_SILENT)||(iMode == AudioManager.RINGER_MODE_VIBRATE) ) {
			m_oActivity.m_blMannerMode = true;
		} else {
			m_oActivity.m_blMannerMode = false;
		}
		// Runs before the sub-view check, so volume is still adjusted on frames where drawing is
		// skipped.
		m_oGameThread.soundSubViewRenewVolume();	//サブビューが表示されている場合の再生中サウンドのボリューム設定ルーチン
//*****************************************************************************//
		if( m_oActivity.isSubView() ) return;
		// Reached only when no sub view is shown, so the native draw and text updates pause while
		// one is open.
		boolean blMannerMode;
		try {
			blMannerMode = m_oActivity.m_blMannerMode;
			// A connected headset clears manner mode only for the value passed to native code; the
			// activity's own flag keeps the ringer-based value.
			if( m_oActivity.m_blHeadset == true ) blMannerMode = false;

			// ネイティブコード描画呼び出し
			JniRmzSystemDraw(iGameExecFrameNum,blMannerMode);
			// Text canvases are updated after the native draw within the same frame, using the
			// same GL handle.
			TextCanvas.onUpdateAll(gl);
		} catch (Exception e) {
			// Any exception is printed and the frame ends. The next frame runs normally.
			e.printStackTrace();
		}
	}
	//***************************************************************************//
	// テクスチャ初期化 
	//***************************************************************************//
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// テクスチャーの初期化等

		TextCanvas.onResumeAll(gl);

		// Text canvases are restored before native textures are reloaded for the newly created
		// surface.
		JniResumeTexture();
	}
	//***************************************************************************//
	// 画面サイズ変更
	//***************************************************************************//
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// The new surface size in pixels goes to native code on each resize.
		JniRmzSystemInitDeviceScr(width,height);
	}
//*****************************************************************************//
// reqWebViewUrl
//*****************************************************************************//
	public void reqWebViewUrl(String in_strUrl, int in_iLeft, int in_iTop, int in_iRight, int in_iBottom) {
		m_oActivity.reqWebViewUrl(in_strUrl,in_iLeft,in_iTop,in_iRight,in_iBottom);
	}
//*****************************************************************************//
// reqWebViewHtml
//*****************************************************************************//
	public void reqWebViewHtml(String in_strHtml, int in_iLeft, int in_iTop, int in_iRight, int in_iBottom) {

		m_oActivity.reqWebViewHtml(in_strHtml,in_iLeft,in_iTop,in_iRight,in_iBottom);
	}
//*****************************************************************************//
// removeWebView
//*****************************************************************************//
	public void removeWebView() {
		m_oActivity.removeWebView();
	}
//*****************************************************************************//
// reqShowProgress
//*****************************************************************************//
	public void reqShowProgress(String in_strMessage,boolean in_blCancelable) {
		m_oActivity.showProgress( in_strMessage, in_blCancelable );
	}
	/**
	 * Shows progress with an empty message that the user cannot cancel.
	 */
	public void reqShowProgress() {
		m_oActivity.showProgress( "", false );
	}
//*****************************************************************************//
// reqCloseProgress
//*****************************************************************************//
	public void reqCloseProgress() {
		m_oActivity.closeProgress();
	}

	public void getTextString(String key) {
		m_oActivity.getTextString(key);
	}
	public void startBrowser(String in_strUrl) {
		m_oActivity.startBrowser(in_strUrl);
	}
	public void setStatusBarShow(boolean in_blStatus) {
		m_oActivity.setStatusBarShow(in_blStatus);
	}
	/**
	 * Country code comes from the JVM default locale, not from the activity.
	 */
	public String getCountryCode() {
		return Locale.getDefault().getCountry();
	}
	public void networkCancel() {
		m_oActivity.networkCancel();
	}
	public void reqSignIn() {
		m_oActivity.reqSignIn();
	}
	public boolean isSignIn() {
		return m_oActivity.isSignIn();
	}


	public boolean isOnline(){
		return m_oActivity.isOnline();
	}
	public boolean sendItem() {
		return m_oActivity.sendItem();
	}
	public boolean getItemList() {
		return m_oActivity.getItemList();
	}
	public boolean sendScore(int in_score, long in_lTime ) {
		return m_oActivity.registScore(in_score,in_lTime);
	}

	public long getNowLocalTime() {
		return m_oActivity.getNowLocalTime();
	}

	public int getDayDiff(long in_StartTime, long in_EndTime) {
		// Millisecond timestamps are wrapped in Date objects before the activity computes the
		// difference; getWeek and getYear do the same.
		return m_oActivity.getDayDiff(new Date(in_StartTime), new Date(in_EndTime));
	}
	
	public int getWeek(long in_Day) {
		return m_oActivity.getWeek(new Date(in_Day));
	}

	public int getYear(long in_Day) {
		return m_oActivity.getYear(new Date(in_Day));
	}
//*****************************************************************************//
// RankingList系
//*****************************************************************************//
	public void createRankingList(int in_iLeft, int in_iTop, int in_iRight, int in_iBottom) {
		m_oActivity.createRankingList( in_iLeft, in_iTop, in_iRight, in_iBottom );
	}
	public void deleteRankingList() {
		m_oActivity.deleteRankingList();
	}
	public boolean updateRankingList(int in_iFilter, int in_iBoard) {
		return m_oActivity.updateRankingList(in_iFilter,in_iBoard);
	}
	public void hideRankingList() {
		m_oActivity.hideRankingList();
	}
	//***************************************************************************//
	// TextCanvas系
	//***************************************************************************//
	public void onUpdateGLCommand( int id ) {
		// Uses the GL handle saved by the last onDrawFrame, so a call made before any frame is
		// dropped.
		if( m_nowGL10 != null ) {
			TextCanvas canvas = TextCanvas.getInstance(id);
			if( canvas != null ) {
				canvas.onUpdate(m_nowGL10);
			}
		}
	}
	/**
	 * Returns the integer id that every other canvas method here takes to find its TextCanvas.
	 */
	public int NEW() {
		return TextCanvas.NEW();
	}
	public void DELETE(int id) {
		TextCanvas.DELETE(id);
	}
	public void createCanvas(int id, int w, int h, boolean fullcolor) {
		// Like every id-based method below, this does nothing when TextCanvas.getInstance finds no
		// canvas for the id.
		TextCanvas canvas = TextCanvas.getInstance(id);
		if( canvas != null ) {
			canvas.createCanvas(w,h,fullcolor);
		}
	}
	public void destroyCanvas(int id) {
		TextCanvas canvas = TextCanvas.getInstance(id);
		if( canvas != null ) {
			canvas.destroyCanvas();
		}
	}
	public void setFont(int id, String name, int size) {
		TextCanvas canvas = TextCanvas.getInstance(id);
		if( canvas != null ) {
			canvas.setFont(name, size);
		}
	}
	public void setFontColor(int id, int argb) {
		TextCanvas canvas = TextCanvas.getInstance(id);
		if( canvas != null ) {
			canvas.setFontColor(argb);
		}
	}
	public void setFontEdgeColor(int id, int argb) {
		TextCanvas canvas = TextCanvas.getInstance(id);
		if( canvas != null ) {
			canvas.setFontEdgeColor(argb);
		}

	}
	public void getStringSize(int id, String text) {
		TextCanvas canvas = TextCanvas.getInstance(id);
		if( canvas != null ) {
			canvas.getStringSize(text);
		}
	}
	public void drawString(int id, String text, int x, int y, int anchor) {
		TextCanvas canvas = TextCanvas.getInstance(id);
		if( canvas != null ) {
			canvas.drawString(text,x,y,anchor);
		}
	}
	public void drawText(int id, String text, int x, int y, int align) {
		TextCanvas canvas = TextCanvas.getInstance(id);
		if( canvas != null ) {
			canvas.drawText(text,x,y,align);
		}
	}
	public void drawTextEx(int id, String text, int x, int y, int align, int spaceH) {
		TextCanvas canvas = TextCanvas.getInstance(id);
		if( canvas != null ) {
			canvas.drawTextEx(text,x,y,align,spaceH);
		}
	}
	public void setClearColor(int id, int argb) {
		TextCanvas canvas = TextCanvas.getInstance(id);
		if( canvas != null ) {
			canvas.setClearColor(argb);
		}
	}
	public void clear(int id) {
		TextCanvas canvas = TextCanvas.getInstance(id);
		if( canvas != null ) {
			canvas.clear();
		}
	}
	public void clear(int id, int x, int y, int w, int h) {
		TextCanvas canvas = TextCanvas.getInstance(id);
		if( canvas != null ) {
			canvas.clear(x,y,w,h);
		}
	}
	public int[] getTextureData(int id) {
		TextCanvas canvas = TextCanvas.getInstance(id);
		if( canvas != null ) {
			return canvas.getTextureData();
		}
		// With no canvas for the id, this returns null and getTextureID returns 0, so native
		// callers must check for these values.
		return null;
	}
	public int getTextureID(int id) {
		TextCanvas canvas = TextCanvas.getInstance(id);
		if( canvas != null ) {
			return canvas.getTextureID();
		}
		return 0;
	}
	public void setClipRect(int id, int x, int y, int w, int h) {
		TextCanvas canvas = TextCanvas.getInstance(id);
		if( canvas != null ) {
			canvas.setClipRect(x,y,w,h);
		}
	}
	public void setMarqueeString(int id, String text, int x, int y) {
		TextCanvas canvas = TextCanvas.getInstance(id);
		if( canvas != null ) {
			canvas.setMarqueeString(text,x,y);
		}
	}
	public int getSpritedStringNum(int id) {
		TextCanvas canvas = TextCanvas.getInstance(id);
		if( canvas != null ) {
			return canvas.getSpritedStringNum();
		}
		return 0;
	}
	public float getTotalLength(int id) {
		TextCanvas canvas = TextCanvas.getInstance(id);
		if( canvas != null ) {
			return canvas.getTotalLength();
		}
		// With no canvas for the id, this returns 0, the same fallback as getSpritedStringNum.
		return 0;
	}
	public float[] getVertices(int id,int index) {
		TextCanvas canvas = TextCanvas.getInstance(id);
		if( canvas != null ) {
			// The index is passed unchanged to the canvas, and getTexCoords below does the same.
			return canvas.getVertices(index);
		}
		return null;
	}
	public float[] getTexCoords(int id,int index) {
		TextCanvas canvas = TextCanvas.getInstance(id);
		if( canvas != null ) {
			return canvas.getTexCoords(index);
		}
		return null;
	}
	public void onDrawMarquee(int id) {
		TextCanvas canvas = TextCanvas.getInstance(id);
		if( canvas != null ) {
			canvas.onDrawMarquee( );
		}
	}
}
