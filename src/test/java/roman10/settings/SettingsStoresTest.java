/*
 * Checks that each settings store returns its default on a fresh install and returns what was last
 * set afterwards. Robolectric gives each test new preferences, so the defaults hold at the start
 * of every test.
 */
package roman10.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roman10.utils.EnvUtils;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoresTest {
	private final Context c = RuntimeEnvironment.getApplication();

	@Test
	public void settingsKeepValuesAndDefaults() {
		// The defaults are sort option 0 and thumbnail option 1.
		assertEquals(0, SettingsStatic.getSortOption(c));
		assertEquals(1, SettingsStatic.getThumbOption(c));
		// With no saved folder, the default and the current output folder both fall back to "amc/"
		// under external storage.
		String fallback = EnvUtils.getExternalStoragePath() + "/amc/";
		assertEquals(fallback, SettingsStatic.getDefaultOutputDir(c));
		SettingsStatic.setSortOption(c, 2);
		SettingsStatic.setThumbOption(c, 0);
		SettingsStatic.setDefaultOutputDir(c, "/x/");
		assertEquals(2, SettingsStatic.getSortOption(c));
		assertEquals(0, SettingsStatic.getThumbOption(c));
		assertEquals("/x/", SettingsStatic.getDefaultOutputDir(c));
		// the current folder is kept apart from the default one
		assertEquals(fallback, SettingsStatic.getCurrentOutputDir(c));
		SettingsStatic.setCurrentOutputDir(c, "/y/");
		assertEquals("/y/", SettingsStatic.getCurrentOutputDir(c));
	}

	@Test
	public void adsCodecAndLanguageStores() {
		// Ads default to the first of the two options compared here, and setting the other option
		// persists.
		assertEquals(AdsSettings.ADS_AIRPUSH, AdsSettings.getAdsOption(c));
		AdsSettings.setAdsOption(c, AdsSettings.ADS_ADMOB);
		assertEquals(AdsSettings.ADS_ADMOB, AdsSettings.getAdsOption(c));
		// the two first-launch flags live in separate files
		assertTrue(AdsSettings.getFirstLaunch(c));
		AdsSettings.setFirstLaunch(c, false);
		assertFalse(AdsSettings.getFirstLaunch(c));
		assertTrue(CodecSettings.getFirstLaunch(c));
		CodecSettings.setFirstLaunch(c, false);
		assertFalse(CodecSettings.getFirstLaunch(c));
		// The default app locale is zh_CN.
		assertEquals("zh_CN", LanguageSettingsStatic.getAppLocale(c));
		LanguageSettingsStatic.setAppLocale(c, "en_US");
		assertEquals("en_US", LanguageSettingsStatic.getAppLocale(c));
	}
}
