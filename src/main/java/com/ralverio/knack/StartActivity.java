/*
 * Hosts a native game engine, loaded as a JNI library, inside a GL surface view, and lays web
 * pages, a ranking list and dialogs over it as extra views. Native code and the GameThread call
 * the public methods from other threads, so every view change is posted through m_oHandler to the
 * UI thread. A second part drives the WwsjKnackApi for sign-in, item transfer, score upload and
 * rankings. Each request method records a netPhase before it calls the API, and the callback
 * methods read netPhase to decide the next request or which result to report to native code. The
 * GameThread runs only while no sub view covers the main layout.
 */
package com.ralverio.knack;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralverio.wwsj.knackapi.WwsjKnackApi;
import com.ralverio.wwsj.knackapi.WwsjKnackApi.ItemCategory;
import com.ralverio.wwsj.knackapi.WwsjKnackApi.RankingBoard;
import com.ralverio.wwsj.knackapi.WwsjKnackApi.RankingFilter;
import com.ralverio.wwsj.knackapi.WwsjKnackApiCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

/**
 * Implements WwsjKnackApiCallback so the API reports every network result back to this activity,
 * where netPhase picks the continuation.
 */
@SuppressWarnings("deprecation")
public class StartActivity extends Activity implements WwsjKnackApiCallback {
	// ナックランキング用
	private enum NetworkPhase {
		/**
		 * kNetPhase_Non means idle. The ...SignIn phases mean a sign-in was started on behalf of
		 * that request, so onSigninSucceeded calls the request again. The Card and Jewel pairs
		 * order the two steps of an item transfer, card first.
		 */
		kNetPhase_Non,
		kNetPhase_SignIn,
		kNetPhase_GetItemListSignIn,
		kNetPhase_GetItemListCard,
		kNetPhase_GetItemListJewel,
		kNetPhase_SendItemSignIn,
		kNetPhase_SendItemCard,
		kNetPhase_SendItemJewel,
		kNetPhase_RegistScore,
		kNetPhase_GetRanking
	}
	private WwsjKnackApi knackApi = null;
	/**
	 * Starts as unreachable and changes only in onChangeNetworkStatus, which compares it with the
	 * new status to detect an online-to-offline change.
	 */
	private WwsjKnackApiCallback.NetworkStatus netStatus = WwsjKnackApiCallback.NetworkStatus.kReachableNon;
	/**
	 * Set before each API call and back to kNetPhase_Non when a sequence ends or fails; the
	 * callbacks switch on it.
	 */
	private NetworkPhase netPhase = NetworkPhase.kNetPhase_Non;
	/**
	 * Score and date are kept so onSigninSucceeded can call registScore again with the same values
	 * after a sign-in.
	 */
	private int m_registScore = 0;
	private long m_registDate = 0;
	/**
	 * The last ranking request is kept for the replay after sign-in, for the "show more" row
	 * (count + 20) and for the adapter, which numbers and labels rows differently in friend mode.
	 */
	private boolean m_RankingFriend = false;
	private int m_RankingType = 0;
	private int m_RankingTop = 0;
	private int m_RankingCount = 0;
	/**
	 * Total count from onRanking; onProfileEnd compares it with the number of profiles loaded to
	 * decide whether a "show more" row is needed.
	 */
	private int m_RankingAllScore = 0;
	/**
	 * First visible row and its pixel offset, saved before loading more rows so onProfileEnd can
	 * restore the scroll position; an index of -1 means no restore.
	 */
	private int m_RankingTopIndex = 0;
	private int m_RankingTopPos = 0;
	/**
	 * True while m_oListLayout is attached to m_oLayoutMain, so show and hide add or remove it at
	 * most once.
	 */
	private boolean m_addViewRanking = false;
	private RankDataAdapter mRankAdapter = null;
	/**
	 * mMapRank holds the raw ranking of the current request; mRankList collects one RankData per
	 * profile as onProfile results arrive.
	 */
	private HashMap<String, RankingData> mMapRank = null;
	private ArrayList<RankData> mRankList = null;

	// ダイアログ用
	private static final int DIALOG_ID_PROGRESS = 10;

	// 起動時刻
	private long m_lStartMs = 0;

	// UIスレッド用Handler
	public Handler m_oHandler = null;

	// 自分のクラス用
	private StartActivity m_oMySelf = null;
	private GameThread m_oGameThread = null;
	private MainRenderer m_oRenderer = null;
	private FrameLayout m_oLayoutMain = null;
	private FrameLayout m_oLayoutSub = null;
	private LinearLayout m_oWebViewLayout = null;
	private LinearLayout m_oListLayout = null;
	private SaveData m_oSaveData = null;

	// リソース
	private boolean m_blResourceUpdate = true;						// リソースの更新設定

	/**
	 * A non-null value means a sub view covers the screen; isSubView reads this, and the pause,
	 * resume and back-key code depends on it.
	 */
	private MainView m_oMainView = null;
	private View m_oCurrentSubView = null;
	private WebView m_oWebView = null;
	private ListView m_oListView = null;

	// RMZ用パラメータ
	public int  m_iUnlockPassId = -1;								// アンロックパスID
	/**
	 * Once set by reqForceExit, onPause no longer pauses native code, the view or sound.
	 */
	public boolean m_blRmzForceExit = false;						// 強制終了
	public boolean m_blMute = false;
	public boolean m_blMannerMode = false;							// マナーモードかどうか
	public String m_strFinishScore = null;
	public boolean m_blEndFinishGame = false;

	// ヘッドホン抜き差し監視用
	private IntentFilter m_oHeadsetIF = null;
	/**
	 * Registered in onResume and unregistered in onPause, so headset events are received only
	 * while the activity is in the foreground.
	 */
	private BroadcastReceiver m_oHeadsetBR = null;
	public boolean m_blHeadset = false;

	// JNI
	static {
        // Runs when the class is loaded, before any native method below can be called.
        System.loadLibrary("RmzJni");
    }
	public native void JniCreate(String path);
	public native void JniDestroy();
	public native void JniPause();
	public native void JniResume();
	public native void JniRmzSystemReqForceExit();
	public native void JniRmzSystemSetTextString(String strText);
	public native String JniGetClientId();
	public native String JniGetClientSecret();
	public native String JniGetServerUrl();
	public native boolean JniGameMainDecodeFile(String filename, String savename);
	public native void JniGameMainSetDialogButton(int in_iButton, int in_iKind);
	public native void JniGameMainFinishedDialog(int in_iButton);
	public native boolean JniGameMainIsItemType(int index, int itemType);
	public native int JniGameMainGetItemUnsendNum(int index);
	public native int JniGameMainGetSendItemKindUnsendNum(int itemType);
	public native String JniGameMainGetItemId(int index);
	public native boolean JniGameMainUpdateItemList(String itemId, int num);
	public native void JniGameMainUpdateUsedPS4();
	public native void JniGameMainPostSendItemSucceed(int itemType);
	public native void JniGameMainResultSuccess();
	public native void JniGameMainOnSigninSucceeded(String userId);
	public native void JniGameMainOnSigninFailed();
	public native void JniGameMainGetRankingSucceed(int allScore);
	public native void JniGameMainNextGetRanking();
	public native void JniGameMainOnRequestError();
	public native void JniGameMainOnCancelled();

	@Override
	public void finalize() throws Throwable {
	    super.finalize();
	}

	@Override
	public void finish() {
		super.finish();
	}

	// RMZから強制終了を呼び出す
	public void reqForceExit() {
		// 強制停止要求
		m_blRmzForceExit = true;
		// After the flag is set, native code is told to stop; onDestroy then waits for the
		// GameThread to end.
		JniRmzSystemReqForceExit();
	}

