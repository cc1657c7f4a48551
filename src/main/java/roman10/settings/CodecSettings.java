/*
 * Keeps a first-launch flag in its own preferences file, apart from the AdsSettings file. Both
 * files use the key FIRST_LAUNCH, but each flag is tracked on its own.
 */
package roman10.settings;

import android.content.Context;
import android.content.SharedPreferences;

public class CodecSettings {
	private static final String PERFERENCE_FILE_NAME = "roman10.media.converter.codec";
	private static final String FIRST_LAUNCH = "FIRST_LAUNCH";
	
	public static boolean getFirstLaunch(Context context) {
		SharedPreferences settings = context
				.getSharedPreferences(PERFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		// A missing key reads as true. A caller must write false before this stops reporting a
		// first launch.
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
