/*
 * Saves the app's version name in the activity's private preferences and compares it with the
 * installed package to detect an update. Call load before isVersionUpdate: until then version is
 * null, which always counts as an update.
 */
package com.ralverio.knack;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

public class SaveData {
	private static boolean DEBUG_REPORT = true;

	public static final int LOAD_NO_DATA		= 0;
	public static final int LOAD_SUCCESS		= 1;
	public static final int LOAD_FAILED			= 2;
	private static final String KEY_VERSION		= "version";
	
	private SharedPreferences	pref				= null;
	public String				version				= null;

	public SaveData(Activity activity){
		// Preferences private to this activity.
		pref = activity.getPreferences(Activity.MODE_PRIVATE);
		
		clearData();
	}

	@Override
	protected void finalize() throws Throwable {
		pref         = null;
		
		super.finalize();
	}

	private void debugReport(String report){
		if (DEBUG_REPORT){
		}
	}
	
	public void clearData(){
		version      = null;
	}
	
	public boolean isVersionUpdate(PackageInfo info){
		// Returns true when no version was loaded or the stored name differs. With "1.2" stored
		// and "1.3" installed, it returns true.
		return ((version == null) || (version.equals(info.versionName) == false));
	}

	
	public boolean save(PackageInfo info){
		boolean ret;
		try {
			SharedPreferences.Editor editor = pref.edit();
			
			//---=== 設定情報 ===---//
			version = info.versionName;
			editor.putString(KEY_VERSION,version);
			debugReport("save version="+version);

			// Commit writes synchronously and returns whether the write succeeded; any exception
			// makes save return false.
			ret = editor.commit();
			debugReport("save finish ret="+ret);
		}catch(Exception ex){
			ret = false;
		}
		return ret;
	}
	public int load(){
		int ret;
		try {
			// An empty default marks a missing key and is turned into null below, so version is
			// never left as an empty string.
			version = pref.getString(KEY_VERSION,"");
			debugReport("load version="+version);
			if (version.equals("")){
				clearData();
				ret = LOAD_NO_DATA;
			}else{
				ret = LOAD_SUCCESS;
				debugReport("load finish");
			}
		}catch(Exception ex){
			clearData();
			ret = LOAD_FAILED;
		}
		return ret;
	}

}
