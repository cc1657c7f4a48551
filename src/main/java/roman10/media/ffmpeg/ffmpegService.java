/*
 * Runs a conversion in native code inside a foreground service and shows its progress in the
 * service's notification. A start intent supplies a command line, a file path and an optional
 * frame count; onStart loads the native libraries, builds a custom notification, calls
 * startForeground, and then launches two AsyncTasks. executeFFmpeg calls the blocking native
 * naFFmpeg while holding a partial wake lock, and updateProgress polls a progress file once a
 * second and refreshes the notification. A stop intent sets the volatile interruptFFmpeg flag,
 * clears mUpdateProgress to end the polling, and calls native naStop. When naFFmpeg returns,
 * onPostExecute stops the service and exits the whole process.
 */
package roman10.media.ffmpeg;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import roman10.amc.builddependent.CPUUtils;
import roman10.media.converter.ProgressPacket;
import roman10.media.convertercn.R;
import roman10.utils.EnvUtils;
import roman10.utils.FileUtilsStatic;

public class ffmpegService extends Service{
    /**
     * Intent extra keys read by onStart; FFMPEG_SERVICE_CMD selects start (0) or stop (anything
     * else).
     */
    public static final String FFMPEG_SERVICE_CMD = "FSC";
    public static final String FFMPEG_SERVICE_CONVERSION_CMD = "FSCC";
    public static final String FFMPEG_SERVICE_CONVERSION_FILE = "FSCF";
    public static final String FFMPEG_SERVICE_CONVERSION_TOT = "FFSCTOT";
    public static final String FFMPEG_SERVICE_CONVERSION_CUR = "FFSCCUR";
    public static final String FFMPEG_SERVICE_CONVERSION_FRAMES = "FSCFRAMES";
    public static final String FFMPEG_TCP_PORT = "FFTCP";
    
    /**
     * Notification id shared by startForeground and the later notify calls, so each progress
     * update replaces the foreground notification instead of adding another.
     */
    private static final int UPDATE_CONVERSION_STATUS_IN_PROGRESS = 100;
    
    private static final String TAG = "ffmpegService";
    /**
     * Zero means the frame count is unknown, in which case progress shows "cannot estimate" and
     * the bar stays at 0.
     */
    private long mTotalNumOfFrames = 0;
    private Context mContext;
    private NotificationManager notificationManager ;
    private Notification notification;
    private executeFFmpeg ffmpegTask;
    private updateProgress updateTask;
    //used to indicate whether service is stopped by user
    private static volatile boolean interruptFFmpeg = false;
    /**
     * Read by the polling loop on its worker thread and cleared from the main thread by a stop
     * intent, so it is volatile.
     */
    private volatile boolean mUpdateProgress;
    private String mFileName, mFilePath;
    private String[] cmdStr;
    PowerManager.WakeLock wl;
    
    @Override
    public void onCreate(){
        mContext = getApplicationContext();
    }
    
