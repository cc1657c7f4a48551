/*
 * Lets the user type raw ffmpeg arguments and asks a background service to run or stop the job.
 * The button toggles on the service's mRunFFmpeg flag. When idle, it builds the command and treats
 * the last token as the output path, asking before overwriting it. When running, it sends a stop
 * action. Views are held in public static fields, reassigned on each onCreate with self pointing
 * at the latest instance. ifSeen records whether the screen is in the foreground.
 */
package roman10.media.converter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import roman10.media.convertercn.R;
import roman10.utils.EnvUtils;
import roman10.utils.FileUtilsStatic;

public class FFmpegInterface extends Activity {
  private static final String TAG = "FFmpegInterface";
  /**
   * Full command line sent to the service; set on each OK press and read later by startConversion,
   * including when the overwrite dialog's Yes button triggers it.
   */
  private String mCmd;

  private Context mContext;

  public static EditText editCmd;
  public static TextView textIntro, textOutput;
  public static FFmpegInterface self;
  public static ProgressBar progressBar;
  public static Button btnOk;
  public static TextView progressText1, progressText2, progressText3, progressText4;

  /**
   * True only between onResume and onPause, so outside code can tell whether this screen is
   * visible.
   */
  public static boolean ifSeen = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mContext = getApplicationContext();

    self = this;

    setContentView(R.layout.ffmpeg_interface);
    editCmd = (EditText) findViewById(R.id.ffmpeg_cmd_edit);
    // Prefilled sample: input, mpeg4 at 30 fps, 320x180 frames, 60:45 aspect, 500k bitrate, then
    // the output path as the last token.
    editCmd.setText(
        "-i " + EnvUtils.getExternalStoragePath() + "/amctest/Cooke.mpg " 
        + "-vcodec mpeg4 -r " + 30 
        + " -s " + 320 + "x" + 180
        + " -aspect " + 60 + ":" + 45
        + " -b " + "500k"
        + " -strict experimental "
        + EnvUtils.getExternalStoragePath() + "/amc/h1.mp4"
        );
    editCmd.setSingleLine(false);

