/*
 * Confirms with the user, then gathers a diagnostic report and hands it to a send intent. A
 * DiagnoseTask first counts rows of the converted table by status on the UI thread, keeping the
 * cursor of failed rows open. Its background step lists those rows and copies up to 1000 logcat
 * lines. Its final step adds device fields and /proc/cpuinfo, starts the send activity and
 * finishes this screen. mDiagTask stays non-null while a report is being built, so repeated Yes
 * presses are ignored.
 */
package roman10.media.converter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

import roman10.database.DataHelper;
import roman10.media.convertercn.R;

public class FailureDiagnoseDialog extends Activity {
  private static final String TAG = "FailureDiagnoseDialog";
  
  private TextView textInfo;
  private Button btnYes, btnNo;
  private Context mContext;
  
  private DiagnoseTask mDiagTask = null;

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    mContext = getApplicationContext();

    setContentView(R.layout.dialog_failurediagnose);
    textInfo = (TextView) findViewById(R.id.dialog_failure_diagnose_text);
    btnYes = (Button) findViewById(R.id.dialog_failure_diagnose_confirm);
    btnNo = (Button) findViewById(R.id.dialog_failure_diagnose_cancel);

    textInfo.setText(getString(R.string.video_browser_failure_diagnose_dialog_text));

    btnYes.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        handleDiagnose();
      }
    });
    btnNo.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
    // Keeps the soft keyboard hidden when this dialog-style activity appears.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
  }
  
  private void handleDiagnose() {
    // Ignores Yes while a report is already being built, so one press yields one task and one send
    // intent.
    if (mDiagTask == null) {
      mDiagTask = new DiagnoseTask();
      mDiagTask.execute();
    }
  }
  
  private class DiagnoseTask extends AsyncTask<Void, Integer, Void> {
    private ProgressDialog failureReportProgressDialog;
    /**
     * Reused for each status query; after onPreExecute it holds the failed rows (status 2) for
     * doInBackground, and onPostExecute closes it.
     */
    private Cursor mCursor;
    private DataHelper mDh;
    private StringBuffer strBuf;
    private int numOfFailure, numOfSuccess;
    
    @Override
    protected void onPreExecute() {
      failureReportProgressDialog = new ProgressDialog(FailureDiagnoseDialog.this);
      failureReportProgressDialog.setCancelable(false);
      
      strBuf = new StringBuffer();
      mDh = new DataHelper(mContext);
      try {
        // A failure to create the database is only logged; opening and querying still proceed.
        mDh.createDatabaseIfNotExist();
      } catch (IOException e) {
        Log.e(TAG, "create database error");        
        e.printStackTrace();
      }
      mDh.openDatabaseForRead();
      
      strBuf.append("*****Conversion reports*****\n");
      // Status values as labelled in the report: 3 cancelled, -1 reused ids, 1 successful, 2
      // failed.
      mCursor = mDh.db.query("converted", new String[]{"oriname"},
          "status=3",null,null,null,null);
      strBuf.append("No. of cancelled conversions: ").append(mCursor.getCount()).append("\n"); 
      mCursor.close();
      mCursor = mDh.db.query("converted", new String[]{"oriname"},
          "status=-1",null,null,null,null);
      strBuf.append("No. of reuse ids: ").append(mCursor.getCount()).append("\n");       
      mCursor.close();
      mCursor = mDh.db.query("converted", new String[]{"oriname"},
          "status=1",null,null,null,null);
      numOfSuccess = mCursor.getCount();
      mCursor.close();
      strBuf.append("No. of successful conversions: ").append(numOfSuccess).append("\n"); 
      // Unlike the earlier cursors this one stays open, since doInBackground walks its rows.
      mCursor = mDh.db.query("converted", new String[]{"oriname", "conname"},
          "status=2",null,null,null,null);
      numOfFailure = mCursor.getCount();
      strBuf.append("No. of failed conversions: ").append(numOfFailure).append("\n"); 
      
      
      
      //set up progress dialog
      failureReportProgressDialog.setMessage("Generating failure report...");
      // One step per failed row plus at most 100 for logcat (1000 lines at one step per 10); e.g.
      // 5 failures and 250 log lines end at 5 + 25 = 30 of 105.
      failureReportProgressDialog.setMax(numOfFailure+100);
      failureReportProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      failureReportProgressDialog.setProgress(0);
      failureReportProgressDialog.show();
    }
    
    @Override
    protected Void doInBackground(Void... params) {      
      int numOfFilesFailed;
      //for each failed conversion
      
      numOfFilesFailed = 0;
      // moveToFirst is false for an empty cursor, so no rows are listed and numOfFilesFailed stays
      // 0.
      if(mCursor.moveToFirst()) {
        do {
          // Each line pairs the original name with the converted name, as in a.avi=>a.mp4.
          strBuf.append(mCursor.getString(0)).append("=>").append(mCursor.getString(1)).append("\n");
          publishProgress(++numOfFilesFailed);
        } while(mCursor.moveToNext());
      }
      
      //get logcat logs
      strBuf.append("*****Logcat records*****\n");      
      try {
        // logcat -v time prefixes each entry with its timestamp; the entries are read from the
        // process's standard output.
        Process process = Runtime.getRuntime().exec("logcat -v time");
        BufferedReader bufferedReader = new BufferedReader(
              new InputStreamReader(process.getInputStream()));
        String line;
        int count = 0;
        while ((line = bufferedReader.readLine()) != null){  
          strBuf.append(line).append("\n");
          count++;
          // Progress advances once per 10 lines, offset by the failed rows already counted, so the
          // bar continues from where the row listing stopped.
          if (count % 10 == 0) {
            publishProgress(count/10+numOfFilesFailed);
          }
          // The cap bounds the report at 1000 log lines.
          if (count >= 1000) {         //keep at most 1000 lines
            break;
          }
        }  
        bufferedReader.close();
        process.destroy();
      } catch (IOException e) {
        Log.i(TAG, "get logcat logs error: IOException");
        e.printStackTrace();
      }
      
      strBuf.append("*****Device info*****");
      return null;
    }
    
    @Override
    protected void onProgressUpdate(Integer... progress) {
      failureReportProgressDialog.setProgress(progress[0]);
    }
    
    
    @Override
    protected void onPostExecute(Void params) {
      // Database and cursor are released here, after doInBackground is done with the cursor.
      if (mDh!=null) {
        mDh.close();
      }
      
      if (mCursor !=null) {
        mCursor.close();
      }
      
      Intent l_emailBugIntent = new Intent(Intent.ACTION_SEND); 
      l_emailBugIntent.setType("plain/text");

      //add device info
      strBuf.append("Device: ").append(Build.DEVICE+"\n");
      strBuf.append("abi: ").append(Build.CPU_ABI + "\n");
      strBuf.append("model: ").append(Build.MODEL + "\n");
      strBuf.append("product: ").append(Build.PRODUCT + "\n");
      strBuf.append("sdk: ").append(Build.VERSION.SDK_INT + "\n");

      // cpuinfo is appended only where that file exists, line by line.
      if(new File("/proc/cpuinfo").exists())
      {
        try
        {
          BufferedReader br = new BufferedReader(
              new FileReader(new File("/proc/cpuinfo")));
          String aLine;
          while((aLine = br.readLine()) != null)
          {
            strBuf.append(aLine + "\n");
          }
          if(br != null)
          {
            br.close();
          }
        }
        catch(IOException e)
        {
          e.printStackTrace();
        }
      }

      String l_bugContent= strBuf.toString();

      l_emailBugIntent.putExtra(Intent.EXTRA_EMAIL, 
          new String[]{"feedback@mail.example"});
      l_emailBugIntent.putExtra(Intent.EXTRA_SUBJECT,
          "VidCon 1.1.0: cannot convert video");
      l_emailBugIntent.putExtra(Intent.EXTRA_TEXT,
          l_bugContent);
      FailureDiagnoseDialog.this.startActivity(l_emailBugIntent);
      // Dismiss is wrapped so any exception from it is only logged and the task still resets and
      // finishes the activity.
      try {
        if (failureReportProgressDialog != null 
            && failureReportProgressDialog.isShowing()) {
          failureReportProgressDialog.dismiss();
        }
      } catch (Exception e) {
        Log.e(TAG, "dismiss dialog exception");
      }
      // Clearing the task lets a new report start, though finish follows at once.
      mDiagTask = null;
      FailureDiagnoseDialog.this.finish();
    }
  }
}
