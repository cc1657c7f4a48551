/*
 * Runs video conversions in the background by starting a separate ffmpegService for each file and
 * polling a progress file in the log directory. onStart reads the action extra. A start action
 * builds the ongoing progress notification, moves the service to the foreground and launches one
 * BatchFFmpegTask. Stop actions send a stop request to ffmpegService, and a full stop also hides
 * the progress views. The task walks the static lists and counters in VideoBrowser, or handles one
 * typed command in command mode; it publishes packets that onProgressUpdate draws on VideoBrowser
 * or FFmpegInterface, and it writes each result to the database. A partial wake lock is held while
 * a task exists, and the static mRunFFmpeg flag ends the task's outer loop when cleared.
 */
package roman10.media.converter;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import roman10.database.DataHelper;
import roman10.media.convertercn.R;
import roman10.media.ffmpeg.ffmpegService;
import roman10.settings.SettingsStatic;
import roman10.utils.DateTimeUtilsStatic;
import roman10.utils.EnvUtils;
import roman10.utils.FileUtilsStatic;

public class VideoBrowserBgService extends Service {
	private static final String TAG = "VideoBrowserBgService";
	private static final String TAGFILEBased = "File IPC";
	
	/**
	 * Notification ids. UPDATE_CONVERSION_PROGRESS is also the foreground id, so posting under it
	 * replaces the foreground notification's content. Result statuses 0 and 3 both post under the
	 * fail id, so the newer one replaces the older.
	 */
	private static final int UPDATE_CONVERSION_STATUS_SUCCESS_ID = 1;
	private static final int UPDATE_CONVERSION_STATUS_FAIL_ID = 2;
	private static final int UPDATE_CONVERSION_STATUS_INTERRUPT_ID = 3;
	private static final int UPDATE_CONVERSION_ERROR_NOTIFY = 4;
	private static final int UPDATE_CONVERSION_TOTAL = 11;
	private static final int UPDATE_CONVERSION_PROGRESS = 12;
	
	/**
	 * Intent extra keys and action values. onStart falls back to ACTION_STOP when the ACTION extra
	 * is missing. The CONVERSION_MODE values reuse these action constants: ACTION_START enables
	 * one retry, and ACTION_FFMPEG_START selects command mode and the FFmpegInterface views.
	 */
	public static final String ACTION = "BG_SERVICE_ACTION"; 
	public static final String CONVERSION_MODE = "CONVERSION_MODE";
	public static final String FFMPEG_CONVERSION_COMMAND = "FFMPEG_CMD";
	public static final int ACTION_START = 0;
	public static final int ACTION_STOP_ONE = 1;
	public static final int ACTION_STOP = 2;
	public static final int ACTION_FFMPEG_START = 10;
	
	/**
	 * Non-null only between startFFmpegBatchTask and the task's onPostExecute. It blocks a second
	 * concurrent task and decides whether onStart releases the wake lock.
	 */
	private BatchFFmpegTask mBatchFFmpegTask = null;
	private NotificationManager mNm;
	private Context mContext;
	/**
	 * Inner-loop flag for the file being converted. It is cleared only when a result line is read
	 * or the liveness check finds ffmpegService gone.
	 */
	private boolean mRunCurrentFFmpeg;
	/**
	 * Outer-loop flag for the whole batch. The task sets it when it starts. It is cleared when the
	 * list is exhausted, after a command-mode result, or by stopBatchFFmpeg.
	 */
	public static boolean mRunFFmpeg = false;
	private int mConversionMode = 0;
	private String mConversionCmd;
	/**
	 * Command-mode input path. The task sets it to the third space-separated token of the command.
	 */
	private String mCurrentFilePath = "";
	
	/**
	 * Built once per start by notifyProgressOnStatusBar and then mutated by
	 * updateProgressOnStatusBar. It must be built before the first update, and onStart does this
	 * before launching the task.
	 */
	private Notification progressNotification;
    /**
     * Returns the frame count used as the progress total. The task replaces a result of 0 with
     * 1000.
     */
    private native int naGetVideoLength(String pFilePath);
	PowerManager.WakeLock wl;
    
	/**
	 * Posts under the fixed id 4, so a second error replaces the first. The notification
	 * auto-cancels when tapped and opens VideoBrowser.
	 */
	private void notifyErrorOnStatusBar(String pErrorTitle, String pErrorContent) {
		int icon = R.drawable.amcnoti_fail;
		CharSequence tickerText = pErrorTitle;
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		Context context = getApplicationContext();
		CharSequence contentTitle = pErrorTitle;
		CharSequence contentText = pErrorContent; Intent notificationIntent = new Intent(context, VideoBrowser.class); 
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		
		mNm.notify(UPDATE_CONVERSION_ERROR_NOTIFY, notification);
	}
	
	/**
	 * Reuses progressNotification instead of building a new one. For example, a pProgress of 12.5
	 * gives a title ending ": 12.50%".
	 */
	private void updateProgressOnStatusBar(String pFilePath, double pProgress, long pRate, String pTimeLeft) {
		String notiTitle = getString(R.string.video_browser_bg_converting)
			+ pFilePath
			+ ": "
			+ String.format("%.2f", pProgress)
			+ "%";
		StringBuffer lStrBuf = new StringBuffer();
		lStrBuf.append(getString(R.string.video_browser_bg_converting_rate)).append(pRate).append("fps; ")
			.append(getString(R.string.video_browser_bg_converting_time_left)).append(pTimeLeft);
		Intent notificationIntent = new Intent(mContext, VideoBrowser.class);
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
		
		progressNotification.setLatestEventInfo(mContext, notiTitle, lStrBuf.toString(), contentIntent);
		
		mNm.notify(UPDATE_CONVERSION_PROGRESS, progressNotification);
	}
	/**
	 * Builds the notification without posting it; startForeground or updateProgressOnStatusBar
	 * post it later. Whatever pProgress is, the title shows 0.00%.
	 */
	private void notifyProgressOnStatusBar(String pFilePath, double pProgress, long pRate, String pTimeLeft) {
		String notiTitle = "Converting "
			+ pFilePath
			+ ": "
			+ "0.00%";
		int objProgressNoti = R.drawable.amcnoti;
		long when = System.currentTimeMillis();
		progressNotification = new Notification(objProgressNoti, null, when);
		progressNotification.flags |= Notification.FLAG_AUTO_CANCEL;		
		long notiWhen;
		if (Build.VERSION.SDK_INT >= 9)
			notiWhen = -9223372036854775707L;
		else
			notiWhen = 9223372036854775707L;
		progressNotification.when = notiWhen;
		
		StringBuffer lStrBuf = new StringBuffer();
		lStrBuf.append(getString(R.string.video_browser_bg_converting_rate)).append(pRate).append("frames/s; ")
			.append(getString(R.string.video_browser_bg_converting_time_left) + "~").append(pTimeLeft);
		Intent notificationIntent = new Intent(mContext, VideoBrowser.class);
		PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);
		
