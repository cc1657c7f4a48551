/*
 * Listens for the settings-refresh broadcast that SettingsRefreshEvent.fire sends and forwards it
 * to one OnRefreshListener callback. The constructor registers the receiver right away, so
 * cancelRefreshListener must be called on the same context to unregister it. A listener must be
 * set before the first matching broadcast arrives.
 */
package roman10.refreshsettings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import java.util.EventListener;

public class SettingsRefreshListener implements EventListener{
    private Context mContext;
    private OnRefreshListener mRefreshListener;
    private BroadcastReceiver receiver;
    
    public SettingsRefreshListener(Context context) {
        mContext = context;
        receiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle b = intent.getExtras();
                
                if (b != null) {
                    String text = b.getString("action");
                    if (text != null && text.compareTo("roman10.amc.settingsrefresh") == 0) {
                        onSettingsRefreshEventOccur();
                    }
                }
            }
            
        };
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.ATTACH_DATA");
        mContext.registerReceiver(receiver, filter);
    }
    
    public void cancelRefreshListener() {
        mContext.unregisterReceiver(receiver);
    }
    /**
     * Callback run when a settings refresh broadcast is received.
     */
    public interface OnRefreshListener {
        abstract void onRefresh();
    }
    
    /**
     * Replaces any earlier listener; only one callback is held at a time.
     */
    public void setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
    }
    
    /**
     * Runs on the thread that delivers the broadcast, which by default is the main thread.
     */
    public void onSettingsRefreshEventOccur() {
        mRefreshListener.onRefresh();
    }
}
