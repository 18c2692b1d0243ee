/*
 * Runs the game's startup and native loop on its own thread, and bridges the game to the Android
 * activity, audio and text canvases. run() retries asset extraction until it succeeds, pads
 * startup to about three seconds, activates the native system and then enters the native run entry
 * point. Most public methods forward straight to the StartActivity given at construction. Sound
 * uses one MediaPlayer for background music, addressed by play id -1, and a SoundPool for effects.
 * Both are created by soundInit, which must come before the other sound calls. TextCanvas wrappers
 * look up a canvas by id and fall back to null or zero when it is unknown.
 */
package com.ralverio.knack;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.Locale;

class GameThread extends Thread implements TextCanvasInterface
{
	// Constant
	private final String	ClassName				= "GameThread";
	/**
	 * Sizes m_aiResId, so effect slot ids passed to soundResInit and soundGetResId must be 0 to
	 * 56; larger ones throw ArrayIndexOutOfBoundsException.
	 */
	private final int		D_SE_MAX_NUM			= 57;
	
	// Variable(Public)
	public int				m_iDeviceW;
	public int				m_iDeviceH;
	
	// Variable(Private)
	private StartActivity	m_oActivity;
	private Context			m_oContext;
	/**
	 * Set by setKeyBack, read by getKeyBack and reset by clearKeyBack; the class itself never acts
	 * on it.
	 */
	private boolean			m_blKeyBack;
	/**
	 * Maps an effect slot to the SoundPool sample id; a slot reads 0 until soundResInit fills it.
	 */
	private int				m_aiResId[] 			= new int[D_SE_MAX_NUM];
	private MediaPlayer		m_oMPlayer;				// for BGM
	private SoundPool		m_oPool;				// for SE
	/**
	 * Mirrors the MediaPlayer state so pause and continue act only from PLAY and PAUSE
	 * respectively.
	 */
	private E_BGM_STATUS	m_eStatusBgm;
	
	private enum			E_BGM_STATUS
	{
		STOP,
		PLAY,
		PAUSE,
		NUM_MAX
	};
	
/*******************************************************************************/
	
	public GameThread(StartActivity in_activity, int in_iDeviceW, int in_iDeviceH)
	{
		this.setName("RmzGameThread");
		
		// initialize fields
		m_oActivity		= in_activity;
		// Used for the internal files directory and the asset manager in the sound methods.
		m_oContext 		= in_activity.getApplicationContext();
		m_iDeviceW		= in_iDeviceW;
		m_iDeviceH		= in_iDeviceH;
		
		m_blKeyBack     = false;
		
		// Stay null until soundInit; apart from soundEnd, soundSuspend and soundResume, the sound
		// methods dereference them unchecked.
		m_oMPlayer		= null;
		m_oPool			= null;
		m_eStatusBgm	= E_BGM_STATUS.STOP;
	}
	
/*******************************************************************************/
	
	@Override
	public void finalize() throws Throwable{
		
		super.finalize();
	}
	
/*******************************************************************************/
	