		progressNotification.setLatestEventInfo(mContext, notiTitle, lStrBuf.toString(), contentIntent);
	}
	
	/**
	 * status 0 is a failure, 1 a success and 2 a cancel; any other value uses the res_fail ticker
	 * and the "others" texts. A tap on status 1 or 3 opens VideoBrowser at the output folder,
	 * status 0 opens FailureDiagnoseDialog, and status 2 or any other value opens VideoBrowser at
	 * external storage. Statuses outside 0 to 3 are built but not posted.
	 */
	private void notifyOnStatusBar(int pVideoConversionDone, String pLastVideoName, int status){
		String ns = Context.NOTIFICATION_SERVICE;
	    NotificationManager nm = (NotificationManager)getSystemService(ns);
	    
	    // The ticker shows only the file name; the content text below uses the full path.
	    String videoName = new File(pLastVideoName).getName();
		int icon = -1;
		CharSequence tickerText = "";
		
		
	    if(status == 0){
			icon = R.drawable.amcnoti_fail;
			tickerText = getString(R.string.video_browser_bg_conversion_video) + videoName + getString(R.string.video_browser_bg_conversion_fail);
	    }else if(status == 1){
	    	icon = R.drawable.amcnoti_success;
			tickerText = getString(R.string.video_browser_bg_conversion_video) + videoName + getString(R.string.video_browser_bg_conversion_done);
	    }else if(status == 2){
	    	icon = R.drawable.amcnoti_cancel;
			tickerText = getString(R.string.video_browser_bg_conversion_video) + videoName + getString(R.string.video_browser_bg_conversion_cancel);
	    }else{
	    	icon = R.drawable.amcnoti_fail;
			tickerText = getString(R.string.video_browser_bg_conversion_video) + videoName + getString(R.string.video_browser_bg_conversion_res_fail);
	    }		
	    
		
		long when = System.currentTimeMillis();
		Notification notification = new Notification(icon, tickerText, when);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		Context context = getApplicationContext();
		CharSequence contentTitle = "";
		CharSequence contentText = "";
		
		// The count picks the singular or plural string. For example, status 1 with a count of 3
		// gives "3", then the "have" string, then content_title_1.
		if (status == 1) {
			contentTitle = String.valueOf(pVideoConversionDone)
				+ (pVideoConversionDone == 1 ? getString(R.string.video_browser_bg_conversion_noti_file_has)
						: getString(R.string.video_browser_bg_conversion_noti_file_have))
				+ getString(R.string.video_browser_bg_conversion_noti_content_title_1);
			contentText = pLastVideoName
				+ getString(R.string.video_browser_bg_conversion_noti_content_text_1);
			
		} else if (status == 0) {
			contentTitle = String.valueOf(pVideoConversionDone) 
				+ (pVideoConversionDone == 1 ? getString(R.string.video_browser_bg_conversion_noti_file_has)
						: getString(R.string.video_browser_bg_conversion_noti_file_have)) 
				+ getString(R.string.video_browser_bg_conversion_noti_content_title_0);
			contentText = pLastVideoName
				+ getString(R.string.video_browser_bg_conversion_noti_content_text_0);
		} else if (status == 2) {
			contentTitle = String.valueOf(pVideoConversionDone) 
				+ (pVideoConversionDone == 1 ? getString(R.string.video_browser_bg_conversion_noti_file_conversion_has)
						: getString(R.string.video_browser_bg_conversion_noti_file_conversion_have)) 
				+ getString(R.string.video_browser_bg_conversion_noti_content_title_2);
			contentText = pLastVideoName
				+ getString(R.string.video_browser_bg_conversion_noti_content_text_2);
		} else {
			contentTitle = String.valueOf(pVideoConversionDone) 
				+ (pVideoConversionDone == 1 ? getString(R.string.video_browser_bg_conversion_noti_file_conversion_has)
						: getString(R.string.video_browser_bg_conversion_noti_file_conversion_have)) 
				+ getString(R.string.video_browser_bg_conversion_noti_content_title_others);
			contentText = pLastVideoName
				+ getString(R.string.video_browser_bg_conversion_noti_content_text_others);
		}
	    
	    Intent notificationIntent = null;
	    
	    if(status == 1 || status == 3){
		    notificationIntent = new Intent(context, VideoBrowser.class); 
		    notificationIntent.putExtra(VideoBrowser.VIDEO_BROWSER_LOAD_PATH_STR, 
		    		SettingsStatic.getCurrentOutputDir(getApplicationContext()));
	    }else if(status == 0){
	    	notificationIntent = new Intent(context, FailureDiagnoseDialog.class); 
	    }else {
	    	notificationIntent = new Intent(context, VideoBrowser.class);
	    	notificationIntent.putExtra(VideoBrowser.VIDEO_BROWSER_LOAD_PATH_STR, EnvUtils.getExternalStoragePath());
	    }
	    // The intent to VideoBrowser matches the progress notification's; the flag gives it this
	    // notification's folder instead of the extras of the first one.
	    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	    notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);

	    if(status == 1)
			nm.notify(UPDATE_CONVERSION_STATUS_SUCCESS_ID, notification);
		else if(status == 0)
			nm.notify(UPDATE_CONVERSION_STATUS_FAIL_ID, notification);
		else if(status == 2)
			nm.notify(UPDATE_CONVERSION_STATUS_INTERRUPT_ID, notification);
		else if(status == 3)
			nm.notify(UPDATE_CONVERSION_STATUS_FAIL_ID, notification);
	}
	
	/**
	 * Removes the ongoing progress notification by its id.
	 */
	private void cancelNotifyProgressOnStatusBar() {
		String ns = Context.NOTIFICATION_SERVICE;
	    NotificationManager nm = (NotificationManager)getSystemService(ns);
		nm.cancel(UPDATE_CONVERSION_PROGRESS);
	}
	
	/**
	 * Started service only; binding is not supported.
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}	
	
	/**
	 * Runs on the main thread for every startService call, including stop requests. Each call
	 * first takes the wake lock, and it releases the lock again at the end unless a batch task is
	 * running.
	 */
	@Override
	public void onStart(Intent intent, int startid) {
		Log.e(TAG, "onStart");
		mContext = getApplicationContext();
		
    	PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    	// One lock for the service, held while a batch task runs.
    	if (wl == null) {
    		wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
    		// Without reference counting, one release frees the lock however many times onStart
    		// acquired it.
    		wl.setReferenceCounted(false);
    	}
    	wl.acquire();
	    
		mNm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// With a null intent or no extras nothing starts, and the lock is released below.
		if (intent != null && intent.getExtras() != null) {
			int action = intent.getExtras().getInt(VideoBrowserBgService.ACTION, VideoBrowserBgService.ACTION_STOP);
			if (action == VideoBrowserBgService.ACTION_START) {
				this.mConversionMode = intent.getExtras().getInt(VideoBrowserBgService.CONVERSION_MODE, VideoBrowserBgService.ACTION_START);

				Log.e(TAG, "conversion mode " + mConversionMode);
				
				// Needs a non-empty mInputFilePathList; get(0) throws on an empty list.
				notifyProgressOnStatusBar(VideoBrowser.mInputFilePathList.get(0), 
						0, 0, "estimating...");
				// Going foreground posts the progress notification under
				// UPDATE_CONVERSION_PROGRESS. Later updates under the same id change it in place.
				startForeground(UPDATE_CONVERSION_PROGRESS, progressNotification);
				
				// If a task is already running, the notification is still rebuilt and reposted,
				// but no second task starts.
				startFFmpegBatchTask();
			} else if (action == VideoBrowserBgService.ACTION_STOP_ONE) {
				stopFFmpegService();
				Log.i(TAG, "stop current conversion");
			} else if(action == VideoBrowserBgService.ACTION_FFMPEG_START){
				// Here the mode defaults to ACTION_FFMPEG_START rather than ACTION_START.
				this.mConversionMode = intent.getExtras().getInt(VideoBrowserBgService.CONVERSION_MODE, VideoBrowserBgService.ACTION_FFMPEG_START);
				this.mConversionCmd = intent.getExtras().getString(FFMPEG_CONVERSION_COMMAND);
				
				Log.e(TAG, "conversion mode " + mConversionMode);
				
				// In command mode mCurrentFilePath is filled in by the task from the command. This
				// notification may show the empty or previous path. It is built before the task
				// starts, since the task updates it.
				notifyProgressOnStatusBar(
						mCurrentFilePath,
						0, 0, "estimating...");
				startForeground(UPDATE_CONVERSION_PROGRESS, progressNotification);
				
				startFFmpegBatchTask();
			} else {
				// Clearing mRunFFmpeg does not end the inner polling loop of a running task. The
				// task leaves that loop only on a result line or a failed liveness check, and then
				// the outer loop stops.
				stopFFmpegService();
				stopBatchFFmpeg();
				Toast.makeText(getApplicationContext(), "All conversions cancelled!", Toast.LENGTH_SHORT).show();
				Log.i(TAG, "stop all conversion");
			}
		}
		if (mBatchFFmpegTask == null)
			wl.release();
	}
	
	@Override
	public void onDestroy() {
		Log.e(TAG, "service destroyed");
		wl.release();
	}
		
	/**
	 * The "FSC" extra is 1 here and 0 in startFFmpegService; that value is what separates a stop
	 * request from a start request.
	 */
	private void stopFFmpegService() {
		Intent l_intent = new Intent(getApplicationContext(), ffmpegService.class);
		l_intent.putExtra("FSC", 1);
		
		startService(l_intent);
	}
	
	/**
	 * Scans the running services list for ffmpegService's fully qualified class name. If that
	 * class is renamed or moved without changing this string, the check returns false, and a slow
	 * conversion is handled as a killed one.
	 */
	private boolean isFFmpegServiceRunning() {
	    ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if ("roman10.media.ffmpeg.ffmpegService".equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}

	/**
	 * Hides the progress views of the screen chosen by the mode, then clears mRunFFmpeg and leaves
	 * the foreground, removing the notification. It changes views through static fields, so it
	 * must run on the main thread; onStart and onPostExecute both call it there.
	 */
	public void stopBatchFFmpeg() {
		if(mConversionMode != VideoBrowserBgService.ACTION_FFMPEG_START){
			if(VideoBrowser.progressBar != null)
				VideoBrowser.progressBar.setVisibility(View.GONE);
			if(VideoBrowser.progressText1 != null)
				VideoBrowser.progressText1.setVisibility(View.GONE);
			if(VideoBrowser.progressText2 != null)
				VideoBrowser.progressText2.setVisibility(View.GONE);
			if(VideoBrowser.progressText3 != null)
				VideoBrowser.progressText3.setVisibility(View.GONE);
			if(VideoBrowser.progressText4 != null)
				VideoBrowser.progressText4.setVisibility(View.GONE);
			if(VideoBrowser.progressBtn != null)
				VideoBrowser.progressBtn.setVisibility(View.GONE);
		}else{
			if(FFmpegInterface.progressBar != null)
				FFmpegInterface.progressBar.setVisibility(View.GONE);
			if(FFmpegInterface.progressText1 != null)
				FFmpegInterface.progressText1.setVisibility(View.GONE);
			if(FFmpegInterface.progressText2 != null)
				FFmpegInterface.progressText2.setVisibility(View.GONE);
			if(FFmpegInterface.progressText3 != null)
				FFmpegInterface.progressText3.setVisibility(View.GONE);
			if(FFmpegInterface.progressText4 != null)
				FFmpegInterface.progressText4.setVisibility(View.GONE);
			if(FFmpegInterface.btnOk != null){
				FFmpegInterface.btnOk.setText("OK");
				FFmpegInterface.editCmd.setEnabled(true);
			}
		}
		mRunFFmpeg = false;
		stopForeground(true);
		cancelNotifyProgressOnStatusBar();
	}
	
	/**
	 * Creates and executes a task only when none exists; otherwise it just logs.
	 */
	private void startFFmpegBatchTask() {
		if (mBatchFFmpegTask == null) {
			mBatchFFmpegTask = new BatchFFmpegTask();
			mBatchFFmpegTask.execute();
		} else {
			Log.e(TAG, "a conversion batch task is already running");
		}
	}
	
	/**
	 * Reads the file "out1" in the log directory line by line, adding the platform line separator
	 * after each line. On any exception it returns whatever was read before the exception, which
	 * may be empty.
	 */
	private String getOutput(){
		StringBuffer outputBuf = new StringBuffer();
		try{
			BufferedReader outReader = new BufferedReader(new FileReader(
					new File(FileUtilsStatic.DEFAULT_LOG_DEST_DIR + "out1")));
			String output;
			do{
				output = outReader.readLine();
				if(output == null)
					break;
				outputBuf.append(output);
				outputBuf.append(System.getProperty("line.separator"));
			}while(true);
			if(outReader != null)
				outReader.close();
		}catch(Exception e){
			Log.e(TAG, e.getMessage());
		}
		return outputBuf.toString();
	}
	
    /**
     * The dialog needs an activity context, so it is built on the static self of the screen chosen
     * by the mode. The caller catches any failure and shows a toast instead. The dialog cannot be
     * cancelled, and the button only dismisses it.
     */
    private void displayInfo(final String title, final String msg) {
		DialogInterface.OnClickListener yesButtonListener = new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		};
		AlertDialog.Builder builder;
		if(mConversionMode != VideoBrowserBgService.ACTION_FFMPEG_START)
			builder = new AlertDialog.Builder(VideoBrowser.self);
		else
			builder = new AlertDialog.Builder(FFmpegInterface.self);
		
		builder.setMessage(msg).setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(title)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.got_it), yesButtonListener);
		AlertDialog alert = builder.create();
		alert.show();
	}
		
	/**
	 * Background driver for one batch. doInBackground runs the loops on a worker thread, while
	 * onPreExecute, onProgressUpdate and onPostExecute run on the main thread and own all view
	 * updates.
	 */
	private class BatchFFmpegTask extends AsyncTask<Void, ProgressPacket, Void> {
    	/**
    	 * Command-mode output path, taken from the last token of the command.
    	 */
    	private String mDestFilePath = "";
		private long mTotalNumberOfFrames;
		/**
		 * Number of failed attempts for the current file in ACTION_START mode. It is passed as
		 * pMethod: 0 selects mConversionCmds and 1 selects mConversionCmdsAlt.
		 */
		private int trialCnt;
    	private String mCurrentFileName;
		/**
		 * pp is the packet being filled from the progress file. lastPp holds a copy of the last
		 * published packet and is used to detect a stall.
		 */
		private ProgressPacket pp;
		private ProgressPacket lastPp;
		DataHelper mDh;
		
		/**
		 * Opens the database for writing; onPostExecute closes it on every exit path of the task.
		 */
		protected void onPreExecute() {
    		super.onPreExecute();
    		mTotalNumberOfFrames = 0;
    		trialCnt = 0;
        	mDh = new DataHelper(mContext);
        	mDh.openDatabaseForWrite();
        }

		/**
		 * Returns -1 when external storage is missing or free space is below the input file's
		 * size; in both cases it posts an error and asks ffmpegService to stop. Otherwise it sends
		 * the start request and returns 0. In list mode "FFSCCUR" is 1-based, so mCurrentVideo 0
		 * of 5 files is sent as 1 with a total of 5.
		 */
		private int startFFmpegService(int pMethod, long pTotalFrames) {
			File videoSrcFile;
        	if(mConversionMode != VideoBrowserBgService.ACTION_FFMPEG_START )
        		videoSrcFile = new File(VideoBrowser.mInputFilePathList.get(VideoBrowser.mCurrentVideo));
        	else
        		videoSrcFile = new File(mCurrentFilePath);
        	
			int result = 0;
        	if(!EnvUtils.is_external_storage_available()){
        		notifyErrorOnStatusBar("No external storage", 
        				"No external storage available, please make sure your external storage is properly inserted!");
        		stopFFmpegService();
        		result = -1;
        	}else if(EnvUtils.getAvailableSDSpace() < videoSrcFile.length()){
        		notifyErrorOnStatusBar("Not enough space", "You don't have enough storage space! Conversion aborted!");
        		stopFFmpegService();
        		result = -1;
        	}
        	else{
	        	Intent l_intent = new Intent(getApplicationContext(), ffmpegService.class);
	        	l_intent.putExtra("FSC", 0);
	        	if(mConversionMode != VideoBrowserBgService.ACTION_FFMPEG_START){
		        	l_intent.putExtra("FSCF", VideoBrowser.mInputFilePathList.get(VideoBrowser.mCurrentVideo));
		        	if(pMethod == 0)
		        		l_intent.putExtra("FSCC", VideoBrowser.mConversionCmds.get(VideoBrowser.mCurrentVideo));
		        	else
		        		l_intent.putExtra("FSCC", VideoBrowser.mConversionCmdsAlt.get(VideoBrowser.mCurrentVideo));
		        	l_intent.putExtra("FFSCTOT", VideoBrowser.mInputFilePathList.size());
		        	l_intent.putExtra("FFSCCUR", VideoBrowser.mCurrentVideo + 1);
	        	}else{
		        	l_intent.putExtra("FSCF", mCurrentFilePath);
		        	// The typed command is space-separated; ffmpegService splits on '*'.
		        	l_intent.putExtra("FSCC", mConversionCmd.replaceAll("[ ]+", "*"));
		        	l_intent.putExtra("FFSCTOT", 1);
		        	l_intent.putExtra("FFSCCUR", 1);
	        	}
	        	l_intent.putExtra("FSCFRAMES", pTotalFrames);
	        	startService(l_intent);
        	}
	        
	        return result;
		}
		
		/**
		 * Returns from three early paths: the list is exhausted, the command's input file is
		 * missing, or startFFmpegService fails. onPostExecute runs after each of them. The outer
		 * loop handles one file per pass, and the inner loop polls that file's progress until a
		 * result arrives or the service is found dead.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			
			pp = new ProgressPacket();
			lastPp = new ProgressPacket();
			int lNoProgressCnt;
			
			mRunFFmpeg = true;
			while (mRunFFmpeg) {	
				// mCurrentVideo moves forward only when a result is counted. A first failure that
				// is retried leaves it unchanged, so the next pass reconverts the same file.
				if (mConversionMode != VideoBrowserBgService.ACTION_FFMPEG_START
						&& VideoBrowser.mCurrentVideo >= VideoBrowser.mInputFilePathList.size() ) {
					Log.i(TAG, "*****all conversion tasks done*****");
					mRunFFmpeg = false;
					return null;
				}
				
				// Type 100 resets the progress views for the file about to start. A new packet leaves
				// the one last published to the main thread as it was.
				pp = new ProgressPacket();
				pp.msgType = 100;
				publishProgress(pp);
				
				if(mConversionMode != VideoBrowserBgService.ACTION_FFMPEG_START){
					mCurrentFileName = new File(VideoBrowser.mInputFilePathList.get(VideoBrowser.mCurrentVideo)).getName();
					// When the native call returns 0, a total of 1000 keeps the percentage and
					// sleep-interval math defined; progress is then measured against 1000.
					mTotalNumberOfFrames = naGetVideoLength(VideoBrowser.mInputFilePathList.get(VideoBrowser.mCurrentVideo));
					if(mTotalNumberOfFrames == 0)
						mTotalNumberOfFrames = 1000;
					Log.i(TAG, "converting " + mCurrentFileName + "; total no of frame: " + mTotalNumberOfFrames);
				}else{
					String delims = "[ ]+";
					// The command must have at least three space-separated tokens. For "ffmpeg -i
					// in.mp4 out.avi", the input is "in.mp4" and the output is "out.avi".
					String [] cmdStr = mConversionCmd.split(delims);
					Log.i(TAG, "ffmpeg command: " + mConversionCmd + ";" + cmdStr[2]);
					mCurrentFilePath = cmdStr[2];
					// Publishes 1001 so the main thread reports the missing file, then ends the
					// task.
					if (!new File(mCurrentFilePath).exists()) {
				     	Log.e(TAG, mCurrentFilePath + " no exist...");
						pp.msgType = 1001;
						publishProgress(pp);
						return null;
					}
					
				    mCurrentFileName = new File(mCurrentFilePath).getName();
				    if (cmdStr.length > 0)
				    	mDestFilePath = cmdStr[cmdStr.length - 1];
					mTotalNumberOfFrames = naGetVideoLength(mCurrentFilePath);
					if(mTotalNumberOfFrames == 0)
						mTotalNumberOfFrames = 1000;
					Log.i(TAG, "input file name: " + mCurrentFileName + "; output file name: " + mDestFilePath);
				}
				
				// The progress file is deleted and recreated empty before each start, so a result
				// line left by the previous file is not read again. A failure to create it is only
				// logged.
				File progFile = new File(FileUtilsStatic.DEFAULT_LOG_DEST_DIR + "out");
				if (progFile.exists())
					progFile.delete();
				try {
					progFile.createNewFile();
				} catch (IOException e) {
					Log.e(TAG, "cannot create prog file");
					e.printStackTrace();
				}
				//start the service
				int rv = startFFmpegService(
						trialCnt, 
						mTotalNumberOfFrames);
				// On -1 the task ends, and onPostExecute hides the views and leaves the
				// foreground.
				if (rv == -1)
					return null;
				
				updateProgressOnStatusBar(
						mCurrentFileName,
						0, 0, "estimating...");
				mRunCurrentFFmpeg = true;
				int sleepInterval;
				// For example, 5000 frames give 1500 ms between polls, and the 1000-frame default
				// gives 1000 ms.
				if (mTotalNumberOfFrames > 10000) {
					sleepInterval = 2000;
				} else if (mTotalNumberOfFrames > 1000) {
					sleepInterval = 1500;
				} else {
					sleepInterval = 1000;
				}
				
				lNoProgressCnt = 0;
				// Start time of this attempt; the elapsed seconds are stored as lasttime.
				long lTimeToConvert = System.currentTimeMillis();
				while (mRunCurrentFFmpeg) {
					SystemClock.sleep(sleepInterval);
					if (progFile.exists() ) {
						// The file is reopened on each poll and only its first line is read.
						// try-with-resources closes the reader every time.
						try (BufferedReader br = new BufferedReader(
					    			new FileReader(new File(FileUtilsStatic.DEFAULT_LOG_DEST_DIR + "out")))) {
							String progressLine = br.readLine();
							Log.i(TAG, "read progress: " + progressLine );
							if (progressLine != null && !progressLine.equals("")) {
								// The first character is the type. Type 1 carries frames in chars
								// 1 to 12 and rate in chars 13 to 24; type 2 also carries seconds
								// in chars 25 to 31. For example, "1" + "000000000150" +
								// "000000000025" gives 150 frames at 25 fps. A malformed line
								// throws, the catch below handles it, and finally still runs.
								pp.msgType = Integer.valueOf((String)progressLine.subSequence(0, 1));
								if (pp.msgType == 1) {
									pp.convertedFrame = Long.valueOf(progressLine.substring(1, 13));
									pp.convertRate = Long.valueOf(progressLine.substring(13, 25));
								} else if (pp.msgType == 2) {
									pp.convertedFrame = Long.valueOf(progressLine.substring(1, 13));
									pp.convertRate = Long.valueOf(progressLine.substring(13, 25));
									pp.numOfSecondsSoFar = Integer.valueOf(progressLine.substring(25, 32));
									Log.i(TAG, "time: " + pp.numOfSecondsSoFar
											+ "; converted bytes: " + pp.convertedFrame
											+ "; convert rate: " + pp.convertRate);
								} else if (pp.msgType == 3) {
									// A type 3 line is a result. It ends this file's loop, and in
									// command mode it also ends the outer loop.
									mRunCurrentFFmpeg = false;
									if(mConversionMode == VideoBrowserBgService.ACTION_FFMPEG_START)
										mRunFFmpeg = false;
									int convertres = Integer.valueOf(progressLine.substring(1, 2));
									
									// Codes: 0 failed, 1 succeeded, 2 interrupted, 3 failed with
									// the res_fail text. In ACTION_START mode a first failure only
									// raises trialCnt to 1, so the retry uses the alternative
									// command. A second failure is counted, advances the list and
									// resets trialCnt to 0. Other list modes count a failure at
									// once.
									if (convertres == 0){
										if(mConversionMode == VideoBrowserBgService.ACTION_START){
											trialCnt ++;
											if(trialCnt == 2){
												VideoBrowser.mfailed++;
												VideoBrowser.mCurrentVideo++;
												trialCnt = 0;
												notifyOnStatusBar(VideoBrowser.mfailed, 
														VideoBrowser.mInputFilePathList.get(VideoBrowser.mCurrentVideo - 1), 0);
											}
										}else if(mConversionMode != VideoBrowserBgService.ACTION_FFMPEG_START){
											VideoBrowser.mfailed++;
											VideoBrowser.mCurrentVideo++;
											notifyOnStatusBar(VideoBrowser.mfailed, 
													VideoBrowser.mInputFilePathList.get(VideoBrowser.mCurrentVideo - 1), 0);
										}else{
											notifyOnStatusBar(1, 
													mCurrentFileName, 0);
										}
									}
									else if (convertres == 1) {
										if(mConversionMode != VideoBrowserBgService.ACTION_FFMPEG_START){
											VideoBrowser.msuccess++;
											VideoBrowser.mCurrentVideo++;
											trialCnt = 0;
											notifyOnStatusBar(VideoBrowser.msuccess,
													VideoBrowser.mInputFilePathList.get(VideoBrowser.mCurrentVideo - 1), 1);
										}else{
											notifyOnStatusBar(1, 
													mCurrentFileName, 1);
										}
									}
									else if (convertres == 2) {
										if(mConversionMode != VideoBrowserBgService.ACTION_FFMPEG_START){
											VideoBrowser.minterrupted++;
											VideoBrowser.mCurrentVideo++;
											trialCnt = 0;
											notifyOnStatusBar(VideoBrowser.minterrupted, 
													VideoBrowser.mInputFilePathList.get(VideoBrowser.mCurrentVideo - 1), 2);
										}else{
											notifyOnStatusBar(1, 
													mCurrentFileName, 2);
										}
									}
									else if (convertres == 3) {
										if(mConversionMode != VideoBrowserBgService.ACTION_FFMPEG_START){
											VideoBrowser.mfailed++;
											VideoBrowser.mCurrentVideo++;
											trialCnt = 0;
											notifyOnStatusBar(VideoBrowser.mfailed, 
													VideoBrowser.mInputFilePathList.get(VideoBrowser.mCurrentVideo - 1), 3);
										}else{
											notifyOnStatusBar(1, 
													mCurrentFileName, 3);
										}
									}
								
									// The new record id is one above the largest id in the
									// converted table.
									String lQuery = "select max(id) as max_id from converted";
									Cursor lCursor = mDh.db.rawQuery(lQuery, null);
									int newRecordId = 0;
									if (lCursor.moveToFirst()) {
										newRecordId = lCursor.getInt(0) + 1;
									} else {
										Log.e(TAG, "something is wrong, we cannot get max id");
									}
									
									ContentValues cv = new ContentValues();
									// A first failure that is retried leaves mCurrentVideo on the
									// file that failed; every other result has moved past it.
									int lDone = trialCnt == 1 ? VideoBrowser.mCurrentVideo : VideoBrowser.mCurrentVideo - 1;
									String lOriFilePath;
									if(mConversionMode != VideoBrowserBgService.ACTION_FFMPEG_START){
										lOriFilePath = VideoBrowser.mInputFilePathList.get(lDone);
									}else{
										lOriFilePath = mCurrentFilePath;
									}
									File lOldFile = new File(lOriFilePath);
									// Both paths need a '.'. Without one, substring(-1) throws,
									// the generic catch below skips the record, and the inner loop
									// has already been told to stop.
									cv.put("oriformat", lOriFilePath.substring(lOriFilePath.lastIndexOf(".")));
									cv.put("oriname", lOriFilePath);
									// File.length() returns 0 for a missing file, so a failed
									// output is recorded with size 0.
									cv.put("orisize", lOldFile.length());
									String lConFilePath;
									if(mConversionMode != VideoBrowserBgService.ACTION_FFMPEG_START){
										lConFilePath = VideoBrowser.mOutputFilePathList.get(lDone);
									}else{
										lConFilePath = mDestFilePath;
									}
									File lNewFile = new File(lConFilePath);
									cv.put("conformat", lConFilePath.substring(lConFilePath.lastIndexOf(".")));
									cv.put("conname", lConFilePath);
									cv.put("consize", lNewFile.length());
									// Codes 2 and 3 are both stored as ST_CANCEL.
									if (convertres == 0) {
										cv.put("status", DataHelper.ST_FAIL);
									} else if (convertres == 1) {
										cv.put("status", DataHelper.ST_SUCCESS);
									} else {
										cv.put("status", DataHelper.ST_CANCEL);
									}
									String conFinishTime = DateTimeUtilsStatic.get_current_date_time_format1_str();
									cv.put("finishtime", conFinishTime);
									// Whole seconds by integer division, so 90500 ms is stored as
									// 90.
									long conLastTime = (System.currentTimeMillis() - lTimeToConvert) / 1000L;
									cv.put("lasttime", conLastTime);
									cv.put("id", newRecordId);
									
									long lRv;
									// reuse a record marked with status -1 if there is one
									lCursor.close();
									lCursor = mDh.db.query("converted", new String[] {"id"}, "status=-1", null, null, null, null);
									if ( lCursor.moveToFirst() ) {
										int reuseId = lCursor.getInt(0);
										// cv includes the new id, so a reused row is also given
										// newRecordId as its id.
										lRv = mDh.db.update("converted", cv, "id=" + reuseId, null);
									} else {
										lRv = mDh.db.insert("converted", null, cv);
									}
									if (lRv == -1)
										Log.e(TAG, "insert conversion result failed");
									if (lCursor != null)
										lCursor.close();
									
									if(mConversionMode == VideoBrowserBgService.ACTION_FFMPEG_START ){
										// Command mode also logs to ffmpeghistory, using the same
										// max-plus-one id and the same reuse of a status -1 row.
										String lQuery2 = "select max(id) as max_id from ffmpeghistory";
										Cursor lCursor2 = mDh.db.rawQuery(lQuery2, null);
										int newRecordId2 = 0;
										if (lCursor2.moveToFirst()) {
											newRecordId2 = lCursor2.getInt(0) + 1;
										} else {
											Log.e(TAG, "ffmpeg interface: something is wrong, we cannot get max id");
										}
										
										ContentValues cv2 = new ContentValues();
										cv2.put("id", newRecordId2);
										cv2.put("command", mConversionCmd);
										cv2.put("edtime", conFinishTime);
										cv2.put("conlast", conLastTime);
										if (convertres == 0) {
											cv2.put("status", DataHelper.ST_FAIL);
										} else if (convertres == 1) {
											cv2.put("status", DataHelper.ST_SUCCESS);
										} else {
											cv2.put("status", DataHelper.ST_CANCEL);
										}
										lCursor2.close();
										lCursor2 = mDh.db.query("ffmpeghistory", new String[] {"id"}, "status=-1", null, null, null, null);
										long lRv2;
										if ( lCursor2.moveToFirst() ) {
											int reuseId2 = lCursor2.getInt(0);
											lRv2 = mDh.db.update("ffmpeghistory", cv2, "id=" + reuseId2, null);
										} else {
											lRv2 = mDh.db.insert("ffmpeghistory", null, cv2);
										}
										if (lRv2 == -1)
											Log.e(TAG, "ffmpeg interface: insert conversion result failed");
										if (lCursor2 != null)
											lCursor2.close();	
									}
								} else {
									// An unknown type stays in pp. Because it differs from lastPp,
									// it is published and drawn by the progress branch of
									// onProgressUpdate.
									Log.e(TAG, "unknown msg type received from ffmpeg: " + pp.msgType);
								}
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							Log.i(TAGFILEBased, "FileNotFoundException");
						} catch (IOException e) {
							e.printStackTrace();
							Log.i(TAGFILEBased, "IOException");
						} catch (Exception e) {
							e.printStackTrace();
							Log.i(TAGFILEBased, "Exception");
						} finally {
							// Only a packet that compare treats as different from lastPp is
							// published, and publishing one resets the stall count. A type 3
							// packet is published here as well and reaches the progress branch of
							// onProgressUpdate.
							if (!lastPp.compare(pp)) {
								lNoProgressCnt = 0;
								lastPp.copyFromPP(pp);
								publishProgress(pp);
							} else {
								lNoProgressCnt ++;
								// The liveness check runs once three consecutive polls are
								// unchanged, which is 3-6 seconds depending on sleepInterval, and
								// again on each further unchanged poll.
								if (lNoProgressCnt >= 3) {
									// A run that ends here writes no database record. In
									// ACTION_START mode the first loss publishes 102 and retries
									// with the alternative command; the second is counted as a
									// failure. Other list modes publish 101 and move on, and
									// command mode ends the batch.
									if (!isFFmpegServiceRunning() ) {
										Log.e(TAG, "ffmpeg service is killed...");
										mRunCurrentFFmpeg = false;
										if(mConversionMode == VideoBrowserBgService.ACTION_START){
											trialCnt ++;
											if(trialCnt == 2){
												VideoBrowser.mfailed++;
												VideoBrowser.mCurrentVideo++;
												trialCnt = 0;
												notifyOnStatusBar(VideoBrowser.mfailed, 
														VideoBrowser.mInputFilePathList.get(VideoBrowser.mCurrentVideo - 1), 0);
											}else{
												pp.msgType = 102;
												publishProgress(pp);
											}
										}else if(mConversionMode != VideoBrowserBgService.ACTION_FFMPEG_START){
											pp.msgType = 101;
											publishProgress(pp);
											VideoBrowser.mfailed++;
											VideoBrowser.mCurrentVideo++;
											notifyOnStatusBar(VideoBrowser.mfailed, 
													VideoBrowser.mInputFilePathList.get(VideoBrowser.mCurrentVideo - 1), 0);
										}else if(mConversionMode == VideoBrowserBgService.ACTION_FFMPEG_START){
											mRunFFmpeg = false;
											pp.msgType = 101;
											publishProgress(pp);
											notifyOnStatusBar(1, 
													mCurrentFilePath, 0);
										}
									} else {
										// The service is still alive, so polling continues; this
										// path has no time limit.
										Log.e(TAG, "ffmpeg service is too slow");
									}
								}
							}
						}
					} else {
						// This path neither changes the stall count nor ends the inner loop.
						Log.e(TAGFILEBased, "no progress file found!!!");
					}
				}
			}
			return null;
		}
		
		/**
		 * Dispatches on msgType: 100 resets the views for a new file, 101 reports a failure, 102
		 * announces a retry, 1001 reports a missing input, and any other value is drawn as
		 * progress.
		 */
		protected void onProgressUpdate(ProgressPacket ... progress) {
			ProgressPacket pp = progress[0];
			if (pp.msgType == 100) {
				if(mConversionMode != VideoBrowserBgService.ACTION_FFMPEG_START){
					if(VideoBrowser.progressText1 != null){
						VideoBrowser.progressText1.setText("0/?" + " (0.00%)");
						if (VideoBrowser.progressBar != null
								&& mTotalNumberOfFrames > 0)
							VideoBrowser.progressBar.setProgress(0);
					}
					if(VideoBrowser.progressText2 != null)
						VideoBrowser.progressText2.setText("estimating...");
					if(VideoBrowser.progressText3 != null)
						VideoBrowser.progressText3.setText(new File(VideoBrowser.mInputFilePathList.get(VideoBrowser.mCurrentVideo)).getName());
					if(VideoBrowser.progressText4 != null)
						VideoBrowser.progressText4.setText("?frame/s");
				}else{
					if(FFmpegInterface.progressText1 != null){
						FFmpegInterface.progressText1.setText("0/?" + " (0.00%)");
						if (FFmpegInterface.progressBar != null
								&& mTotalNumberOfFrames > 0)
							FFmpegInterface.progressBar.setProgress(0);
					}
					if(FFmpegInterface.progressText2 != null)
						FFmpegInterface.progressText2.setText("estimating...");
					if(FFmpegInterface.progressText3 != null)
						FFmpegInterface.progressText3.setText(mCurrentFileName);
					if(FFmpegInterface.progressText4 != null)
						FFmpegInterface.progressText4.setText("?frame/s");
				}
			} else if (pp.msgType == 101) {
				// In list modes a dialog is shown when VideoBrowser is visible. A toast is used
				// instead when it is not visible or when the dialog throws.
				boolean ifToast = false;
				if(mConversionMode != VideoBrowserBgService.ACTION_FFMPEG_START){
					if (VideoBrowser.ifSeen) {
						try {
							displayInfo("Conversion Failed", "Please try another setting, or use the recommended setting.");
						} catch (Exception e) {
							Log.e(TAG, "Conversion failed, display info error");
							e.printStackTrace();
							ifToast = true;
						}
					} else {
						ifToast = true;
					}
					if (ifToast) {
						try {
							Toast.makeText(
									mContext,
									"Video Conversion Failed! Please try another setting, or use the recommended setting.",
									Toast.LENGTH_LONG).show();
						} catch (Exception e) {
							Log.e(TAG, "conversion failed toast");
							e.printStackTrace();
						}
					}
				}else if(mConversionMode == VideoBrowserBgService.ACTION_FFMPEG_START){
					// When FFmpegInterface is visible the message goes to its output text and no
					// toast is shown.
					if(FFmpegInterface.ifSeen){
						FFmpegInterface.textOutput.setText("ffmpeg command failed.\n");
					}
					else{
						ifToast = true;
					}
					if (ifToast) {
						try {
							Toast.makeText(
									mContext,
									"ffmpeg command failed.",
									Toast.LENGTH_LONG).show();
						} catch (Exception e) {
							Log.e(TAG, "conversion failed toast");
							e.printStackTrace();
						}
					}
				}
				
			}else if (pp.msgType == 102){
				try {
					Toast.makeText(
							mContext,
							"Conversion failed, start conversion using another setting...",
							Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					Log.e(TAG, "conversion fail fallback ");
					e.printStackTrace();
				}
			} else if (pp.msgType == 1001) {
				// This branch writes only to FFmpegInterface, whatever the mode.
				String errorMsg = "Input file not exist.";
				if(FFmpegInterface.ifSeen && FFmpegInterface.textOutput != null){
					FFmpegInterface.textOutput.setText(errorMsg);
				}else{
					Toast.makeText(mContext, errorMsg, Toast.LENGTH_LONG).show();
				}
			} else {
				// For example, 250 frames of 1000 show "250/1000(25.00%)" and a bar at 25. At 25
				// fps the remaining 750 frames give "~00:00:30". 90000 remaining frames at 25 fps
				// give 3600 s, which shows as "~01:00:00".
				String lTimeLeft = "unable to estimate";
				if(mConversionMode != VideoBrowserBgService.ACTION_FFMPEG_START){
					if(VideoBrowser.progressText1 != null){
						StringBuffer strBuf = new StringBuffer();
						strBuf.append(pp.convertedFrame).append("/")
							.append(mTotalNumberOfFrames);
						if(mTotalNumberOfFrames > 0)
							strBuf.append("(")
								.append(String.format("%.2f", (double)pp.convertedFrame / mTotalNumberOfFrames * 100))
								.append("%)");
						
						VideoBrowser.progressText1.setText(strBuf.toString());
						if (VideoBrowser.progressBar != null && mTotalNumberOfFrames > 0)
							VideoBrowser.progressBar.setProgress((int) (pp.convertedFrame * 100 / mTotalNumberOfFrames));
					}
				}else{
					if(FFmpegInterface.progressText1 != null){
						StringBuffer strBuf = new StringBuffer();
						strBuf.append(pp.convertedFrame).append("/")
							.append(mTotalNumberOfFrames);
						if(mTotalNumberOfFrames > 0)
							strBuf.append("(")
								.append(String.format("%.2f", (double)pp.convertedFrame / mTotalNumberOfFrames * 100))
								.append("%)");
						
						FFmpegInterface.progressText1.setText(strBuf.toString());
						if (FFmpegInterface.progressBar != null && mTotalNumberOfFrames > 0)
							FFmpegInterface.progressBar.setProgress((int) (pp.convertedFrame * 100 / mTotalNumberOfFrames));
					}
				}

				if (pp.convertRate > 0 && mTotalNumberOfFrames > 0) {
					int numOfSecs = (int) ((mTotalNumberOfFrames - pp.convertedFrame) / pp.convertRate); 
					StringBuffer strBuf = new StringBuffer();
					int numOfHrs = numOfSecs / 3600;
					int numOfMins = (numOfSecs % 3600) / 60;
					numOfSecs = numOfSecs % 60;
					strBuf.append(String.format("~%02d:%02d:%02d", numOfHrs, numOfMins, numOfSecs));
					lTimeLeft = strBuf.toString();
				}
				if(mConversionMode != VideoBrowserBgService.ACTION_FFMPEG_START){
					if(VideoBrowser.progressText2 != null){
						if (pp.convertRate > 0 && mTotalNumberOfFrames > 0)
							VideoBrowser.progressText2.setText(lTimeLeft);
						else
							VideoBrowser.progressText2.setText("unable to estimate");
					}
				}else{
					if(FFmpegInterface.progressText2 != null){
						if (pp.convertRate > 0 && mTotalNumberOfFrames > 0)
							FFmpegInterface.progressText2.setText(lTimeLeft);
						else
							FFmpegInterface.progressText2.setText("unable to estimate");
					}
				}
				if(mConversionMode != VideoBrowserBgService.ACTION_FFMPEG_START){
					if(VideoBrowser.progressText3 != null)
						VideoBrowser.progressText3.setText(mCurrentFileName);
				}else{
					if(FFmpegInterface.progressText3 != null)
						FFmpegInterface.progressText3.setText(mCurrentFileName);
				}
				if(mConversionMode != VideoBrowserBgService.ACTION_FFMPEG_START){
					if(VideoBrowser.progressText4 != null)
						if (pp.convertRate > 0)
							VideoBrowser.progressText4.setText(String.format("%dframe/s", pp.convertRate));
				}else{
					if(FFmpegInterface.progressText4 != null)
						if (pp.convertRate > 0)
							FFmpegInterface.progressText4.setText(String.format("%dframe/s", pp.convertRate));
				}
				
				// mTotalNumberOfFrames is at least the 1000 fallback when it comes back as 0, so
				// this division has a non-zero divisor.
				updateProgressOnStatusBar(
						mCurrentFileName,
						pp.convertedFrame * 100.0 / mTotalNumberOfFrames, pp.convertRate, lTimeLeft);
			}
		}
		
		/**
		 * Runs on the main thread after every exit path of doInBackground. It closes the database,
		 * hides the views and leaves the foreground. It also clears mBatchFFmpegTask, so the next
		 * start request can launch a new task, and releases the wake lock. In command mode it
		 * appends the text of "out1" to the output view, or shows it as a toast when that screen
		 * is not visible.
		 */
		protected void onPostExecute(Void result) {
			if(mDh != null )
				mDh.close();
			
        	VideoBrowserBgService.this.stopBatchFFmpeg();
			VideoBrowserBgService.this.mBatchFFmpegTask = null;
			wl.release();
			if(mConversionMode == VideoBrowserBgService.ACTION_FFMPEG_START ){
				String outputStr = getOutput();
				Log.i(TAG, "output: " + outputStr);
				boolean ifToast = false;
				if(FFmpegInterface.ifSeen){
					FFmpegInterface.textOutput.setText(FFmpegInterface.textOutput.getText() + outputStr);
				}else{
					ifToast = true;
				}
				if(ifToast){
					try {
						Toast.makeText(mContext, outputStr, Toast.LENGTH_LONG).show();
					} catch (Exception e) {
						Log.e(TAG, "conversion failed toast");
						e.printStackTrace();
					}
				}
			}
		}
		
	}



}