	@Override
	public void onCreate(Bundle in_oBundle) {
		// Order matters: the API is set up first, and the save data decides whether assets must be
		// re-extracted. The window flags are set before setContentView. JniCreate runs before
		// GameThread, renderer and view are built, and the thread starts last. The final status
		// query seeds netStatus.
		super.onCreate(in_oBundle);

		// ナック
		knackApi = new WwsjKnackApi();
		// Client id, secret and server URL come from native code; the static block has already
		// loaded the library.
		knackApi.Initialize(this, this, JniGetClientId(), JniGetClientSecret(), JniGetServerUrl());

		// 経過時間
		m_oMySelf = this;
		// m_oMySelf must be set before showProgress, because the posted dialog runnable checks it.
		m_lStartMs = System.currentTimeMillis();

		// Handler
		m_oHandler = new Handler();

		// ミュートフラグ
		m_blMute = false;
		m_blMannerMode = false;

		// リソースデータ
		try {
			// 保存クラス生成
			m_oSaveData = new SaveData(this);
			// The saved data is loaded first so isVersionUpdate can compare the stored version
			// with the installed package.
			m_oSaveData.load();

			PackageManager oPm = getPackageManager();
			PackageInfo oPi = oPm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			// True when the installed version differs from the saved one; createResourceAsset then
			// replaces decoded files instead of keeping them.
			m_blResourceUpdate = m_oSaveData.isVersionUpdate(oPi);
			m_oSaveData.save(oPi);

		} catch ( PackageManager.NameNotFoundException e ) {
			// If package information cannot be read, assets are treated as changed so they are
			// extracted again.
			m_blResourceUpdate = true;
			e.printStackTrace();
		}

		// SubTitleバーなしで表示(注意:setContentViewより前)
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// ボリュームキーでメディアの音量調整
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// ローディング表示
		showProgress("", false);

		// 画面構築
		setContentView(R.layout.main);

		// 関連付け
		m_oLayoutMain = (FrameLayout)findViewById(R.id.frameMain);
		m_oLayoutSub= (FrameLayout)findViewById(R.id.frameSub);

		// JNIパラメータ設定
		JniCreate(this.getFilesDir().getAbsolutePath() + "/");

		// スレッド処理(GLSurfaceViewでの処理を行う)
		DisplayMetrics oDm = new DisplayMetrics();
		// The GameThread gets the full display size in pixels, measured after the fullscreen flag
		// was set.
		getWindowManager().getDefaultDisplay().getMetrics(oDm);
		m_oGameThread = new GameThread(this, oDm.widthPixels, oDm.heightPixels);
		// TextCanvas初期化
		TextCanvas.staticInit(this);

		// MainRenderer生成
		m_oRenderer = new MainRenderer(this, m_oGameThread);

		// MainView生成
		m_oMainView = new MainView(this, m_oGameThread);
		m_oMainView.setRenderer(m_oRenderer);
		// setSystemUiVisibility with this flag needs API 16 or later.
		if ( (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) ) {
			m_oMainView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}

		// ヘッドホン抜き差し監視
		m_oHeadsetIF = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		// Tracks whether a headset is plugged; m_blHeadset is a public flag other code may read.
		m_oHeadsetBR = new BroadcastReceiver() {
			@Override
		    public void onReceive(Context context, Intent intent) {
		    	m_blHeadset = false;

		    	// A missing "state" extra defaults to 0 and counts as unplugged; any positive
		    	// value counts as plugged.
		    	int state = intent.getIntExtra("state", 0);
				if ( state > 0 ) {
					m_blHeadset = true;
				}
		    }
		};

		// スレッド生成
		m_oGameThread.start();

		// ガーベージコレクション
		System.gc();

		// 接続状態
		onChangeNetworkStatus(knackApi.getNetworkStatus());
	}

	/**
	 * Wall-clock millisecond time taken in onCreate.
	 */
	public long getStartMs() {
		return m_lStartMs;
	}

	/**
	 * Milliseconds since onCreate; it follows the wall clock, so changing the device time shifts
	 * it.
	 */
	public long getFromStartMs() {
		return System.currentTimeMillis() - m_lStartMs;
	}

	/**
	 * Copies every asset in in_strPath into the app files directory and has native code decode
	 * each copy into a file whose name ends in in_strExt. It returns false when the folder is
	 * empty or any decode fails. Asset and file errors propagate as exceptions.
	 */
	public boolean createResourceAsset(String in_strPath, String in_strExt)throws Exception {
		// ファイルリスト取得
		String[] szFileList = getResources().getAssets().list(in_strPath);
		if ( (szFileList == null) || (szFileList.length == 0) ) {
			// 何も存在しない
			return false;
		}

		// リソースデータ展開
		AssetManager oAs = getResources().getAssets();
		// One 64 KB buffer is reused for every file copy.
		byte[] abBuf = new byte[65536];
		// Assets whose name already ends with in_strExt are skipped entirely.
		for ( String strFile : szFileList ) {
			// 展開不要なら飛ばす
			if ( strFile.endsWith(in_strExt) ) {
			} else {
				// 既に存在していたら削除
				File oFile = new File(this.getFilesDir().getAbsolutePath() + "/" + strFile);
				// A raw copy left from an earlier run is removed so openFileOutput starts from an
				// empty file.
				if ( oFile.exists() ) {
					deleteFile(strFile);
				}
				// Everything from the first dot on is replaced, e.g. "stage.dat.z" with ".bin"
				// becomes "stage.bin".
				String strDecode = strFile.replaceFirst("\\..*", in_strExt);
				oFile = new File(this.getFilesDir().getAbsolutePath() + "/" + strDecode);
				// An existing decoded file is kept unless the app version changed, so unchanged
				// installs skip both the copy and the decode.
				if ( oFile.exists() ) {
					if ( m_blResourceUpdate ) {
						deleteFile(strDecode);
					} else {
						continue;
					}
				}

				// 展開
				// Both streams are closed when the block ends, also when a read or write throws.
				try ( InputStream oStreamI = oAs.open(in_strPath + "/" + strFile);
					  FileOutputStream oStreamO = openFileOutput(strFile, MODE_PRIVATE) ) {
					int iSize = 0;
					// Copies until read returns -1 at end of stream; a read of 0 would also end
					// the loop.
					while ( (iSize = oStreamI.read(abBuf)) > 0 ) {
						oStreamO.write(abBuf, 0, iSize);
					}
				}

				// データ変換が不要かもしれない
				if ( strFile.endsWith(in_strExt) ) {
				} else {
					// データ変換
					if ( JniGameMainDecodeFile(strFile, in_strExt) == false ) {
						// The first failed decode stops the loop, leaving the remaining assets
						// unprocessed.
						return false;
					}

					// 作成済みファイルを削除
					deleteFile(strFile);
				}
			}
		}

		// Reached only when each asset was either skipped or decoded.
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration in_newConfig) {
		super.onConfigurationChanged(in_newConfig);
	}

    /**
     * The GameThread is stopped and awaited before JniDestroy, so native state is released only
     * after the thread has ended.
     */
    @Override
    public void onDestroy() {
    	// 強制終了
    	reqForceExit();
        try {
            // Polls every millisecond until the thread has exited; an interrupt ends the wait
            // early.
            Thread.yield();
            // 待っている
            while( m_oGameThread.isAlive() ) {
            	Thread.sleep(1);
            	Thread.yield();
            }
        } catch( InterruptedException e ) {
        }
    	// JNI破棄
        JniDestroy();
    	// 変数
        m_oMySelf = null;
        m_oGameThread = null;
        m_oRenderer = null;
        m_oLayoutMain = null;
        m_oLayoutSub = null;
        m_oSaveData = null;
        m_oCurrentSubView = null;
        m_oMainView = null;
        m_strFinishScore = null;
        m_oHeadsetIF = null;
        m_oHeadsetBR = null;
        TextCanvas.staticDestroy();
        // The alert dialog is dismissed here because a window left open would outlive the
        // destroyed activity.
        if( dialog != null ){
        	dialog.dismiss();
        	dialog = null;
        }
        // The API is shut down after the dialogs are gone; every later callback or request would
        // fail on the null knackApi.
        knackApi.Terminate();
        knackApi = null;
        m_progressFlg=false;
        m_oHandler=null;

        super.onDestroy();
    }

	@Override
    public void onStart() {
        super.onStart();
	}

	@Override
    public void onPause() {
        // When a forced exit is in progress, only the receiver is removed; the rest is skipped
        // because the game is stopping.
        super.onPause();

        // BroadcastReceiver解除
        unregisterReceiver(m_oHeadsetBR);
        // RMZ強制停止中は処理しない
        if ( m_blRmzForceExit == false ) {
        	// Native code, GL surface and sound are paused on every normal pause.
        	JniPause();
        	m_oMainView.onPause();
            // サウンドサスペンド
            m_oGameThread.soundSuspend();
	        // メインviewにある時だけGameThreadをポーズ
            if( isSubView()==false ){
            	m_oGameThread.setActive(false);
		        // スレッドサイクルを一時的に停止のための処理
		        m_oGameThread.setForcePause();
            }
        }

    }

	@Override
    public void onResume() {
        super.onResume();

        // BroadcastReceiver登録
        registerReceiver(m_oHeadsetBR, m_oHeadsetIF);

        // Viewのサーフェス生成
        m_oMainView.onResume();

        // Native code resumes before the network status is refreshed; an offline change cancels
        // any pending request.
        JniResume();
        // update network status
        onChangeNetworkStatus(knackApi.getNetworkStatus());
        // サウンドを再開させる
        if( lastOnWindowFocusChanged || m_progressFlg ){
        	m_oGameThread.soundResume();
	        // メインviewにある時だけGameThreadを再開
	        if( isSubView()==false ) m_oGameThread.setActive(true);
        }
	}

	protected void startHspResume() {
	}

	protected void loginIfNeededWhenResumed() {
	}

	protected void updateUserPhoto() {
	}

	protected void postUpdateUserPhoto(Bitmap updateAvatar) {
		{
			m_oHandler.post(new Runnable() {
				public void run() {
				}
			} );
		}
	}

	protected void postUpdateUserPhoto(int id) {
		{
			m_oHandler.post(new Runnable() {
				public void run() {
				}
			} );
		}
	}

	@Override
    public void onStop() {
        super.onStop();
	}

	@Override
    public void onRestart() {
        super.onRestart();
	}

	/**
	 * Starts true so the first resume after creation restarts sound without waiting for a focus
	 * change.
	 */
	private boolean lastOnWindowFocusChanged = true;
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

