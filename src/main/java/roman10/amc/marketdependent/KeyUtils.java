/*
 * Reports licensing state: as written, checkIfPro always answers PRO_STATUS_PRO and checkIfShowAds
 * always answers true. The private trial check keeps a first-launch timestamp and a launch counter
 * in a private SharedPreferences file, and the private key check scans the installed packages for
 * one exact package name.
 */
package roman10.amc.marketdependent;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class KeyUtils 
{
	public static final int PRO_STATUS_NOT_PRO = 0;
	public static final int PRO_STATUS_PRO = 1;
	public static final int PRO_STATUS_TRIAL_VALID = 2;
	public static final int PRO_STATUS_TRIAL_VALID_MSG =  3;
	
	public static final int DAYS_FOR_TRIAL = 3;
	public static final int TRIAL_SHOW_DIALOG_FREQ = 5;
	
	public static final String PREFERENCE_FILE_NAME = "roman10.media.converter";
	
	public static int checkIfPro(Context pContext)
	{
		return PRO_STATUS_PRO;
	}
	
	public static boolean checkIfShowAds(Context pContext)
	{
		return true;
	}
	
	private static int checkIfWithinTrial(Context pContext)
	{
		SharedPreferences pros = pContext.getSharedPreferences(PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor proe = pros.edit();
		Long date_firstlaunch = pros.getLong("date_firstlaunch3", 0);
		int ifPro = PRO_STATUS_NOT_PRO;
		// The first call stores the current time and counts as a valid trial without touching the
		// launch counter.
		if(date_firstlaunch==0) { 
			proe.putLong("date_firstlaunch3", System.currentTimeMillis());
			proe.commit();
			ifPro = PRO_STATUS_TRIAL_VALID;
		} else {
			// Trial length in ms is 3*24*60*60*1000 = 259,200,000, computed in int, which fits
			// only while DAYS_FOR_TRIAL stays at 24 or less.
			if(System.currentTimeMillis() >= date_firstlaunch + DAYS_FOR_TRIAL * 24 * 60 * 60 * 1000) {
				ifPro = PRO_STATUS_NOT_PRO;
			} else {
				long conTime = pros.getLong("pro_trial_count", 0);
				conTime++;
				proe.putLong("pro_trial_count", conTime);
				proe.commit();
				// Every fifth launch within the trial, e.g. counts 5 and 10, asks for the trial
				// message.
				if (conTime%TRIAL_SHOW_DIALOG_FREQ==0) ifPro = PRO_STATUS_TRIAL_VALID_MSG;
				else ifPro = PRO_STATUS_TRIAL_VALID;
			}
		}
		return ifPro;
	}
	
	private static boolean ifAMCKeyInstalled(Context pContext)
	{
		PackageManager pm = pContext.getPackageManager();
		List<PackageInfo> packs = pm.getInstalledPackages(0);
		boolean bFound = false;
		for (int i=0; i<packs.size(); i++) {
			PackageInfo info = packs.get(i);
			if (info.applicationInfo.packageName.compareTo("roman10.media.amckey")==0) {
				bFound = true;
				break;
			}
		}
		return bFound;
	}
}
