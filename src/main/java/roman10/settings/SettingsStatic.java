/*
 * Central store for list and output preferences in one private SharedPreferences file: sort order,
 * thumbnail size, and the default and current output directories. Each getter reopens the file by
 * name and supplies a default when the key is absent. Each setter commits before returning. The
 * two directory values share a default but use separate keys, so setting one leaves the other
 * unchanged.
 */
package roman10.settings;

import android.content.Context;
import android.content.SharedPreferences;

import roman10.utils.EnvUtils;

public class SettingsStatic {
	private static final String PERFERENCE_FILE_NAME = "roman10.media.converter.Settings.SharedPreferencesFile";
	/**
	 * These key strings are the names written to disk. Renaming one orphans values saved under the
	 * old name, and getters then return defaults.
	 */
	private static String sort_option = "sort_option";
	private static String thumb_size_option = "thumb_size_option";
	private static String default_output_option = "doo";
	private static String current_output_option = "coo";
	
	//sort
	public static int getSortOption(Context _context) {
		SharedPreferences prefs = _context.getSharedPreferences(PERFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		// Defaults to 0 when no sort has been saved. What each number means is decided by callers.
		return prefs.getInt(sort_option, 0);
	}
	
	public static void setSortOption(Context _context, int _option) {
		SharedPreferences prefs = _context.getSharedPreferences(PERFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		e.putInt(sort_option, _option);
		e.commit();
	}
	
	//thumbnail
	public static int getThumbOption(Context _context) {
		SharedPreferences prefs = _context.getSharedPreferences(PERFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		// The thumbnail size defaults to 1, not 0.
		return prefs.getInt(thumb_size_option, 1);
	}
	
	public static void setThumbOption(Context _context, int _option) {
		SharedPreferences prefs = _context.getSharedPreferences(PERFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		e.putInt(thumb_size_option, _option);
		e.commit();
	}
	
	//default output dir
	public static String getDefaultOutputDir(Context _context) {
		SharedPreferences prefs = _context.getSharedPreferences(PERFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		// The fallback is built on each call from EnvUtils.getExternalStoragePath() plus "/amc/".
		// Only a saved value stays fixed.
		return prefs.getString(default_output_option, EnvUtils.getExternalStoragePath() + "/amc/");
	}
	
	public static void setDefaultOutputDir(Context _context, String _dir) {
		SharedPreferences prefs = _context.getSharedPreferences(PERFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		// Stored exactly as given, with no slash handling here; SetOutputDirDialog appends the
		// trailing slash before calling.
		e.putString(default_output_option, _dir);
		e.commit();
	}
	
	//current output dir
	public static String getCurrentOutputDir(Context _context) {
		SharedPreferences prefs = _context.getSharedPreferences(PERFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		return prefs.getString(current_output_option, EnvUtils.getExternalStoragePath() + "/amc/");
	}
	
	public static void setCurrentOutputDir(Context _context, String _dir) {
		SharedPreferences prefs = _context.getSharedPreferences(PERFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		e.putString(current_output_option, _dir);
		e.commit();
	}
}