    /**
     * Reached through onStartCommand, whose super call forwards each start request here.
     */
    @Override
    public void onStart(Intent intent, int startid) {
        Log.e(TAG, "onStart");
        String str = CPUUtils.getLibPath(mContext);
        System.load(str + "libffmpeg.so");
        System.load(str + "libconverter.so");
        // An intent without this extra defaults to 0, so it is treated as a start request.
        int ffmpegCmd = intent.getIntExtra(FFMPEG_SERVICE_CMD,
                0);
        
        if (0 == ffmpegCmd) {
            Log.i(TAG, "attempt to start ffmpeg service");
            //get parameters
            String cmdLine = intent.getStringExtra(FFMPEG_SERVICE_CONVERSION_CMD);
            mFilePath = intent.getStringExtra(FFMPEG_SERVICE_CONVERSION_FILE);
            mFileName = (new File(mFilePath)).getName();
            
            mTotalNumOfFrames = intent.getLongExtra(FFMPEG_SERVICE_CONVERSION_FRAMES, 0);            
            
            //get total number of videos to convert, and current number of video
            int lTotalNumOfVideos = intent.getIntExtra(FFMPEG_SERVICE_CONVERSION_TOT, 1);
            int lCurrentNumOfVideos = intent.getIntExtra(FFMPEG_SERVICE_CONVERSION_CUR,1);
   
            Intent notificationIntent = new Intent();
            notificationIntent.setClassName("roman10.media.convertercn",
                    "roman10.media.converter.VideoBrowser");
            PendingIntent contentIntent = PendingIntent.getActivity(
                    getApplicationContext(), 0, notificationIntent, 0);
            
            // construct the notification and start in foreground
            
            int icon = R.drawable.ic_placeholder;
            CharSequence tickerText = null;
            long when = System.currentTimeMillis();
            String contentTitle = "Convert " + lCurrentNumOfVideos + " out of " + lTotalNumOfVideos;
            String contentText = "Converting " + mFilePath;
            
            notification = new Notification(icon, tickerText, when);
            RemoteViews contentView = new RemoteViews(getPackageName(),
                    R.layout.ffmpeg_noti);
            contentView.setImageViewResource(R.id.ffmpeg_noti_icon, R.drawable.amcnoti);
            contentView.setTextViewText(R.id.ffmpeg_noti_title, contentTitle);
            contentView.setTextViewText(R.id.ffmpeg_noti_content, contentText);
            notification.contentView = contentView;
            
            
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.contentIntent = contentIntent;
            long latestEventInfoTime = 0;
            // Overrides the `when` set by the constructor: the most negative long on API 9 and
            // above, the largest long below that.
            if(Build.VERSION.SDK_INT>=9){
                latestEventInfoTime = -Long.MAX_VALUE;
            } else {
                latestEventInfoTime = Long.MAX_VALUE;
            }
            notification.when = latestEventInfoTime;  
            startForeground(UPDATE_CONVERSION_STATUS_IN_PROGRESS, notification);
            
            String cmdStrDelim = "[*]+";
            // The regex splits on runs of asterisks, so "a**b*c" becomes ["a", "b", "c"].
            cmdStr = cmdLine.split(cmdStrDelim);

            // Reset before each run so a stop from an earlier run does not mark this one as
            // interrupted.
            interruptFFmpeg = false;
            ffmpegTask = new executeFFmpeg();
            // The TCP port extra (default 0) becomes params[0] in doInBackground.
            ffmpegTask.execute(intent.getIntExtra(FFMPEG_TCP_PORT, 0));
            // shows the progress in the foreground notification until a stop or the process's end
            mUpdateProgress = true;
            updateTask = new updateProgress();
            updateTask.execute();
        } else {
            Log.i(TAG, "attemp to stop ffmpeg service");
            // The flag is set before naStop so that, when naFFmpeg returns, doInBackground logs
            // the run as interrupted.
            interruptFFmpeg = true;
            mUpdateProgress = false;
            interruptFFmpeg();
        }        
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.e("ffmpegService", "onStartCommand" + ":" + flags + ":"
                + startId + ":");
        // The system will not recreate this service by itself if its process is killed.
        return START_NOT_STICKY;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        Log.e(TAG, "onBind");
        // Binding is not supported; the service is driven only by start intents.
        return null;
    }
    
    private void interruptFFmpeg() {
        naStop();
    }
    
    private void stopService() {
        Log.e(TAG,"stopService");
        stopSelf();
    }
    @Override
    public void onDestroy() {
        Log.e(TAG,"service destroyed"); 
        // Passing true also removes the progress notification.
        stopForeground(true);
        // Releases the partial wake lock acquired in executeFFmpeg.onPreExecute.
        wl.release();
    }
    
    private class executeFFmpeg extends AsyncTask<Integer, Integer, Object> {
        
        @Override
        protected void onPreExecute() {
            // A partial wake lock keeps the CPU running while the screen is off, so the conversion
            // continues.
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ffmpegExecute");
            wl.acquire();
        }
        
        /**
         * Writes the count as decimal text to total.txt in the log directory, replacing earlier
         * contents; an IOException is only logged.
         */
        private void writeTotalFrames(int pTotal) {
            FileWriter fw;
            String totalLog = FileUtilsStatic.DEFAULT_LOG_DEST_DIR
                    + "total.txt";
            try {
                fw = new FileWriter(totalLog);
                fw.write(String.valueOf(pTotal));
                fw.flush();
                fw.close();
            } catch (IOException e) {
                Log.v(TAG, "error creating log file");
            }
            
        }
        