	public void run()
	{
		boolean blRetry;
		long lStartMs;
		long lSleepMs;
		
		// Start time for the minimum startup delay below.
		lStartMs = System.currentTimeMillis();
		// retry until the texture and sound assets are in place
		do
		{
			try {
				// The sound assets are tried only after the textures succeed, and any failure or
				// exception restarts from the textures with no pause between tries.
				blRetry = !m_oActivity.createResourceAsset("resource/texture", ".png");
				if (!blRetry)
				{
					blRetry = !m_oActivity.createResourceAsset("resource/sound", ".ogg");
				}
				
			}
			catch(Exception e) {
				e.printStackTrace();
				blRetry = true;
			}
		} while (blRetry);
		
		// Pads startup to at least 3000 ms from the start. If extraction took 1200 ms, it sleeps
		// 1800 ms; if it took 3500 ms, there is no sleep. The clamp covers a wall clock that moved
		// backwards, which would make the elapsed time negative.
		lSleepMs = 3000 - (System.currentTimeMillis() - lStartMs);
		if(lSleepMs > 0)
		{
			if(lSleepMs > 3000)
			{
				lSleepMs = 3000;
			}
			try
			{
				Thread.sleep(lSleepMs);
			}
			catch (InterruptedException e){}
		}
		
		// Start the native game loop
		try {
			// The native system is marked active before its run entry point is entered; the thread
			// ends when that call returns or throws.
			setActive(true);
			JniRmzSystemRun(m_iDeviceW, m_iDeviceH);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
/*******************************************************************************/
	
	public void setActive(boolean blSw) {
		// API for JNI
		JniRmzSystemSetActive(blSw);
	}
	
/*******************************************************************************/
	
	public void setForcePause() {
		// API for JNI
		JniRmzSystemSetForcePause();
	}
	
/*******************************************************************************/
	
	public boolean getKeyBack() {
		return m_blKeyBack;
	}
	
	public void setKeyBack(boolean in_blSw){
		m_blKeyBack = in_blSw;
	}
	
	public void clearKeyBack(){
		m_blKeyBack = false;
	}
	
/*******************************************************************************/
	
	// call Activity function
	public void getTextString(String id) {
		// The activity handles the id; nothing is returned to the caller.
		m_oActivity.getTextString(id);
	}
	public int setViewMain() {
		return m_oActivity.setViewMain();
	}
	public void reqWebViewUrl(String url,int l,int t,int r,int b) {
		m_oActivity.reqWebViewUrl(url, l, t, r, b);
	}
	public void reqWebViewHtml(String html,int l,int t,int r,int b) {
		m_oActivity.reqWebViewHtml(html, l, t, r, b);
	}
	public void removeWebView() {
		m_oActivity.removeWebView();
	}
	public void reqShowProgress(String msg,boolean cancel){
		m_oActivity.showProgress(msg, cancel);
	}
	/**
	 * Shows the same progress UI with an empty message that can't be cancelled.
	 */
	public void reqShowProgress(){
		m_oActivity.showProgress("", false);
	}
	public void reqCloseProgress(){
		m_oActivity.closeProgress();
	}
	public boolean reqGetShowProgress(){
		return m_oActivity.getShowProgress();
	}
	public void reqShowDialog(String ttl,String msg,int tag,String positive,String negative,String neutral, int size){
		m_oActivity.showDialog(ttl, msg, tag, positive,negative,neutral,size);
	}
	public void reqCloseDialog(){
		m_oActivity.closeDialog();
	}
	public void reqHgFinish() {
		m_oActivity.finish();
	}
	public void startBrowser(String url) {
		m_oActivity.startBrowser(url);
	}
	public void setStatusBarShow(boolean bShow) {
		m_oActivity.setStatusBarShow(bShow);
	}
	
	/**
	 * Read from the JVM default locale on each call, not from the activity.
	 */
	public String getCountryCode() { 
		return Locale.getDefault().getCountry();
	}
	
	public void networkCancel() {
		m_oActivity.networkCancel();
	}
	
	// item shop
	public void reqSignIn() {
		m_oActivity.reqSignIn();
	}
	public boolean isSignIn() {
		return m_oActivity.isSignIn();
	}
	public boolean isOnline() {
		return m_oActivity.isOnline();
	}
	public boolean sendItem() {
		return m_oActivity.sendItem();
	}
	public boolean getItemList() {
		return m_oActivity.getItemList();
	}
	public boolean sendScore(int score,long date) {
		 // The score and date go to the activity's registScore.
		 return m_oActivity.registScore(score, date);
	}
	public long getNowLocalTime() {
		return m_oActivity.getNowLocalTime();
	}
	
	public int getDayDiff(long date1,long date2) {
		// The longs are treated as milliseconds since the epoch when wrapped in Date.
		return m_oActivity.getDayDiff(new Date(date1), new Date(date2));
	}
	
	public int getWeek(long date) {
		return m_oActivity.getWeek(new Date(date));
	}
	
	public int getYear(long date) {
		return m_oActivity.getYear(new Date(date));
	}
	
	// ranking
	public void createRankingList(int left,int top,int right,int bottom) {
		m_oActivity.createRankingList(left,top,right,bottom);
	}
	public void deleteRankingList() {
		m_oActivity.deleteRankingList();
	}
	public boolean updateRankingList(int filter,int board) {
		return m_oActivity.updateRankingList(filter,board);
	}
	public void hideRankingList() {
		m_oActivity.hideRankingList();
	}
	
	
	
	
/*******************************************************************************/
	// Sound
	
	public void soundInit(int in_iTrackNum)
	{
		// Releases any earlier player and pool first, so a second soundInit replaces them rather
		// than keeping both.
		this.soundEnd();
		
		m_oMPlayer		= new MediaPlayer();
		// One fewer stream than tracks: 8 tracks allow 7 effects at once.
		m_oPool			= new SoundPool((in_iTrackNum - 1), AudioManager.STREAM_MUSIC, 0);
		m_eStatusBgm	= E_BGM_STATUS.STOP;
	}
	
/*******************************************************************************/
	
	public void soundEnd()
	{
		if (m_oMPlayer != null)
		{
			m_oMPlayer.release();
			m_oMPlayer      = null;
			// Resets the state so later pause or continue calls don't act on a released player.
			m_eStatusBgm	= E_BGM_STATUS.STOP;
		}
		
		if (m_oPool != null)
		{
			m_oPool.release();
			m_oPool = null;
		}
	}
	
/*******************************************************************************/
	
	public void soundSuspend()
	{
		if (m_oMPlayer != null)
		{
			// Pauses only the background music; effect streams keep playing.
			soundPause(-1);
		}
	}
	
/*******************************************************************************/
	
	public void soundResume()
	{
		if (m_oMPlayer != null)
		{
			soundContinue(-1);
		}
	}
	
/*******************************************************************************/
	
	public int soundResInit(String in_strFileName, int in_iSeId)
	{
		// Returns -1 on failure, including a pool that is still null, since the
		// NullPointerException is caught below.
		int iId = -1;
		try
		{
			// Effects load from the app's internal files directory, not from the APK assets that
			// soundPlay(String) reads.
			iId = m_oPool.load(m_oContext.getFilesDir().getAbsolutePath() + "/" + in_strFileName, 1);
			// A negative slot loads the sample without recording it in m_aiResId.
			if (in_iSeId >= 0)
				m_aiResId[in_iSeId] = iId;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return iId;
	}
	
/*******************************************************************************/
	
	public int soundGetResId(int in_iSeId)
	{
		// Returns 0 for a slot never loaded.
		return m_aiResId[in_iSeId];
	}
	
/*******************************************************************************/
	
	public void soundResEnd(int in_iResId)
	{
		m_oPool.unload(in_iResId);
	}
	
/*******************************************************************************/
	
	public int soundPlay(int in_iResId, int in_iLoopNum)
	{
		float	fVol;
		int		iId;
		
		fVol = 1.0f;
		// Muted or manner-mode effects still play at zero volume, so a stream id is returned as
		// usual.
		if (m_oActivity.m_blMannerMode || m_oActivity.m_blMute)
			fVol = 0.0f;
			
		// Priority 1 and normal rate; the loop count goes to SoundPool as given (0 plays once, -1
		// loops forever). The stream id is 0 on failure.
		iId	= m_oPool.play(in_iResId, fVol, fVol, 1, in_iLoopNum, 1.0f);
		
		return iId;
	}
	
/*******************************************************************************/
	
	public int soundPlay(String in_strFile)
	{
		float               fVol;
		int                 iId;
		AssetFileDescriptor oAsFD;
		
		fVol = 1.0f;
		if (m_oActivity.m_blMannerMode || m_oActivity.m_blMute)
			fVol = 0.0f;
			
		oAsFD	= null;
		iId		= 0;
		try
		{
			// Clears the previous track so a new data source can be set.
			m_oMPlayer.reset();
			
			try
			{
				AssetManager oAs = m_oContext.getResources().getAssets();
				// Background music comes from APK assets under resource/sound/.
				oAsFD = oAs.openFd("resource/sound/" + in_strFile);
				m_oMPlayer.setDataSource(oAsFD.getFileDescriptor(), oAsFD.getStartOffset(), oAsFD.getLength());
			}
			catch (FileNotFoundException e)
			{
				// Errors opening the asset are only logged; the later calls then throw, and the
				// outer catch returns 0.
				e.printStackTrace();
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			catch(Exception e) 
			{
				e.printStackTrace();
			}
			
			m_oMPlayer.prepare();
			m_oMPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			m_oMPlayer.seekTo(0);
			m_oMPlayer.setVolume(fVol, fVol);
			m_oMPlayer.setLooping(true);
			m_oMPlayer.start();
			// The descriptor is closed only after playback has started.
			oAsFD.close();
			
			// -1 is the id the other sound methods use to mean background music.
			iId             = -1;
			m_eStatusBgm    = E_BGM_STATUS.PLAY;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Closes the descriptor on the failure path too, and ignores errors while doing so.
			try { if (oAsFD != null) oAsFD.close(); } catch (IOException e2) {}
		}
		
		return iId;
	}
	
/*******************************************************************************/
	
	public void soundStop(int in_iPlayId)
	{
		if (in_iPlayId == -1)
		{
			// A paused track isn't playing, so it is left as is and stays PAUSE; soundContinue can
			// still resume it.
			if (m_oMPlayer.isPlaying())
			{
				m_oMPlayer.stop();
				// A stopped MediaPlayer must be prepared again before it can be started or sought.
				m_oMPlayer.prepareAsync();
				m_eStatusBgm = E_BGM_STATUS.STOP;
			}
		}
		else
		{
			m_oPool.stop(in_iPlayId);
		}
	}
	
/*******************************************************************************/
	
	public void soundPause(int in_iPlayId)
	{
		if (in_iPlayId == -1)
		{
			// Repeated pauses do nothing once the state is PAUSE.
			if (m_eStatusBgm == E_BGM_STATUS.PLAY)
			{
				m_oMPlayer.pause();
				m_eStatusBgm = E_BGM_STATUS.PAUSE;
			}
		}
		else
		{
			m_oPool.pause(in_iPlayId);
		}
	}
	
/*******************************************************************************/
	
	public void soundContinue(int in_iPlayId)
	{
		if (in_iPlayId == -1)
		{
			// Resumes only a paused track; a stopped one needs soundPlay(String) again.
			if (m_eStatusBgm == E_BGM_STATUS.PAUSE)
			{
				m_oMPlayer.start();
				m_eStatusBgm = E_BGM_STATUS.PLAY;
			}
		}
		else
		{
			m_oPool.resume(in_iPlayId);
		}
	}
	
/*******************************************************************************/
	
	public void soundRewind(int in_iPlayId)
	{
		if (in_iPlayId == -1)
		{
			// Effect ids are ignored; only the background music can be rewound.
			m_oMPlayer.seekTo(0);
		}
	}
	
/*******************************************************************************/
	
	public void soundSetVolume(int in_iPlayId, float in_fVol)
	{
		// The value is applied as given; mute and manner mode are not taken into account here.
		if (in_iPlayId == -1)
			m_oMPlayer.setVolume(in_fVol, in_fVol);
		else
			m_oPool.setVolume(in_iPlayId, in_fVol, in_fVol);
	}
	
/*******************************************************************************/
	
	public int soundBgmNowPos()
	{
		// Playback position of the background music in milliseconds.
		return m_oMPlayer.getCurrentPosition();
	}
	
/*******************************************************************************/
	
	public void soundMute(boolean in_blMute)
	{
		// Thread Unsafe
		m_oActivity.m_blMute = in_blMute;
		// Background-music volume changes at once only while a sub view is shown. Effects pick up
		// the flag at their next soundPlay.
		soundSubViewRenewVolume();
	}
	
/*******************************************************************************/
	
	public void soundSubViewRenewVolume()
	{
		float fVol;
		
		if (m_oActivity.isSubView())
		{
			fVol = 1.0f;
			if (m_oActivity.m_blMannerMode || m_oActivity.m_blMute)
				fVol = 0.0f;
			// Re-applies 1.0 or 0.0, so any volume set earlier through soundSetVolume is replaced.
			soundSetVolume(-1, fVol);
		}
	}
	// item shop
	public synchronized void requestPurchase( int productIndex)
	{
		// dummy
	}

	public synchronized void comfirmPurchaseResult()
	{
		// dummy
	}
	/**
	 * Purchase methods keep no state and return fixed values, so callers always see not purchasing
	 * and not purchased.
	 */
	public synchronized int getPurchaseStatus()
	{
		// dummy
		return -1;
	}

	public synchronized int getCurrentPurchaseResult( int index)
	{
		// dummy
		return 0;
	}
	public synchronized int getProductNum()
	{
		// dummy
		return 0;
	}
	public synchronized boolean isPurchasing()
	{
		// dummy
		return false;
	}
	
	public synchronized boolean isPurchased()
	{
		// dummy
		return false;
	}
	
	
	// TextCanvas
	public int NEW()
	{
		// The returned id is the key every wrapper below passes to TextCanvas.getInstance.
		return TextCanvas.NEW();
	}

	public void DELETE(int canvasID)
	{
		TextCanvas.DELETE(canvasID);
	}
	
	public void createCanvas(int canvasID, int width, int height, boolean fullcolor)
	{
		// This null check repeats in every wrapper, so an unknown or deleted id is ignored rather
		// than throwing.
		TextCanvas canvas = TextCanvas.getInstance(canvasID);
		if (canvas != null)
		{
			canvas.createCanvas(width, height, fullcolor);
		}
	}
	
	public void destroyCanvas(int canvasID)
	{
		TextCanvas canvas = TextCanvas.getInstance(canvasID);
		if (canvas != null)
		{
			canvas.destroyCanvas();
		}
		
	}
	public void setFont(int canvasID, String fontType, int fontSize)
	{
		TextCanvas canvas = TextCanvas.getInstance(canvasID);
		if (canvas != null)
		{
			canvas.setFont(fontType, fontSize);
		}
	}

	public void setFontColor(int canvasID, int color)
	{
		TextCanvas canvas = TextCanvas.getInstance(canvasID);
		if (canvas != null)
		{
			canvas.setFontColor(color);
		}
	}

	public void setFontEdgeColor(int canvasID, int color)
	{
		TextCanvas canvas = TextCanvas.getInstance(canvasID);
		if (canvas != null)
		{
			canvas.setFontEdgeColor(color);
		}
	}

	public void getStringSize(int canvasID, String str)
	{
		TextCanvas canvas = TextCanvas.getInstance(canvasID);
		if (canvas != null)
		{
			// The measured size is not returned here.
			canvas.getStringSize(str);
		}
	}
	
	
	public void drawString(int canvasID, String str, int x, int y, int align)
	{
		TextCanvas canvas = TextCanvas.getInstance(canvasID);
		if (canvas != null)
		{
			canvas.drawString(str, x, y, align);
		}
	}

	

	public void drawText(int canvasID, String text, int x, int y, int align)
	{
		TextCanvas canvas = TextCanvas.getInstance(canvasID);
		if (canvas != null)
		{
			canvas.drawText(text, x, y, align);
		}
	}
	public void drawTextEx(int canvasID, String text, int x, int y, int align, int spaceH)
	{
		TextCanvas canvas = TextCanvas.getInstance(canvasID);
		if (canvas != null)
		{
			canvas.drawTextEx(text, x, y, align, spaceH);
		}
	}
	
	public void setClearColor(int canvasID, int color){
		TextCanvas canvas = TextCanvas.getInstance(canvasID);
		if (canvas != null)
		{
			canvas.setClearColor(color);
		}
	}

	public void clear(int canvasID)
	{
		TextCanvas canvas = TextCanvas.getInstance(canvasID);
		if (canvas != null)
		{
			canvas.clear();
		}
	}
	public void clear(int canvasID, int x, int y, int w, int h)
	{
		TextCanvas canvas = TextCanvas.getInstance(canvasID);
		if (canvas != null)
		{
			canvas.clear(x, y, w, h);
		}
	}

	public int[] getTextureData(int canvasID)
	{
		TextCanvas canvas = TextCanvas.getInstance(canvasID);
		
		// Stays null when the canvas id is unknown.
		int[] buffer = null;
		if (canvas != null)
		{
			buffer = canvas.getTextureData();
		}
		return buffer;
	}
	
	public int getTextureID(int canvasID)
	{
		// Falls back to 0 when the canvas id is unknown.
		int id = 0;
		TextCanvas canvas = TextCanvas.getInstance(canvasID);
		if (canvas != null)
		{
			id = canvas.getTextureID();
		}
		return id;
	}
	
	public void setClipRect(int canvasID, int x, int y, int w, int h) {
		TextCanvas canvas = TextCanvas.getInstance(canvasID);
		if (canvas != null) {
			canvas.setClipRect(x, y, w, h);
		}
	}
	
	public void setMarqueeString(int canvasID,String str, int x, int y) {
		TextCanvas canvas = TextCanvas.getInstance(canvasID);
		if (canvas != null)
		{
			canvas.setMarqueeString(str,x,y);
		}
	}
	public int getSpritedStringNum(int canvasID) {
		// Falls back to 0 when the canvas id is unknown, as getTotalLength does with 0.0f.
		int res = 0;
		TextCanvas canvas = TextCanvas.getInstance(canvasID);
		if (canvas != null)
		{
			res = canvas.getSpritedStringNum();
		}
		return res;
	}
	public float getTotalLength(int canvasID) {
		float res = 0.0f;
		TextCanvas canvas = TextCanvas.getInstance(canvasID);
		if (canvas != null)
		{
			res = canvas.getTotalLength();
		}
		return res;
	}
	public float[] getVertices(int canvasID,int i) {
		// Falls back to null when the canvas id is unknown, as getTexCoords does.
		float[] res = null;
		TextCanvas canvas = TextCanvas.getInstance(canvasID);
		if (canvas != null)
		{
			res = canvas.getVertices(i);
		}
		return res;
	}
	public float[] getTexCoords(int canvasID,int i) {
		float[] res = null;
		TextCanvas canvas = TextCanvas.getInstance(canvasID);
		if (canvas != null)
		{
			res = canvas.getTexCoords(i);
		}
		return res;
	}
	
/*******************************************************************************/
	
	// native game system entry points
	public native void JniRmzSystemRun(int width, int height);
	/**
	 * Reached through setActive; run() passes true just before the native run call.
	 */
	public native void JniRmzSystemSetActive(boolean active);
	public native void JniRmzSystemSetForcePause();

}
