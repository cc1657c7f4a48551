/*
 * Preference screen with one entry that shows the current default output directory; tapping the
 * entry opens SetOutputDirDialog. The hierarchy is built in code, and the summary is read only
 * when it is built. A SettingsRefreshListener therefore rebuilds the whole screen when a refresh
 * event arrives. The listener is created in onCreate and cancelled in onDestroy, so its lifetime
 * matches the activity's.
 */
package roman10.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import roman10.media.convertercn.R;
import roman10.refreshsettings.SettingsRefreshListener;

public class SettingsConfig extends PreferenceActivity{
	private SettingsRefreshListener mRefreshlistener;
	private Context mContext;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getApplicationContext();
        
        // Built before the listener is registered, so the first screen does not wait on any
        // refresh.
        setPreferenceScreen(createPreferenceHierarchy());
        
        mRefreshlistener = new SettingsRefreshListener(mContext);
        
        mRefreshlistener.setOnRefreshListener(new SettingsRefreshListener.OnRefreshListener(){
			public void onRefresh() {
				// Rebuilding picks up the newly saved directory as the summary after
				// SetOutputDirDialog fires its event.
				setPreferenceScreen(createPreferenceHierarchy());
			}});
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mRefreshlistener.cancelRefreshListener();
    }
	
    private PreferenceScreen createPreferenceHierarchy() {
        // Root
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

        PreferenceCategory launchPrefCat = new PreferenceCategory(this);
        launchPrefCat.setTitle(this.getString(R.string.settings_config_window_title));
        root.addPreference(launchPrefCat);
        
        PreferenceScreen outputDirPref= getPreferenceManager().createPreferenceScreen(this);
        Intent outputDirIntent = new Intent();
        outputDirIntent.setClass(getApplicationContext(), roman10.settings.SetOutputDirDialog.class);
        outputDirPref.setIntent(outputDirIntent);
        outputDirPref.setTitle(getString(R.string.settings_config_output_dir));
        // The summary is a snapshot of the stored path at build time, so it changes only when the
        // hierarchy is rebuilt.
        outputDirPref.setSummary(SettingsStatic.getDefaultOutputDir(getApplicationContext()));
        
        launchPrefCat.addPreference(outputDirPref);        
        
        return root;
    }
}