        @Override
        protected Object doInBackground(Integer... params) {
            try {
                Log.i(TAG, "ffmpeg task running...");

                Log.e(TAG, "naFFmpeg start with port "+params[0]+"and path "+EnvUtils.getExternalStoragePath());
                // Blocks this worker thread until the native call returns, either on completion or
                // after naStop; its int result is not checked.
                naFFmpeg(params[0], EnvUtils.getExternalStoragePath());

                Log.e(TAG, "naFFmpeg done");
                // The flag only changes what is logged; both paths go on to onPostExecute.
                if (interruptFFmpeg) {
                    Log.i(TAG + "doInBackground", "ffmpeg interrupted");
                } else {
                    Log.e(TAG + "doInBackground",
                            mFilePath + " conversion done");
                } 
                
            } catch (Exception e) {
                // Any exception is logged and the task still returns null, so onPostExecute still
                // stops the service.
                Log.e(TAG + "doInBackground", e == null ? "NULL" : e.getMessage());
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(Object res) {
            Log.i(TAG, "ffmpeg task ended");
            // stopSelf triggers onDestroy, and System.exit then ends the whole process, which also
            // ends the updateProgress loop.
            stopService();
            System.exit(0);
        }
    }
    
    /*
     * polls the progress file once a second and shows the conversion
     * progress in the notification
     */
    private class updateProgress extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            ProgressPacket pp = new ProgressPacket();
            notificationManager = (NotificationManager) getApplicationContext().getSystemService(
                    getApplicationContext().NOTIFICATION_SERVICE);
            // The loop ends only when a stop intent clears mUpdateProgress or when the process
            // exits.
            while (mUpdateProgress) {
                // Sleeps before each read, so the first update arrives about one second after the
                // start.
                SystemClock.sleep(1000);
                
                File fPrgs = new File(FileUtilsStatic.DEFAULT_LOG_DEST_DIR
                        + "out");
                // A missing file is logged and checked again on the next pass.
                if (fPrgs.exists()) {
                    try (BufferedReader br = new BufferedReader(
                                new FileReader(
                                        new File(FileUtilsStatic.DEFAULT_LOG_DEST_DIR
                                                + "out")))) {
                        String sLine = null;
                        
                        /*
                         * the first character is the message type, followed by
                         * fixed-width fields: frames (12 chars), rate (12 chars)
                         * and, for type 2, time (7 chars)
                         */

                        sLine = br.readLine();
  
                        if (null != sLine && !sLine.equals("")) {
                            // The first character is the message type; a non-digit raises
                            // NumberFormatException, which the generic catch logs, and the next
                            // pass retries.
                            pp.msgType = Integer.valueOf(sLine.subSequence(0, 1).toString());

                            if (pp.msgType == 1 ) {
                                // The fixed widths give indexes 1 to 13 and 13 to 25; a line
                                // shorter than 25 chars throws StringIndexOutOfBoundsException,
                                // which is caught below.
                                pp.convertedFrame = Long.valueOf(sLine.substring(1, 13));
                                pp.convertRate = Long.valueOf(sLine.substring(13, 25));
                                Log.i(TAG, "converted frames: "+
                                        pp.convertedFrame  +
                                        "; convert rate: " + pp.convertRate);
                            } else if (pp.msgType == 2) {
                                pp.convertedFrame = Long.valueOf(sLine.substring(1, 13));
                                pp.convertRate = Long.valueOf(sLine.substring(13, 25));
                                // Characters 25 to 32 hold seven digits of elapsed seconds, so
                                // type 2 lines need at least 32 chars.
                                pp.numOfSecondsSoFar = Integer.valueOf(sLine.substring(25, 32));
                                Log.i(TAG, "time: "+pp.numOfSecondsSoFar+"; converted bytes: " + pp.convertedFrame + "; convert rate: " + pp.convertRate);
                            } else if (pp.msgType == 3) {
                                
                            } else {
                                Log.e(TAG, "unknown msg type received from ffmpeg: "+ pp.msgType);
                            }
                            // For type 3 or an unknown type, pp keeps the values from the previous
                            // pass, so the notification repeats the last progress.
                            StringBuffer strBuf = new StringBuffer();

                            if (mTotalNumOfFrames > 0) {
                                strBuf.append("Convert ")
                                      .append(mFileName)
                                      .append(String.format(": %.2f",
                                                (double)pp.convertedFrame/mTotalNumOfFrames *100))
                                      .append("%");
                            } else {
                                strBuf.append("Convert ")
                                      .append(mFileName)
                                      .append(": cannot estimate");
                            }
                            
                            // Integer arithmetic truncates: 450 of 1200 frames gives 45000 / 1200
                            // = 37 for the bar, while the text shows 37.50%.
                            int progress = mTotalNumOfFrames > 0
                                    ? (int) (pp.convertedFrame * 100 / mTotalNumOfFrames) : 0;
                            // The bar's maximum is 100, matching the percentage computed above.
                            notification.contentView.setProgressBar(
                                    R.id.status_progress, 100, progress, false);
                            notification.contentView.setTextViewText(R.id.status_text, strBuf.toString());
                            notificationManager.notify(UPDATE_CONVERSION_STATUS_IN_PROGRESS,
                                    notification);
    
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        Log.i(TAG, "FileNotFoundException");
                    } catch (IOException e) {
                        e.printStackTrace();
                        Log.i(TAG, "IOException");
                    }  catch (Exception e) {
                        e.printStackTrace();
                        Log.i(TAG, "Exception");
                    }
                } else {
                    Log.e(TAG, "no progress file found!!!");
                }               
            }
            return null;
        }
    }
    
    /**
     * Blocks until the native conversion ends; it is given the TCP port from the intent and the
     * external storage path as its log path.
     */
    private native int naFFmpeg(int tcp_port, String pLogPath);

    /**
     * Called from the main thread while naFFmpeg is still running on the executeFFmpeg worker
     * thread.
     */
    private native void naStop();
    
    private native int naGetVideoLength(String path);
    
}
