/*
 * Stores two app-wide values in a private SharedPreferences file: which ad provider to use, and
 * whether the app is on its first launch. Every accessor opens the same file by name, so getters
 * see what the setters wrote. commit() writes to disk before the setter returns.
 */
package roman10.settings;

import android.content.Context;
import android.content.SharedPreferences;

public class AdsSettings {
	/**
	 * Values stored under ADS_OPTION. getAdsOption falls back to ADS_AIRPUSH (0) when nothing has
	 * been saved.
	 */
	public final static int ADS_AIRPUSH = 0;
	public final static int ADS_ADMOB = 1;
	
	private static final String PERFERENCE_FILE_NAME = "roman10.media.converter.ads";
	private static final String ADS_OPTION = "ADS_OPTION";
	private static final String FIRST_LAUNCH = "FIRST_LAUNCH";
	/** get ads option
	 * 
	 * @param context
	 * @return
	 */
	public static int getAdsOption(Context context) {
		SharedPreferences settings = context
				.getSharedPreferences(PERFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		return settings.getInt(ADS_OPTION, ADS_AIRPUSH);
	}

	/** set ads option
	 * 
	 * @param context
	 * @param pOption
	 */
	public static void setAdsOption(Context context, int pOption) {
		SharedPreferences preferences = context.getSharedPreferences(
				PERFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		editor.putInt(ADS_OPTION, pOption);
		editor.commit();
	}
	
	public static boolean getFirstLaunch(Context context) {
		SharedPreferences settings = context
				.getSharedPreferences(PERFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		// Defaults to true, so a fresh install reads as a first launch until
		// setFirstLaunch(context, false) is stored.
		return settings.getBoolean(FIRST_LAUNCH, true);
	}

	public static void setFirstLaunch(Context context, boolean pFirstLaunch) {
		SharedPreferences preferences = context.getSharedPreferences(
				PERFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		editor.putBoolean(FIRST_LAUNCH, pFirstLaunch);
		editor.commit();
	}
	
}
