/*
 * Broadcasts a settings-refresh notice as an ATTACH_DATA intent, marked by an "action" extra that
 * SettingsRefreshListener checks for.
 */
package roman10.refreshsettings;

import android.content.Context;
import android.content.Intent;

import java.util.EventObject;

public class SettingsRefreshEvent extends EventObject{
    private static final long serialVersionUID = 1L;
    private Context mContext;
    
    public SettingsRefreshEvent(Object source, Context context) {
        super(source);
        mContext = context;
    }
    
    /**
     * Sent through the context given at construction to every receiver registered for ATTACH_DATA.
     */
    public void fire() {
        Intent i = new Intent();
        i.setAction("android.intent.action.ATTACH_DATA");
        i.putExtra("action", "roman10.amc.settingsrefresh");
        mContext.sendBroadcast(i);
    }
}