    	// ウィンドウのFocusが元に戻った時にサウンドを再開させる
        if( hasFocus && !lastOnWindowFocusChanged) {
            // サウンドを再開させる
            m_oGameThread.soundResume();
	        // メインviewにある時だけGameThreadを再開
	        if( isSubView()==false ) m_oGameThread.setActive(true);
        }
        // Remembered so that only a lost-then-regained focus triggers the resume above.
        lastOnWindowFocusChanged = hasFocus;
	}

	@Override
    public void onSaveInstanceState(Bundle in_oBundle) {
        super.onSaveInstanceState(in_oBundle);
	}

    @Override
    public void onRestoreInstanceState(Bundle in_oBundle) {
        super.onRestoreInstanceState(in_oBundle);
	}

    /**
     * Builds the managed progress dialog for DIALOG_ID_PROGRESS. Because closeProgress uses
     * removeDialog, this runs again for each showProgress, picking up the current message and
     * cancel setting.
     */
    @Override
    public Dialog onCreateDialog(int in_iId) {
        Dialog oDialog = null;
        switch( in_iId ) {
          case DIALOG_ID_PROGRESS:{	// ProgressDialog作成
            ProgressDialog oProgress = new ProgressDialog(m_oMySelf);
            oDialog = oProgress;
			// msgProgress, set by showProgress, chooses between the caller's text and the string
			// resource comp_common_now_loading.
			if( msgProgress!="" ){
	        	oProgress.setMessage( msgProgress );
			}else{
	        	Resources res = getResources();
	        	int res_id = res.getIdentifier("comp_common_now_loading", "string", getPackageName());
	        	oProgress.setMessage ( res.getString(res_id) );
			}
			oProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// The back key cannot close it; only closeProgress or the optional button can.
			oProgress.setCancelable(false);
            // With the cancel option, the button asks the API to cancel; onCancelled closes the
            // dialog and resets netPhase when that callback arrives.
            if( isCancelProgress ){
            	Resources res = getResources();
            	int res_id = res.getIdentifier("comp_common_cancel", "string", getPackageName());
            	oProgress.setButton(res.getString(res_id), new DialogInterface.OnClickListener() {
            		@Override
            		public void onClick(DialogInterface dialog, int which) {
            			knackApi.cancel();
            		}
            	});
            }
    		oProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        break;} // ProgressDialog

          default:{
            oDialog = super.onCreateDialog(in_iId);
            break;}
        }
        return oDialog;
    }

	@Override
	public boolean dispatchKeyEvent(KeyEvent in_oEvent) {
		// Back and search are handled here before normal dispatch. Other keys, and back events
		// other than ACTION_UP, go to the default handling.
		int iAct = in_oEvent.getAction();
		int iCode = in_oEvent.getKeyCode();
		 if ( iCode == KeyEvent.KEYCODE_BACK ) {
			 switch( iAct ) {
			 case KeyEvent.ACTION_UP:{
				// サブビューがアクティブなときはメインに切り替え
				if( isSubView() ){
					// Back on a sub view returns to the game view and clears the game's back flag,
					// so the game does not also react.
					changeViewMain();	// メインビューへ
					m_oGameThread.setKeyBack(false);
					return true;
				}else{
					// キーバック検出
					m_oGameThread.setKeyBack(true);
					// On the main view the back press is only flagged for the GameThread to
					// handle; the activity itself does not act on it.
					return true;
				}
		     }
		 }
		 }else if (iCode == KeyEvent.KEYCODE_SEARCH ) {
			 // The search key is consumed so it never reaches the system.
			 return true;
		 }
		// 上記で処理されなかったらdispatchする
		return super.dispatchKeyEvent(in_oEvent);
	}

	protected void getUserProfile() {
	}

	// テキスト送る
	public void getTextString(String in_oId) {
	    // Looks up a string resource by the given name and passes its text to native code.
	    Resources res =this.getResources();
	    int	id = res.getIdentifier(in_oId, "string", this.getPackageName());
    	// getIdentifier returns 0 when no resource has that name; the name itself is then sent as
    	// the text.
    	if( id == 0 ){
    		JniRmzSystemSetTextString(in_oId);
    	}else{
	        JniRmzSystemSetTextString(res.getString(id));
    	}
	}

	// サブViewがアクティブか
	public boolean isSubView() {
		return (m_oCurrentSubView != null);
	}

	// メインviewをアクティブにする
	public int setViewMain(){
		// Replaces whatever the main layout holds with the GL view; posted because callers may not
		// be on the UI thread. The return value is always 0.
		m_oHandler.post(new Runnable() {
			public void run() {
				if( m_oLayoutMain != null){
					m_oLayoutMain.removeAllViews();
					if( m_oMainView != null){
						m_oLayoutMain.addView(m_oMainView);
					}
				}
			}
		});
		return 0;
	}

	public int changeViewMain() {
		// Posted to the UI thread; continuous rendering is restored before the sub view is
		// removed, and changeView(null) then reactivates the GameThread.
		m_oHandler.post(new Runnable() {
			public void run() {
				try {
					m_oMainView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
					Thread.yield();
					changeView(null);
				} catch( Exception ex ) {
					ex.printStackTrace();
				}
			}
		});
		return 0;
	}

	// nullでサブviewのアクティブ解除
	public void changeView(View in_oView) {
		// Must run on the UI thread. A null argument removes the sub view; otherwise the given
		// view replaces any earlier sub view.
		m_oLayoutSub.removeAllViews();

		// サブ側
		m_oCurrentSubView = in_oView;
		if (m_oCurrentSubView != null) {
			m_oLayoutSub.addView(m_oCurrentSubView);
		}

		// メインとサブで切り替え
		boolean blMainFocus = false;
		boolean blSubFocus = false;
		if (m_oCurrentSubView == null) {
			blMainFocus = true;
		} else {
			blSubFocus = true;
		}
		// Only one of the two layouts takes focus and clicks; the GameThread is active exactly
		// when the main layout does.
		m_oLayoutMain.setFocusable(blMainFocus);
		m_oLayoutMain.setFocusableInTouchMode(blMainFocus);
		m_oLayoutMain.setClickable(blMainFocus);
		m_oLayoutSub.setFocusable(blSubFocus);
		m_oLayoutSub.setFocusableInTouchMode(blSubFocus);
		m_oLayoutSub.setClickable(blSubFocus);

		// メインThread有効
		m_oGameThread.setActive(blMainFocus);
	}

	/**
	 * Shows a page from the app's html assets over the main view, inset by the given margins.
	 * Calls made while a WebView exists are ignored. A null or empty name opens the store listing
	 * instead.
	 */
	public void reqWebViewUrl(String in_strUrl, int in_iLeft, int in_iTop, int in_iRight, int in_iBottom) {
		if( m_oWebView == null ){
			if( (in_strUrl!=null) && (in_strUrl.equals("")==false) ){
				m_strWeb = in_strUrl;
				m_oHandler.post(new Runnable() {
					public void run() {
						// m_oWebView is set only inside this runnable, so two quick calls can both
						// pass the null check; any layout still attached is torn down first.
						if ( m_oWebViewLayout != null ) {
							// 既存のWebViewを破棄
							m_oWebViewLayout.setVisibility(View.INVISIBLE);
							m_oWebViewLayout.removeAllViews();
							m_oLayoutMain.removeView(m_oWebViewLayout);
							m_oWebViewLayout = null;
							m_oWebView = null;
						}
						try {
				            // LinearLayout生成
				            LinearLayout oLlv = new LinearLayout(m_oMySelf);
				            // WebView生成
				            WebView oWv = new WebView(m_oMySelf);
				    		oWv.setOnLongClickListener(new View.OnLongClickListener(){
								@Override
								public boolean onLongClick(View v) {
									// WebView中の長押しを禁止
									return true;
								}
				    		});
				    		// Long presses are consumed so no text selection or context menu
				    		// appears.
				    		oWv.setLongClickable(false);
				    		oWv.setBackgroundColor(Color.LTGRAY);
				    		oWv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				    		oWv.setOverScrollMode(View.OVER_SCROLL_NEVER);

				            //WebViewClient（）画面遷移などの機能を強化
				            oWv.setWebViewClient(new WebViewClient());
				            // URL指定
				            oWv.loadUrl("file:///android_asset/html/" + m_strWeb);
				            // レイアウトクラスの作成と登録
				            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				            // Fills the width and wraps its height; the four margins are the pixel
				            // insets passed by the caller.
				            lp.setMargins(in_iLeft, in_iTop, in_iRight, in_iBottom);
				            oWv.setLayoutParams(lp);
				            // View登録
				            oLlv.addView(oWv);
				            m_oLayoutMain.addView(oLlv);
				            // メンバ変数保持
				            m_oWebViewLayout = oLlv;
				    		m_oWebView = oWv;
						} catch( Exception ex ) {
						}
					}
				});
			}else{
				openAndroidMarket();
			}
		}
	}

	/**
	 * Like reqWebViewUrl, but renders the HTML text itself on a transparent background, with text
	 * zoom scaled to the screen.
	 */
	public void reqWebViewHtml(String in_strWeb, int in_iLeft, int in_iTop, int in_iRight, int in_iBottom) {
		if( m_oWebView == null ){
			if( (in_strWeb!=null) && (in_strWeb.equals("")==false) ){
				m_strWeb = in_strWeb;
				m_oHandler.post(new Runnable() {
					public void run() {
						if ( m_oWebViewLayout != null ) {
							// 既存のWebViewを破棄
							m_oWebViewLayout.setVisibility(View.INVISIBLE);
							m_oWebViewLayout.removeAllViews();
							m_oLayoutMain.removeView(m_oWebViewLayout);
							m_oWebViewLayout = null;
							m_oWebView = null;
						}
						try {
				            // LinearLayout生成
				            LinearLayout oLlv = new LinearLayout(m_oMySelf);
				            // WebView生成
				            WebView oWv = new WebView(m_oMySelf);
				    		oWv.setOnLongClickListener(new View.OnLongClickListener(){
								@Override
								public boolean onLongClick(View v) {
									// WebView中の長押しを禁止
									return true;
								}
				    		});
				    		oWv.setLongClickable(false);

				    		DisplayMetrics dm = getResources().getDisplayMetrics();
				    		float base = dm.widthPixels;
				    		float pixel = dm.xdpi;
				    		if( dm.widthPixels>dm.heightPixels){
				    			base = dm.heightPixels;
				    			pixel = dm.ydpi;
				    		}
				    		// The shorter screen side, taken as 640 pixels, gives 170. Dividing by
				    		// dpi/160 turns this into a zoom percent, e.g. 720 px wide at 320 dpi
				    		// gives 191.25 / 2 = 95.6, so the zoom is 96.
				    		float base_size = 170.0f * base/640.0f; // 文字サイズ
				    		float rate = pixel/160.0f;
				    		float work = base_size/rate;
				    		Log.d("", "density:"+dm.density+", densityDpi:"+dm.densityDpi+", xDpi:"+dm.xdpi+", yDpi:"+dm.ydpi+"\n");
				    		WebSettings oWs = oWv.getSettings();
				    		// Adding 0.5 before the cast rounds to the nearest percent.
				    		oWs.setTextZoom((int)(work + 0.5f));
				    		// The transparent background lets the game view show through the page;
				    		// the null background needs API 16 or later.
				    		oWv.setBackgroundColor(Color.TRANSPARENT);
				    		if ( (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) ) {
				    			oWv.setBackground(null);
				    		}
				    		oWv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				    		oWv.setHorizontalScrollBarEnabled(false);
				    		oWv.setOverScrollMode(View.OVER_SCROLL_NEVER);

				            //WebViewClient（）画面遷移などの機能を強化
				            oWv.setWebViewClient(new WebViewClient());
				            // HTML指定
				            oWv.loadData(m_strWeb, "text/html; charset=utf-8", "utf-8");
				            // レイアウトクラスの作成と登録
				            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				            // The extra 5 pixels on the left keep the text off the edge of the
				            // area.
				            lp.setMargins(in_iLeft+5, in_iTop, in_iRight, in_iBottom);
				            oWv.setLayoutParams(lp);
				            // View登録
				            oLlv.addView(oWv);
				            m_oLayoutMain.addView(oLlv);
				            // メンバ変数保持
				            m_oWebViewLayout = oLlv;
				    		m_oWebView = oWv;
						} catch( Exception ex ) {
						}
					}
				});
			}else{
				openAndroidMarket();
			}
		}
	}
	/**
	 * m_oWebView is cleared inside the runnable, so a new reqWebView call before it runs is still
	 * ignored.
	 */
	public void removeWebView() {
		if ( m_oWebView != null ) {
			m_oHandler.post(new Runnable() {
				public void run() {
					if ( m_oWebViewLayout != null ) {
						try {
							m_oWebViewLayout.setVisibility(View.INVISIBLE);
							m_oWebViewLayout.removeAllViews();
							m_oLayoutMain.removeView(m_oWebViewLayout);
							m_oWebViewLayout = null;
						} catch( Exception ex ) {
						}
					}
					m_oWebView = null;
				}
			});
		}
	}

	/**
	 * Opens this app's listing through a market: URI; with no handler for that scheme,
	 * startActivity throws.
	 */
	protected void openAndroidMarket() {
		String strUri = "market://details?id=" + getPackageName();
		Intent oItnt = new Intent(Intent.ACTION_VIEW, Uri.parse(strUri));
		startActivity(oItnt);
	}

	/**
	 * The last page name or HTML text passed in, read by the posted runnable.
	 */
	public String m_strWeb = null;

	/**
	 * Volatile because native-driven threads set it while the UI thread and the lifecycle methods
	 * read it.
	 */
	public volatile boolean m_progressFlg = false;
	private String msgProgress = "";
	private boolean isCancelProgress= false;
	/**
	 * Synchronized with closeProgress so message, cancel flag and visibility are updated together;
	 * the dialog itself appears later on the UI thread.
	 */
	public synchronized void showProgress( String msg, boolean isCancel ) {
		m_progressFlg=true;
		msgProgress = msg;
		isCancelProgress=isCancel;
		m_oHandler.post(new Runnable() {
			public void run() {
				if( m_oMySelf != null ){
					m_oMySelf.showDialog(DIALOG_ID_PROGRESS);
					Thread.yield();
				}
			}
		});
	}
	/**
	 * Clears the flag at once; the dialog is removed, not just dismissed, so the next show
	 * rebuilds it.
	 */
	public synchronized void closeProgress(){
		m_progressFlg=false;
		m_oHandler.post(new Runnable() {
			public void run() {
				if( m_oMySelf != null ){
					m_oMySelf.removeDialog(DIALOG_ID_PROGRESS);
					Thread.yield();
				}
			}
		});
	}
	public boolean getShowProgress(){
		return m_progressFlg;
	}
	/**
	 * Builds an alert with up to three buttons whose labels are string resource names, and reports
	 * the choice to native code under tag. Each button reports 0, 1 or 2, then that the dialog
	 * finished.
	 */
	public synchronized void showDialog(final String ttl, final String msg, final int tag, final String positive, final String negative, final String neutral, final int size ) {
		m_dialogFlg=true;
		final StartActivity wAct = this;
		final Runnable oRunnable = new Runnable() {
			public void run() {
				// Checked when the delayed runnable runs, so a closeDialog within the 500 ms delay
				// keeps the dialog from appearing.
				if( m_dialogFlg ){
		        	Resources res = getResources();
					AlertDialog.Builder build = new AlertDialog.Builder(m_oMySelf);
					build.setTitle(ttl);
					// A positive size uses a white TextView of that size in sp instead of the
					// standard message.
					if( size > 0 ){
						TextView txt = new TextView(wAct);
						txt.setTextColor(Color.WHITE);
						txt.setTextSize(size);
						txt.setText(msg);
						build.setView(txt);
					}else{
						build.setMessage(msg);
					}
					build.setCancelable(false);
					if( positive != null ){
			        	// A missing resource name gives id 0, and getString then throws
			        	// Resources.NotFoundException.
			        	int	res_id = res.getIdentifier(positive, "string", getPackageName());
						build.setPositiveButton(res.getString(res_id), new DialogInterface.OnClickListener() {
				             @Override
							public void onClick(DialogInterface dialog, int which) {
				            	 JniGameMainSetDialogButton(tag, 0);
				            	 JniGameMainFinishedDialog(tag);
				             }
				         } );
					}
					if( negative != null ){
			        	int	res_id = res.getIdentifier(negative, "string", getPackageName());
						build.setNegativeButton(res.getString(res_id), new DialogInterface.OnClickListener() {
				             @Override
							public void onClick(DialogInterface dialog, int which) {
				            	 JniGameMainSetDialogButton(tag, 1);
				            	 JniGameMainFinishedDialog(tag);
				             }
				         } );
					}
					if( neutral != null ){
			        	int	res_id = res.getIdentifier(neutral, "string", getPackageName());
						build.setNeutralButton(res.getString(res_id), new DialogInterface.OnClickListener() {
				             @Override
							public void onClick(DialogInterface dialog, int which) {
				            	 JniGameMainSetDialogButton(tag, 2);
				            	 JniGameMainFinishedDialog(tag);
				             }
				         } );
					}
					// Only one alert is kept: an earlier one still showing is dismissed before the
					// new one replaces it.
					if( m_oMySelf.dialog != null ){
						m_oMySelf.dialog.dismiss();
						m_oMySelf.dialog= null;
					}
					m_oMySelf.dialog = build.create();
					m_oMySelf.dialog.show();
				}
			}
		};
		// The alert is shown half a second later.
		m_oHandler.postDelayed(oRunnable,500);
	}
	public volatile AlertDialog dialog = null;
	public volatile boolean m_dialogFlg = false;
	/**
	 * Clears the flag first, so a showDialog still waiting in its delay shows nothing, then
	 * dismisses any open alert.
	 */
	public synchronized void closeDialog() {
		m_dialogFlg=false;
		final Runnable oRunnable = new Runnable() {
			public void run() {
				if( m_oMySelf.dialog != null ){
					m_oMySelf.dialog.dismiss();
					m_oMySelf.dialog = null;
				}
			}
		};
		m_oHandler.post(oRunnable);
	}
	/**
	 * Opens a fixed market search query in the store app.
	 */
	public void openAndroidMarket02() {
		Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse("market://search?q=Sample Publisher") );
		startActivity( intent );
	}
	/**
	 * Hands the URL to any app that handles ACTION_VIEW for it; with none, startActivity throws.
	 */
	public void startBrowser(String url) {
		Intent oItnt = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(oItnt);
	}
	/**
	 * Toggles the fullscreen window flag on the UI thread; below API 16 the call does nothing.
	 */
	public void setStatusBarShow( final boolean bShow ){
		if ( (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) ) {
			m_oHandler.post(new Runnable() {
				public void run() {
					if( bShow == true ){
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					}else{
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					}
				}
			});
		}
	}
	///////////////////////////////////////////////////////////////////////////////
	// ナックランキングと表彰機能とアイテム
	///////////////////////////////////////////////////////////////////////////////
	public void networkCancel() {
		// Cancels the API request in progress; online-to-offline changes also call it.
		knackApi.cancel();
	}
	/**
	 * Starts a sign-in only when there is no sign-in or the token is no longer valid. The
	 * kNetPhase_SignIn phase makes the callbacks report the result directly to native code.
	 */
	public void reqSignIn() {
		if ( isSignIn() == false || knackApi.validateAccessToken() == false ){
			netPhase = NetworkPhase.kNetPhase_SignIn;
			knackApi.signin(true); //signin
		}
	}

	public boolean isSignIn() {
		// ユーザ登録中か
		return ( knackApi.isSignin() );
	}

	/**
	 * Refreshes netStatus first, so an offline change cancels pending work before the answer; only
	 * Wi-Fi and mobile count as online.
	 */
	public boolean isOnline() {
		// ここでステータス更新
		onChangeNetworkStatus( knackApi.getNetworkStatus() );
		// オンラインか
		return ( (netStatus == WwsjKnackApiCallback.NetworkStatus.kReachableWifi) || (netStatus == WwsjKnackApiCallback.NetworkStatus.kReachableMobile) );
	}

	/**
	 * Ordinals are passed to native code as item kinds, so the constant order must match what
	 * native code expects.
	 */
	private enum ItemType {
		kItemType_Jewel,
		kItemType_Card,
	}
	/**
	 * Collects the unsent counts of every slot of the given kind and sends them in one addItems
	 * call. With nothing unsent it sends nothing and returns true.
	 */
	public boolean sendItemType( ItemType type ) {
		HashMap<String,Integer> mapItem = new HashMap<String,Integer>();
		// The native item table is scanned as 25 slots, 5 by 5.
		for ( int i = 0; i < 25; ++i ) { // 5*5
			if ( JniGameMainIsItemType(i, type.ordinal()) ) {
				String itemId = JniGameMainGetItemId(i);
				int num = JniGameMainGetItemUnsendNum(i);
				if( num > 0 ){
					mapItem.put(itemId, num);
				}
			}
		}
		boolean bRet = true;
		if ( mapItem.size() > 0 ) {
			ItemCategory category = ( type == ItemType.kItemType_Card ) ? ItemCategory.kItemCategoryCard : ItemCategory.kItemCategoryJewel;
			bRet = knackApi.addItems(category, mapItem);
		}
		return bRet;
	}
	/**
	 * Sends unsent cards first, or jewels when no cards are pending; onUpdateItemList sends jewels
	 * after cards. Without a valid sign-in it signs in first and onSigninSucceeded calls this
	 * again. Offline returns false.
	 */
	public boolean sendItem() {
		boolean bRet = true;
		if ( isOnline() ) {
			if ( isSignIn() && knackApi.validateAccessToken() ) {
				// 送信アイテムカード
				if ( JniGameMainGetSendItemKindUnsendNum(ItemType.kItemType_Card.ordinal()) > 0 ) {
					netPhase = NetworkPhase.kNetPhase_SendItemCard;
					bRet = sendItemType( ItemType.kItemType_Card );
				// 送信アイテムジェム
				}else if ( JniGameMainGetSendItemKindUnsendNum(ItemType.kItemType_Jewel.ordinal()) > 0 ) {
					netPhase = NetworkPhase.kNetPhase_SendItemJewel;
					bRet = sendItemType( ItemType.kItemType_Jewel );
				}
			} else {
				netPhase = NetworkPhase.kNetPhase_SendItemSignIn;
				knackApi.signin(true); //signin
			}
		} else {
			bRet = false;
		}
		return bRet;
	}

	/**
	 * Fetches cards first; onUpdateItemList then fetches jewels. Without a valid sign-in it signs
	 * in, and onSigninSucceeded calls this again.
	 */
	public boolean getItemList() {
		boolean bRet = true;
		if ( isOnline() ) {
			// 直接呼び出し時は送信処理なし
			if ( isSignIn() && knackApi.validateAccessToken() ) {
				netPhase = NetworkPhase.kNetPhase_GetItemListCard;
				bRet = knackApi.getItemList( ItemCategory.kItemCategoryCard ); // キーアイテム, ジュエリー
			} else {
				netPhase = NetworkPhase.kNetPhase_GetItemListSignIn;
				knackApi.signin(true); //signin
			}
		} else {
			bRet = false;
		}
		return bRet;
	}

	/**
	 * Parameters are stored and the phase is set before the sign-in check, so a sign-in started
	 * here replays the same upload. The date is a millisecond timestamp.
	 */
	public boolean registScore( int score, long date ) {
		boolean bRet = true;
		if ( isOnline() ) {
			m_registScore = score;
			m_registDate = date;
			netPhase = NetworkPhase.kNetPhase_RegistScore;
			if ( isSignIn() && knackApi.validateAccessToken() ) {
				bRet = knackApi.registeredScore(score, new Date(date));
			} else {
				knackApi.signin(true); //signin
			}
		} else {
			bRet = false;
		}
		return bRet;
	}

	/**
	 * Stores the request so sign-in replay and "show more" can repeat it. Type 0 is today, 1 this
	 * week, anything else all time. top is the start position and count the number of entries
	 * asked for.
	 */
	public boolean getRanking( boolean friend, int type, int top, int count ){
		boolean bRet = true;
		if ( isOnline() ) {
			m_RankingFriend = friend;
			m_RankingType = type;
			m_RankingTop = top;
			m_RankingCount = count;
			netPhase = NetworkPhase.kNetPhase_GetRanking;
			if ( isSignIn() && knackApi.validateAccessToken() ) {
				RankingFilter fil = RankingFilter.kRankFilterAll;
				RankingBoard board = RankingBoard.kRankBoardAllTime;
				if( friend ){
					fil = RankingFilter.kRankFilterFriend;
				}
				switch( type ){
				  case 0:{ board = RankingBoard.kRankBoardToday;break;}
				  case 1:{ board = RankingBoard.kRankBoardThisWeek;break;}
				  default:{ board = RankingBoard.kRankBoardAllTime;break;}
				}
				bRet = knackApi.getRanking(fil, board, top, count);
			} else {
				knackApi.signin(true); //signin
			}
		} else {
			bRet = false;
		}

		return bRet;
	}

	/**
	 * Builds the list and adapter on the UI thread, replacing any earlier list. The layout stays
	 * detached and invisible until showRankingList, and onRanking needs mRankAdapter from here.
	 */
	public void createRankingList( int in_iLeft, int in_iTop, int in_iRight, int in_iBottom ){
		m_oHandler.post(new Runnable() {
			public void run() {
				if ( m_oListLayout != null ) {
					// 既存のリストを破棄
					m_oListLayout.setVisibility(View.INVISIBLE);
					m_oListLayout.removeAllViews();
					m_oLayoutMain.removeView(m_oListLayout);
					m_oListLayout = null;
					m_oListView = null;
				}
				try {
					mRankAdapter = new RankDataAdapter( m_oMySelf );
		            // LinearLayout生成
		            LinearLayout oLlv = new LinearLayout(m_oMySelf);
					final ListView list = new ListView(m_oMySelf);
					list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							Log.d("GetRanking", "Next Ranking\n");
							// The first visible row and its offset are saved so onProfileEnd can
							// put the user back at the same place after reloading.
							m_RankingTopIndex = list.getFirstVisiblePosition();
							m_RankingTopPos = list.getChildAt(0).getTop();
							// Only "show more" rows are clickable, so this reloads from the start
							// with 20 more entries, e.g. 20 becomes 40.
							if ( getRanking(m_RankingFriend, m_RankingType, 0, m_RankingCount+20) == false ) {
								// サインインでエラー
								JniGameMainOnRequestError();
								netPhase = NetworkPhase.kNetPhase_Non;
							} else {
								showProgress("", true);
								JniGameMainNextGetRanking();
							}
						}
					});
					list.setDivider(null);
					list.setAdapter(mRankAdapter);
					list.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					list.setScrollingCacheEnabled(false);
					list.setOverScrollMode(View.OVER_SCROLL_NEVER);
		            // レイアウトクラスの作成と登録
		            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		            lp.setMargins(in_iLeft, in_iTop, in_iRight, in_iBottom);
		            list.setLayoutParams(lp);
		            // View登録
		            oLlv.addView(list);
		            // Kept detached here; m_addViewRanking stays false until showRankingList
		            // attaches it.
		            oLlv.setVisibility(View.INVISIBLE);
		            m_addViewRanking = false;
		            m_oListLayout = oLlv;
		    		m_oListView = list;
				} catch( Exception ex ) {
				}
			}
		});
	}

	/**
	 * The image cache is cleared at once; list, layout and adapter are released later on the UI
	 * thread.
	 */
	public void deleteRankingList() {
		if ( mRankAdapter != null ) {
			mRankAdapter.clearCache();
		}
		if ( m_oListView != null ) {
			m_oHandler.post(new Runnable() {
				public void run() {
					if ( m_oListLayout != null ) {
						try {
							m_oListLayout.setVisibility(View.INVISIBLE);
							m_oListLayout.removeAllViews();
							m_oLayoutMain.removeView(m_oListLayout);
							m_oListLayout = null;
						} catch( Exception ex ) {
						}
					}
					m_oListView = null;
					mRankAdapter = null;
				}
			});
		}
	}

	/**
	 * Starts a fresh ranking of 20 entries from the top. Filter 0 means friends, and board is
	 * passed on as the ranking type. A top index of -1 keeps onProfileEnd from restoring an old
	 * scroll position.
	 */
	public boolean updateRankingList(int filter, int board){
		boolean bRet = false;
		boolean bFriend = (filter == 0);
		m_RankingTopIndex = -1;
		if ( getRanking(bFriend, board, 0, 20) == false ) {
			JniGameMainOnRequestError();
		}else{
			bRet = true;
		}
		return bRet;
	}

	/**
	 * The check and the posted attach go through the flag, so repeated calls before the runnable
	 * runs can still post more than one attach.
	 */
	public void showRankingList() {
		if( m_oListView != null ){
			if( m_addViewRanking == false ){
				m_oHandler.post(new Runnable() {
					public void run() {
						if ( m_oListLayout != null ) {
							m_oListLayout.setVisibility(View.VISIBLE);
							m_oLayoutMain.addView(m_oListLayout);
				            m_addViewRanking = true;
						}
					}
				});
			}
		}
	}

	/**
	 * Detaches the list without destroying it, so showRankingList can attach it again.
	 */
	public void hideRankingList() {
		if( m_oListView != null ){
			if( m_addViewRanking == true ){
				m_oHandler.post(new Runnable() {
					public void run() {
						if ( m_oListLayout != null ) {
							m_oListLayout.setVisibility(View.INVISIBLE);
							m_oLayoutMain.removeView(m_oListLayout);
				            m_addViewRanking =false;
						}
					}
				});
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards activity results so the API can finish flows it started with
		// startActivityForResult.
		knackApi.resultCallback(requestCode, resultCode, data);
	}

	@Override
	public void onChangeNetworkStatus(NetworkStatus status) {
		boolean oldOnline = ( (netStatus == WwsjKnackApiCallback.NetworkStatus.kReachableWifi) || (netStatus == WwsjKnackApiCallback.NetworkStatus.kReachableMobile) );
		boolean newOnline = ( (status == WwsjKnackApiCallback.NetworkStatus.kReachableWifi) || (status == WwsjKnackApiCallback.NetworkStatus.kReachableMobile) );
		netStatus = status;
		// online -> offline
		if( oldOnline && !newOnline ){
			networkCancel();
		}
	}
	@Override
	public void onSigninSucceeded(String onlineId) {
		switch( netPhase ){
		  case kNetPhase_GetItemListSignIn:
		  case kNetPhase_GetItemListCard:{
			// The item list restarts from cards, whichever list phase was interrupted.
			if ( getItemList() == false ) {
				JniGameMainOnRequestError();
				netPhase = NetworkPhase.kNetPhase_Non;
			}
			break;
		  }
		  case kNetPhase_GetItemListJewel:{
			if ( knackApi.getItemList(ItemCategory.kItemCategoryJewel) == false ) {
				// エラーが帰ってこないはずだが
				JniGameMainOnRequestError();
				netPhase = NetworkPhase.kNetPhase_Non;
			}
			break;
		  }
		  case kNetPhase_SendItemSignIn:
		  case kNetPhase_SendItemCard:
		  case kNetPhase_SendItemJewel:{
				// sendItem checks the unsent counts again, so it resumes with cards or jewels,
				// whichever is still pending.
				if ( sendItem() == false ) {
					// エラーが帰ってこないはずだが
					JniGameMainOnRequestError();
					netPhase = NetworkPhase.kNetPhase_Non;
				}
				break;
		  }
		  case kNetPhase_RegistScore:{
			if ( registScore(m_registScore, m_registDate) == false ) {
				// エラーが帰ってこないはずだが
				JniGameMainOnRequestError();
				netPhase = NetworkPhase.kNetPhase_Non;
			}
			break;
		  }
		  case kNetPhase_GetRanking:{
			if ( getRanking(m_RankingFriend, m_RankingType, m_RankingTop, m_RankingCount) == false ) {
				// エラーが帰ってこないはずだが
				JniGameMainOnRequestError();
				netPhase = NetworkPhase.kNetPhase_Non;
			}
			break;
		  }
		  default:{
			JniGameMainOnSigninSucceeded(onlineId);
			netPhase = NetworkPhase.kNetPhase_Non;
			break;
		  }
		}
	}

	@Override
	public void onPsnSigninFinish() {
	}

	@Override
	public void onSigninFailed() {
		// netPhase == kNetPhase_SignInでJniからreqSignInの呼び出しと想定
		if ( netPhase == NetworkPhase.kNetPhase_SignIn ) {
			JniGameMainOnSigninFailed();
		} else {
			JniGameMainOnRequestError();
			netPhase = NetworkPhase.kNetPhase_Non;
		}
		netPhase = NetworkPhase.kNetPhase_Non;
	}

	@Override
	public void onExpiredToken() {
		// netPhase is left as it is, so onSigninSucceeded resumes the interrupted request after
		// the new sign-in.
		knackApi.signin(true); //re-signin
	}

	@Override
	public void onCancelled() {
		JniGameMainOnCancelled();
		if (m_progressFlg) {
			closeProgress();
		}
		netPhase = NetworkPhase.kNetPhase_Non;
	}

	@Override
	public void onRequestError(RequestErrorType errorType, int httpStatusCode, String errorMessage) {
		JniGameMainOnRequestError();
		netPhase = NetworkPhase.kNetPhase_Non;
	}

	@Override
	public void onUpdateItemList(HashMap<String, Integer> higherNum) {
		{
			boolean usedPS4OK = false;
			Iterator<String> idItr = higherNum.keySet().iterator();
			while( idItr.hasNext() ){
				String id = idItr.next();
				int num = higherNum.get(id);
				// One native call is made per id; the native update afterwards runs once if any of
				// these calls returned true.
				if( JniGameMainUpdateItemList(id, num) ){
					usedPS4OK = true;
				}
			}
			if ( usedPS4OK ) {
				JniGameMainUpdateUsedPS4();
			}
		}
		switch( netPhase ){
		  // After the card list, the jewel list is requested; this callback runs again for it.
		  case kNetPhase_GetItemListCard:{
			netPhase = NetworkPhase.kNetPhase_GetItemListJewel;
			knackApi.getItemList(ItemCategory.kItemCategoryJewel);
			break;
		  }
		  case kNetPhase_GetItemListJewel:{
			JniGameMainResultSuccess();
			if (m_progressFlg) {
				closeProgress();
			}
			break;
		  }
		  // After cards are sent, jewels follow if any are unsent; otherwise the sequence ends
		  // here.
		  case kNetPhase_SendItemCard:{
			JniGameMainPostSendItemSucceed(ItemType.kItemType_Card.ordinal());
			if ( JniGameMainGetSendItemKindUnsendNum(ItemType.kItemType_Jewel.ordinal()) > 0 ) {
				netPhase = NetworkPhase.kNetPhase_SendItemJewel;
				if ( sendItemType( ItemType.kItemType_Jewel ) == false ) {
					// エラーが帰ってこないはずだが
					JniGameMainOnRequestError();
					netPhase = NetworkPhase.kNetPhase_Non;
				}
			} else {
				JniGameMainResultSuccess();
				if (m_progressFlg) {
					closeProgress();
				}
				netPhase = NetworkPhase.kNetPhase_Non;
			}
			break;
		  }
		  // Without a break this falls into default, so a jewel send marks jewels as sent and then
		  // reports overall success.
		  case kNetPhase_SendItemJewel:{
			JniGameMainPostSendItemSucceed(ItemType.kItemType_Jewel.ordinal());
		  }
		  default:{
			JniGameMainResultSuccess();
			if (m_progressFlg) {
				closeProgress();
			}
			netPhase = NetworkPhase.kNetPhase_Non;
			break;
		  }
		}
	}

	@Override
	public void onResetSucceeded() {
	}

	@Override
	public void onRegisteredScoreSucceeded() {
		JniGameMainResultSuccess();
		netPhase = NetworkPhase.kNetPhase_Non;
	}

	@Override
	public void onRanking(HashMap<String, RankingData> mapRank, int totalCount) {
		m_RankingAllScore = totalCount;
		mMapRank = mapRank;
		mRankList = new ArrayList<RankData>();
		mRankAdapter.setOnlineId( knackApi.getOnlineId() );
		mRankAdapter.clear();
		List<String> arrayOnlineID = new ArrayList<String>();
		// Entries with a rank of 0 or less get no profile request and so never reach the list.
		if( totalCount > 0 ){
			Iterator<Entry<String, RankingData>> idItr = mapRank.entrySet().iterator();
			while( idItr.hasNext() ){
				Entry<String, RankingData> data = idItr.next();
				if( data.getValue().rank > 0 ){
					arrayOnlineID.add( data.getKey() );
				}
			}
		}
		// With no ranked entries, onProfileEnd(0) is called directly so the "no score" row still
		// appears.
		if ( arrayOnlineID.size() > 0 ) {
			String[] onlineIDs = arrayOnlineID.toArray(new String[arrayOnlineID.size()]);
	        knackApi.getProfiles(onlineIDs);
		} else {
			// データなし
			onProfileEnd(0);
		}
	}

	// ユーザ情報
	@Override
	public void onProfile( String onlineID, String realName, String avatar ) {
		// Searches the map for the entry of this online id and adds one RankData with the
		// profile's name and avatar URL; ids not in the map add nothing.
		Iterator<Entry<String, RankingData>> idItr = mMapRank.entrySet().iterator();
		while( idItr.hasNext() ){
			Entry<String, RankingData> data = idItr.next();
			if ( onlineID.equals(data.getKey()) ){
				RankingData rankData = data.getValue();
				Log.d("GetRanking", "onlineID:" + onlineID + " rank:" + String.valueOf(rankData.rank) + " score:" + String.valueOf(rankData.score));
				RankData mData = new RankData(rankData.rank, avatar, realName, onlineID, rankData.score);
				mRankList.add( mData );
				break;
			}
		}
	}
	// ユーザ情報End
	@Override
	public void onProfileEnd( int finishedCount ) {
		// Adds placeholder rows: rank 0 shows "no score" when nothing loaded. Rank -1 shows "show
		// more" when fewer than 100 loaded and the total is larger, e.g. 20 of 57 loaded adds it,
		// 57 of 57 does not.
		if ( finishedCount <= 0 ) {
			RankData mData = new RankData(0, null, null, null, 0);
			mRankList.add( mData );
		} else if( (finishedCount < 100) && (finishedCount<m_RankingAllScore) ) {
			RankData mData = new RankData(-1, null, null, null, 0);
			mRankList.add( mData );
		}
		 mRankAdapter.setArray(mRankList);
		 // Restores the position saved by the "show more" click; updateRankingList's -1 skips
		 // this.
		 if( m_oListView != null && m_RankingTopIndex>=0 ){
		 	m_oListView.setSelectionFromTop(m_RankingTopIndex, m_RankingTopPos);
		 }
		// 表示
		JniGameMainGetRankingSucceed( m_RankingAllScore );
		netPhase = NetworkPhase.kNetPhase_Non;
		showRankingList();
	}

    // 現在時刻を取得する
    public long getNowLocalTime() {
        // Current time in milliseconds since the epoch, as Date gives it.
        return new Date().getTime();
    }
    // 経過日を取得する
    public int getDayDiff( Date pS, Date pE ) {
        // Each year in between counts its own length, 366 in a leap year. For example, January 1 to
        // March 1 of a non-leap year gives 60 - 1 = 59.
        Calendar s = Calendar.getInstance();
        Calendar e = Calendar.getInstance();
        s.setTime(pS);
        int sy = s.get(Calendar.YEAR);
        int sd = s.get(Calendar.DAY_OF_YEAR);
        e.setTime(pE);
        int ey = e.get(Calendar.YEAR);
        int ed = e.get(Calendar.DAY_OF_YEAR);
	    int days = ed - sd;
	    // Across a year end, e.g. Dec 31 to Jan 2 of the next year: 2 - 365 = -363, plus 365 for
	    // the earlier year gives 2. A reversed order gives a negative count.
	    for ( int y = Math.min(sy, ey); y < Math.max(sy, ey); y++ ) {
	    	s.set(y, Calendar.DECEMBER, 31);
	    	days += (ey > sy ? 1 : -1) * s.get(Calendar.DAY_OF_YEAR);
	    }
	    return days;
    }
    // 週(年内最初の月曜日から数える、それより前は0)
    private int getWeekOfYear(Date date) {
        // Counts weeks from the first Monday of the date's year, in the default calendar and time
        // zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
        cal.set(Calendar.MONTH, Calendar.JANUARY);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        int dayOfFirst = cal.get(Calendar.DAY_OF_WEEK);
        // 年内最初の月曜日の通日
        int offset = 10 - dayOfFirst;
        // With Sunday = 1 to Saturday = 7, 10 - weekday gives the day of year of the first Monday,
        // e.g. Jan 1 on a Tuesday (3) gives 7. A Sunday gives 9, and 9 - 7 = 2.
        if(offset > 7){
        	offset = offset - 7;
        }
        if(dayOfYear < offset){
        	return 0;
        }
        // With the first Monday on day 7, day 10 gives (10 - 7) / 7 + 1 = 1, and day 14 gives 2;
        // days before it return 0.
        return ((dayOfYear - offset) / 7 + 1);
    }
    /**
     * Days before the first Monday count in the last week of the previous year, found by
     * evaluating Dec 31 of that year.
     */
    public int getWeek(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
       	int year = cal.get(Calendar.YEAR);
       	int week = getWeekOfYear(date);
       	if (week <= 0) {
       		year = year - 1;
       		cal.set(Calendar.YEAR, year);
       		cal.set(Calendar.MONTH, Calendar.DECEMBER);
       		cal.set(Calendar.DAY_OF_MONTH, 31);
       		week = getWeekOfYear(cal.getTime());
       	}
       	return week;
    }
    /**
     * The year matching getWeek: days before the first Monday belong to the previous year.
     */
    public int getYear(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
       	int year = cal.get(Calendar.YEAR);
       	int week = getWeekOfYear(date);
       	if (week <= 0) {
       		year = year - 1;
       	}
       	return year;
    }

	/**
	 * Adapter for the ranking list. Besides real entries it shows the rank 0 "no score" and rank
	 * -1 "show more" placeholders, and it loads avatars asynchronously through a per-URL bitmap
	 * cache.
	 */
	private class RankDataAdapter extends ArrayAdapter<RankData> {
		private ArrayList<RankData> ranklist = null;
		/**
		 * Keyed by avatar URL and filled by ImageLoadTask; it lives until clearCache, so repeated
		 * rankings reuse downloaded bitmaps.
		 */
		private HashMap<String,Bitmap> imageCache = null;
		private String userOnlineID = null;
		/**
		 * Read once from the number the layout puts in the position text; ImageLoadTask uses it to
		 * pick 42, 63 or 84 dp for the spinner's pivot.
		 */
		private int layoutType = -1;

		public RankDataAdapter( Context context) {
			super(context, 0);
			imageCache = new HashMap<String,Bitmap>();
		}
	    public void setOnlineId(String onlineID) {
	    	userOnlineID = onlineID;
	    }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder;
			LoadSync sync;
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				view = inflater.inflate(R.layout.ranklist, parent, false);
				holder = new ViewHolder();
				holder.tvSpecial = (TextView) view.findViewById(R.id.textView_special);
				holder.tvPosition = (TextView) view.findViewById(R.id.textView_position);
				holder.tvScore = (TextView) view.findViewById(R.id.textView_score);
				holder.tvRanking = (TextView) view.findViewById(R.id.textView_ranking);
				holder.tvName = (TextView) view.findViewById(R.id.textView_realname);
				holder.tvOnlineID = (TextView) view.findViewById(R.id.textView_onlineID);
				holder.ivAvatar = (ImageView) view.findViewById(R.id.imageView_avatar);
				holder.posTextSize = holder.tvPosition.getTextSize();
				view.setTag(R.string.ViewHolder, holder);
				sync = new LoadSync();
				view.setTag(R.string.LoadTask,sync);
				// The number in the layout's position text is parsed before any row data
				// overwrites it; a non-numeric value would throw.
				if ( layoutType < 0 ){
					layoutType = Integer.parseInt( holder.tvPosition.getText().toString() );
				}
			} else {
				holder = (ViewHolder) view.getTag(R.string.ViewHolder);
				sync = (LoadSync)view.getTag(R.string.LoadTask);
			}
			// A recycled row's earlier load is cut off: the phase resets to Non and the spinner
			// stops before new data is bound.
			synchronized (sync) {
				sync.mPhase = LoadPhase.Non;
				holder.ivAvatar.clearAnimation();
			}

			if ( ranklist != null ) {
				RankData rank = ranklist.get(position);
				// Placeholder rows hide every field except the special text.
				if( rank.mRanking <= 0 ) {
					view.setBackgroundColor(Color.TRANSPARENT);
					holder.tvSpecial.setVisibility(View.VISIBLE);
		        	Resources res = StartActivity.this.getResources();
					int id  = 0;
					if( rank.mRanking == 0 ){
						id = res.getIdentifier("comp_ranking_no_score", "string", StartActivity.this.getPackageName());
					}else{
						id = res.getIdentifier("comp_ranking_show_more", "string", StartActivity.this.getPackageName());
					}
					holder.tvSpecial.setText( id );
					holder.tvPosition.setVisibility(View.INVISIBLE);
	        		holder.tvScore.setVisibility(View.INVISIBLE);
	        		holder.tvRanking.setVisibility(View.INVISIBLE);
	        		holder.tvName.setVisibility(View.INVISIBLE);
	        		holder.tvOnlineID.setVisibility(View.INVISIBLE);
	        		holder.ivAvatar.setVisibility(View.INVISIBLE);
				} else {
					boolean dark = false;
					// The signed-in user's own row gets an orange background and white text.
					if ( userOnlineID.equals(rank.mOnlineId) ) {
						view.setBackgroundColor(Color.rgb(0xff, 0x90, 0x20));
						dark = true;
					} else {
						view.setBackgroundColor(Color.TRANSPARENT);
					}
					holder.tvSpecial.setVisibility(View.INVISIBLE);
	        		holder.tvPosition.setText(String.valueOf(rank.mPosition));
	        		// 桁数が多いときは文字を小さくする
	        		if ( rank.mPosition > 9999999 ){
	        			// Position text shrinks with digit count: over 9,999,999 uses 10 dp, 7
	        			// digits 12 dp, 6 digits 14 dp.
	        			holder.tvPosition.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10.0f);
	        		} else if ( rank.mPosition > 999999 ){
	        			holder.tvPosition.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12.0f);
	        		} else if ( rank.mPosition > 99999 ){
	        			holder.tvPosition.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14.0f);
	        		} else {
	        			// Recycled rows may carry a smaller size, so shorter positions restore the
	        			// layout's original size in pixels.
	        			holder.tvPosition.setTextSize(TypedValue.COMPLEX_UNIT_PX,holder.posTextSize);
	        		}
					if ( dark ) {
						holder.tvPosition.setTextColor(Color.WHITE);
					}else{
						holder.tvPosition.setTextColor(Color.BLACK);
					}
	        		holder.tvPosition.setVisibility(View.VISIBLE);
	        		holder.tvScore.setText(String.valueOf(rank.mScore));
					if ( dark ) {
						holder.tvScore.setTextColor(Color.WHITE);
					}else{
						holder.tvScore.setTextColor(Color.BLACK);
					}
	        		holder.tvScore.setVisibility(View.VISIBLE);
        			// In friend mode the position is a 1-based place in the list, so the global
        			// rank is added as "#rank".
        			if( (rank.mRanking > 0) && (StartActivity.this.m_RankingFriend) ){
		        		holder.tvRanking.setText("#" + String.valueOf(rank.mRanking));
						if( dark ) {
							holder.tvRanking.setTextColor(Color.WHITE);
						}else{
							holder.tvRanking.setTextColor(Color.LTGRAY);
						}
		        		holder.tvRanking.setVisibility(View.VISIBLE);
        			}else{
	        			holder.tvRanking.setVisibility(View.INVISIBLE);
        			}
        			holder.tvName.setVisibility(View.VISIBLE);
        			// Without a real name the online id takes the name slot and the id line is
        			// hidden.
        			if ( rank.mRealName != null ) {
		        		holder.tvName.setText(rank.mRealName);
		        		holder.tvOnlineID.setText(rank.mOnlineId);
						if ( dark ) {
							holder.tvName.setTextColor(Color.WHITE);
							holder.tvOnlineID.setTextColor(Color.WHITE);
						}else{
							holder.tvName.setTextColor(Color.BLACK);
							holder.tvOnlineID.setTextColor(Color.LTGRAY);
						}
		        		holder.tvOnlineID.setVisibility(View.VISIBLE);
        			} else {
		        		holder.tvName.setText(rank.mOnlineId);
						if ( dark ) {
							holder.tvName.setTextColor(Color.WHITE);
						}else{
							holder.tvName.setTextColor(Color.BLACK);
						}
		        		holder.tvOnlineID.setVisibility(View.INVISIBLE);
        			}
					// A cached bitmap is shown at once; otherwise a task downloads it while a
					// spinning placeholder shows.
					if ( rank.mImageUrl != null ) {
						Bitmap tmpBmp = imageCache.get(rank.mImageUrl);
						if ( tmpBmp != null ) {
							holder.ivAvatar.setImageBitmap(tmpBmp);
						} else {
							float dens = StartActivity.this.getResources().getDisplayMetrics().density;
	                		ImageLoadTask oTask = new ImageLoadTask( rank.mImageUrl, holder.ivAvatar, sync, imageCache, dens, layoutType);
	                		oTask.execute();
						}
					} else {
		        	    holder.ivAvatar.setImageResource(R.drawable.avatar);
					}
	        		holder.ivAvatar.setVisibility(View.VISIBLE);
				}
			}

			return view;
		}

		@Override
		public void clear() {
			super.clear();
			ranklist = null;
		}

		@Override
		public boolean isEnabled(int position) {
			RankData rank = ranklist.get(position);
			return ( rank.mRanking == -1 );
		}

		public void clearCache() {
    		imageCache.clear();
		}

		/**
		 * Sorts the given list in place, numbers it and adds every row to the adapter.
		 */
		public void setArray(ArrayList<RankData> arrayRank) {
			clear();
			ranklist = arrayRank;
			// ソート
			Collections.sort(ranklist, new Comparator<RankData>() {
				// A negative rank on either side places that row after the other, so the
				// placeholders end up last; real rows sort by ascending rank.
				public int compare( RankData rank1, RankData rank2 ) {
					// 擬似データ(負の値)は末尾へ
					return (rank1.mRanking < 0) ? 1000 : ( (rank2.mRanking < 0) ? -1000 : (rank1.mRanking - rank2.mRanking) );
				}
			});
			int i = 1;
			// Friend lists number rows 1, 2, 3 in sorted order; global lists show each entry's
			// rank as its position.
			if( StartActivity.this.m_RankingFriend ){
				for ( RankData rank : arrayRank ) {
					rank.mPosition = i++;	// フレンドのときのみ
					add(rank);
				}
			}else{
				for ( RankData rank : arrayRank ) {
					rank.mPosition = rank.mRanking;	// 全ユーザーのときのみ
					add(rank);
				}
			}
		}
	}
	/**
	 * Row views cached per inflated row through a view tag, so getView avoids repeated
	 * findViewById calls.
	 */
	static class ViewHolder {
		TextView tvSpecial;
		TextView tvPosition;
		TextView tvScore;
		TextView tvRanking;
		TextView tvName;
		TextView tvOnlineID;
        ImageView ivAvatar;
		/**
		 * The position text size from the layout, in pixels, restored for short position numbers.
		 */
		float posTextSize;
	}
	/**
	 * One row. mRanking > 0 is a real rank, 0 the "no score" placeholder and -1 the "show more"
	 * placeholder. setArray fills mPosition.
	 */
	private class RankData {
		public RankData( int rank, String imgURL, String real, String online, int score ) {
			mImageUrl = imgURL;
			mRealName = real;
			mOnlineId = online;
			mRanking = rank;
			mScore = score;
			mPosition = 0;
		}
		public String mImageUrl;
		public String mRealName;
		public String mOnlineId;
		public int mRanking;
		public int mScore;
		public int mPosition;
	};

	// 画像ロードのシェア用
	private class LoadSync{
		public LoadSync() {
			mPhase = LoadPhase.Non;
		}
		/**
		 * Per-row load state, changed only while synchronized on this object. It lets a finishing
		 * task tell whether its row still waits for it.
		 */
		public LoadPhase mPhase;
		public ImageLoadTask mTask;	// 最後にこの行を受け持ったタスク
	};
	/**
	 * Standby is set when a task is created, Exec when it starts; Finish is set once it shows a
	 * result, and Non when getView rebinds the row.
	 */
	private enum LoadPhase {
		Non,
		Standby,
		Exec,
		Finish
	}

	// 画像ロード用
	static class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
		/**
		 * Runs on the UI thread from getView. The row is marked as waiting for this task, and a
		 * spinning loading image shows at once. Weak references keep a pending download from
		 * holding the row's view and state.
		 */
		public ImageLoadTask( String imageURL, ImageView iv, LoadSync sync, HashMap<String,Bitmap> cache, float density, int type ) {
			mImageURL = imageURL;
			mImageViewRef = new WeakReference<ImageView>(iv);
			mSyncRef = new WeakReference<LoadSync>(sync);
			mImageCache = cache;
			mDensity = density;
			mCancel= false;
			synchronized(sync) {
				Log.d("LoadTask", "Standby:" + mImageURL + " w:" + iv.getWidth() + " h:" + iv.getHeight() + "\n");
				sync.mPhase = LoadPhase.Standby;
				sync.mTask = this;
				float width = 42.0f;
				if ( type == 1 ) width = 63.0f;
				if ( type == 2 ) width = 84.0f;
		    	int cx = (int)(mDensity * width + 0.5f);
		    	int cy = (int)(mDensity * width + 0.5f);
		        // -36000 degrees over 200 seconds is 100 turns, one every 2 seconds, repeated
		        // forever. The pivot is the image center, e.g. density 2 and 42 dp give cx 84 and
		        // pivot 42.
		        RotateAnimation anim = new RotateAnimation(0, -36000f, cx/2, cy/2);
		        anim.setDuration(200000);
		        anim.setRepeatCount(Animation.INFINITE);
		        anim.setRepeatMode(Animation.RESTART);
				iv.startAnimation(anim);
				iv.setImageResource(R.drawable.loading);
			}
		}
		@Override
		protected void onPreExecute() {
			ImageView iv = mImageViewRef.get();
			LoadSync sync = mSyncRef.get();
			if ( (iv != null) && (sync != null) ) {
				synchronized(sync) {
					if( sync.mPhase == LoadPhase.Standby ) {
						sync.mPhase = LoadPhase.Exec;
					} else {
						mCancel = true;
					}
				}
			} else {
				mCancel = true;
			}
		}
		@Override
		protected Bitmap doInBackground(Void... arg) {
			Bitmap bmp = null;
			if ( mCancel == false ) {
				URL oImgUrl = null;
				InputStream oIs = null;
				try {
					oImgUrl = new URL(mImageURL);
					oIs = oImgUrl.openStream();
					bmp = BitmapFactory.decodeStream(oIs);
				} catch( IOException e ) {
					e.printStackTrace();
				} finally {
					if( oIs != null ) {
						try {
							oIs.close();
						} catch( IOException e ) {
						}
					}
				}
			}
			return bmp;
		}
		@Override
		protected void onPostExecute(Bitmap result) {
			if ( mCancel == false ) {
				ImageView iv = mImageViewRef.get();
				LoadSync sync = mSyncRef.get();
				if ( (iv != null) && (sync != null) ) {
					synchronized(sync) {
						// The bitmap is shown only if the row is still waiting for this load, not
						// for a later task of a rebound row. A loaded bitmap is cached below either
						// way, so the next bind can take it from the cache. A failed download stops
						// the spinner, shows the default avatar and is not cached.
						if( sync.mPhase == LoadPhase.Exec && sync.mTask == this ) {
							sync.mPhase = LoadPhase.Finish;
							iv.clearAnimation();
							if ( result != null ) {
								iv.setImageBitmap(result);
							} else {
								iv.setImageResource(R.drawable.avatar);
							}
						}
					}
				}
				// A bitmap already cached for the URL is kept, so the first completed download
				// wins.
				if ( (mImageCache != null) && (result != null) ) {
					Bitmap bmp = mImageCache.get(mImageURL);
					if ( bmp == null ) {
						mImageCache.put(mImageURL,result);
					}
				}
			}
		}
		private String mImageURL;
		private WeakReference<ImageView> mImageViewRef;
		private WeakReference<LoadSync> mSyncRef;
		private HashMap<String,Bitmap> mImageCache;
		private float mDensity;
		private boolean mCancel;
	}
}