    textIntro = (TextView) findViewById(R.id.ffmpeg_intro_text);
    textIntro.setText("Enter the ffmpeg command below, and click OK to execute it."
        + "\ne.g.: -i " + EnvUtils.getExternalStoragePath() + "/test/h1.avi " + EnvUtils.getExternalStoragePath() + "/test/h1.mp4");
    textOutput = (TextView) findViewById(R.id.ffmpeg_output_text);
    progressBar = (ProgressBar) findViewById(R.id.ffmpeg_progress_bar);
    progressText1 = (TextView) findViewById(R.id.ffmpeg_progress_text1);
    progressText2 = (TextView) findViewById(R.id.ffmpeg_progress_text2);
    progressText3 = (TextView) findViewById(R.id.ffmpeg_progress_text3);
    progressText4 = (TextView) findViewById(R.id.ffmpeg_progress_text4);
    // Restores the progress widgets when the activity is recreated while a job is still running,
    // so the screen matches the service state.
    if (VideoBrowserBgService.mRunFFmpeg) {
      progressBar.setVisibility(View.VISIBLE);
      progressText1.setVisibility(View.VISIBLE);
      progressText2.setVisibility(View.VISIBLE);
      progressText3.setVisibility(View.VISIBLE);
      progressText4.setVisibility(View.VISIBLE);
    } else {
      progressBar.setVisibility(View.GONE);
      progressText1.setVisibility(View.GONE);
      progressText2.setVisibility(View.GONE);
      progressText3.setVisibility(View.GONE);
      progressText4.setVisibility(View.GONE);
    }
    btnOk = (Button) findViewById(R.id.ffmpeg_cmd_btn);
    btnOk.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!VideoBrowserBgService.mRunFFmpeg) {
          // The ffmpeg prefix is added here; the user types only the arguments.
          mCmd = "ffmpeg  " + editCmd.getText().toString();

          // check if destination file already exists or not
          String delims = "[ ]+";
          // Splitting on runs of spaces absorbs the double space after the prefix: 'ffmpeg  -i
          // a.avi b.mp4' gives [ffmpeg, -i, a.avi, b.mp4], so b.mp4 is taken as the destination;
          // split drops trailing empty strings, so trailing spaces do not empty the last element.
          String[] cmdStr = mCmd.split(delims);
          Log.i(TAG, "dest path: " + cmdStr[cmdStr.length-1]);
          String mDestFilePath = "";
          if (cmdStr.length>0) {
            mDestFilePath = cmdStr[cmdStr.length-1];
          }
          
          File destFile = new File(mDestFilePath);

          // An existing destination defers the start until the user answers the dialog; otherwise
          // the job starts at once.
          if (destFile.exists()) {
            askIfOverwrite("File Already Exists",
                "Destination file already exists, do you want to overwrite it?", destFile);
          } else {
            startConversion();
          }
        } else {
          // ffmpeg is already running: ask the service to stop it
          Intent lIntent = new Intent();
          lIntent.setClass(mContext, VideoBrowserBgService.class);
          lIntent.putExtra(VideoBrowserBgService.ACTION, VideoBrowserBgService.ACTION_STOP);
          startService(lIntent);
        }
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    ifSeen = true;
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    ifSeen = false;
  }

  private void startConversion() {
    // Removes the out1 file in the log directory left from an earlier run, so this run begins
    // without it.
    File outFile = new File(FileUtilsStatic.DEFAULT_LOG_DEST_DIR+"out1");
    if (outFile.exists()) {
      outFile.delete();
    }
    FFmpegInterface.textOutput.setText("");
    // The Stop label matches the stop branch of the click handler that the next press takes while
    // the job runs.
    FFmpegInterface.btnOk.setText(FFmpegInterface.this.getString(R.string.button_stop));
    //close soft input method
    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(FFmpegInterface.editCmd.getWindowToken(),0);
    FFmpegInterface.editCmd.setEnabled(false);
    FFmpegInterface.progressBar.setVisibility(View.VISIBLE);
    FFmpegInterface.progressText1.setVisibility(View.VISIBLE);
    FFmpegInterface.progressText2.setVisibility(View.VISIBLE);
    FFmpegInterface.progressText3.setVisibility(View.VISIBLE);
    FFmpegInterface.progressText4.setVisibility(View.VISIBLE);
    
    Intent lIntent = new Intent();
    lIntent.setClass(mContext, VideoBrowserBgService.class);
    // The command carries the full line including the prefix.
    lIntent.putExtra(VideoBrowserBgService.ACTION, VideoBrowserBgService.ACTION_FFMPEG_START);
    // Marks the request as coming from this screen, distinct from the profile modes 0 to 3 in
    // Constants.
    lIntent.putExtra(VideoBrowserBgService.CONVERSION_MODE, Constants.CONVERT_OPTIONS_FFMPEG_INTERFACE);
    lIntent.putExtra(VideoBrowserBgService.FFMPEG_CONVERSION_COMMAND, mCmd);
    startService(lIntent);
  }

  // if destination file already exists, ask if should overwrite it
  private void askIfOverwrite(String title, String msg, final File pDestFile) {
    DialogInterface.OnClickListener yesButtonListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface arg0, int arg1) {
        // Yes deletes the existing file before starting, so ffmpeg writes to a path that no longer
        // exists.
        pDestFile.delete();

        startConversion();
      }
    };

    // No does nothing, leaving the file and the idle screen unchanged.
    DialogInterface.OnClickListener noButtonListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface arg0, int arg1) {
      }
    };

    AlertDialog.Builder builder = new AlertDialog.Builder(FFmpegInterface.this);

    // Not cancelable, so the dialog closes only through Yes or No.
    builder.setMessage(msg).setIcon(android.R.drawable.ic_dialog_info)
    .setTitle(title).setCancelable(false)
    .setPositiveButton(FFmpegInterface.this.getString(
        R.string.button_yes), yesButtonListener)
        .setNegativeButton(FFmpegInterface.this.getString(
            R.string.button_no), noButtonListener);

    AlertDialog alert = builder.create();
    alert.show();
  }

}
