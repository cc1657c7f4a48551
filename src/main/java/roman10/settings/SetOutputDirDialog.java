/*
 * Activity shown as a dialog that lets the user edit the default output directory. onCreate fills
 * the text field from SettingsStatic. The confirm button accepts an existing directory or creates
 * a missing one with mkdirs. On success it saves the absolute path with a trailing slash and fires
 * a SettingsRefreshEvent, so screens listening through SettingsRefreshListener can rebuild. Cancel
 * sets RESULT_CANCELED, while confirm closes the activity without setting a result.
 */
package roman10.settings;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import roman10.media.convertercn.R;
import roman10.refreshsettings.SettingsRefreshEvent;

public class SetOutputDirDialog extends Activity{
	private Button confirm_btn, cancel_btn;
	private TextView textDes;
	private Context mContext;
	private EditText editOutputDir;
	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.change_output_dir_dialog);
		
		mContext = getApplicationContext();
		
		String display_text = this.getString(R.string.set_output_dir_dialog_display);
		confirm_btn = (Button) this
				.findViewById(R.id.change_output_dir_dialog_ok_button);
		confirm_btn.setText(this.getString(R.string.button_confirm));

		cancel_btn = (Button) this
				.findViewById(R.id.change_output_dir_dialog_cancel_button);
		cancel_btn.setText(this.getString(R.string.button_cancel));

		textDes = (TextView) this.findViewById(R.id.change_output_dir_dialog_text);
		// When the string resource is null or empty, the label keeps the text from the layout.
		if (display_text == null || display_text.compareTo("") == 0)
			;
		else
			textDes.setText(display_text);
		
		editOutputDir = (EditText) findViewById(R.id.change_output_dir_dialog_edit);
		// Starts from the stored default. If none is saved, that is the external storage path plus
		// "/amc/".
		editOutputDir.setText(SettingsStatic.getDefaultOutputDir(mContext));
		editOutputDir.requestFocus();
		
		cancel_btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		confirm_btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				String outputDir = editOutputDir.getText().toString();
				File dirFile = new File(outputDir);
				
				if (dirFile.exists() && dirFile.isDirectory()) {
					// File drops a trailing separator, so appending "/" gives one slash. For
					// example, typed "/sdcard/out" and "/sdcard/out/" both save as "/sdcard/out/".
					SettingsStatic.setDefaultOutputDir(mContext, dirFile.getAbsolutePath() + "/");
					Toast toast = Toast.makeText(mContext,
							getString(R.string.set_output_dir_dialog_toast_confirm_part1) + outputDir + getString(R.string.set_output_dir_dialog_toast_confirm_part2),
							Toast.LENGTH_SHORT);
					toast.show();
					
					//fire the settings refresh event
					SettingsRefreshEvent refreshEvent = new SettingsRefreshEvent(SetOutputDirDialog.this, SetOutputDirDialog.this);
					refreshEvent.fire();
				} else {//new directory
					// Reached when the path does not exist or names a plain file. mkdirs fails on
					// an existing file, so that case shows the failure toast and saves nothing.
					if (dirFile.mkdirs()) {
						SettingsStatic.setDefaultOutputDir(mContext, dirFile.getAbsolutePath() + "/");
						Toast toast = Toast.makeText(mContext,
								getString(R.string.set_output_dir_dialog_toast_confirm_part1) + outputDir + getString(R.string.set_output_dir_dialog_toast_create_part2),
								Toast.LENGTH_SHORT);
						toast.show();
						//fire the settings refresh event
						SettingsRefreshEvent refreshEvent = new SettingsRefreshEvent(SetOutputDirDialog.this, SetOutputDirDialog.this);
						refreshEvent.fire();
					} else {
						Toast toast = Toast.makeText(mContext,
								getString(R.string.set_output_dir_dialog_toast_fail),
								Toast.LENGTH_LONG);
						toast.show();
					}
				}
				// Runs after success and failure alike. A failed attempt closes the dialog instead
				// of leaving it open for another try.
				finish();
			}
		});
	}
}
