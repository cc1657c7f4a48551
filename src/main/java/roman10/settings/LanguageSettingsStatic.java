/*
 * Persists the app's chosen locale string in a private preferences file.
 */
package roman10.settings;

import android.content.Context;
import android.content.SharedPreferences;

public class LanguageSettingsStatic {
	private static final String PERFERENCE_FILE_NAME = "roman10.amc.language.SharedPreferencesFile";
	private static final String locale = "locale";
	
	public static String getAppLocale(Context pContext) {
		SharedPreferences settings = pContext.getSharedPreferences(
				PERFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		// Returns "zh_CN" until setAppLocale stores a value. A saved string comes back as written,
		// with no check that it names a real locale.
		return settings.getString(locale, "zh_CN");
	}

	public static void setAppLocale(Context pContext, String _locale) {
		SharedPreferences preferences = pContext.getSharedPreferences(
				PERFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();

		// The key is the field named locale; the _locale argument is the value stored under it.
		editor.putString(locale, _locale);
		editor.commit();
	}
}
