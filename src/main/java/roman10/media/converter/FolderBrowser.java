/*
 * Lets the user pick a writable folder, starting from the external storage path. browseTo checks
 * that a folder is writable, makes it the current directory, shows its path and starts a
 * LoadFoldersTask. The task lists subfolders in the background behind a progress dialog, then
 * copies them into directoryEntries on the UI thread and rebuilds the adapter. Tapping a row
 * enters that folder, and the context menu can also select it. Selecting returns the path in a
 * "selectedfolder" extra and finishes, and the default button also saves the folder as the default
 * output directory.
 */
package roman10.media.converter;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import roman10.iconifiedtextselectedlist.IconifiedTextSelected;
import roman10.iconifiedtextselectedlist.IconifiedTextSelectedView;
import roman10.media.convertercn.R;
import roman10.settings.SettingsStatic;
import roman10.utils.EnvUtils;

public class FolderBrowser extends ListActivity {
	/**
	 * Menu item ids, used in onCreateContextMenu and switched on in onContextItemSelected.
	 */
	private static final int FOLDER_SELECT = 0;
	private static final int FOLDER_ENTER = 1;
	private static final int FOLDER_BACK = 2;
	private enum DISPLAYMODE{ ABSOLUTE, RELATIVE, };

	/**
	 * Fixed at ABSOLUTE, so each entry's text is a full path that can be passed straight to new
	 * File.
	 */
	private final DISPLAYMODE displayMode = DISPLAYMODE.ABSOLUTE;
	/**
	 * The adapter holds this same list instance, and the load task refills it in place. onDestroy
	 * sets it to null, which tells a late task result to do nothing.
	 */
	private List<IconifiedTextSelected> directoryEntries = new ArrayList<IconifiedTextSelected>();
	/**
	 * Replaced through browseTo in onCreate; LoadFoldersTask reads this field rather than its own
	 * argument.
	 */
	private File currentDirectory = new File("/");

	private TextView currentFolderText;
	private Button btn_cancel,btnSetDef, addBtn;
	/**
	 * Absolute path of the folder on screen, set by setSelectedFolderText; both buttons refuse it
	 * while it is null or empty.
	 */
	private String current_folder_str;
	private Context mContext;

	/**
	 * Read only by SlowAdapter.getView to choose between its two icon branches for rows after the
	 * first.
	 */
	private boolean mBusy = false;
	SlowAdapter itla;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		mContext = getApplicationContext();

		// Must run before browseTo, which writes to currentFolderText and starts a task that ends
		// in refreshUI.
		initUI();

		// If this path is not writable, browseTo only shows a toast, so the list stays empty and
		// current_folder_str stays null.
		browseTo(new File(EnvUtils.getExternalStoragePath()));
	}


	@Override
	protected void onRestart() {
		super.onRestart();
		// Shows the list again after onStop hid it.
		getListView().setVisibility(View.VISIBLE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		getListView().setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();

		// Clearing the list reference is what makes a still-running LoadFoldersTask skip its
		// update.
		if(addBtn!=null)
			addBtn.setOnClickListener(null);
		if(directoryEntries!=null)
			directoryEntries = null;
	}

	private void initUI(){
		setContentView(R.layout.dialog_folderbrowser);
		// Makes the window as wide as the display and fills its parent in height.
		int l_dialogWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
		getWindow().setLayout(l_dialogWidth,ViewGroup.LayoutParams.FILL_PARENT);

		currentFolderText = (TextView)findViewById(R.id.dialog_folderbrowser_text);

		addBtn = (Button)findViewById(R.id.dialog_folderbrowser_confirm);
		addBtn.setText(getString(R.string.button_select));
		addBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Nothing has been browsed into yet, so there is no folder to return.
				if(FolderBrowser.this.current_folder_str == null || FolderBrowser.this.current_folder_str.compareTo("")==0){
					Toast.makeText(FolderBrowser.this, FolderBrowser.this.getString(R.string.video_browser_toast_ask_select), Toast.LENGTH_SHORT).show();
					return;
				}
				// false returns the folder without saving it as the default.
				select_folder(FolderBrowser.this.current_folder_str,false);
			}
		});


		btn_cancel = (Button)findViewById(R.id.dialog_folderbrowser_cancel);
		btn_cancel.setText(getString(R.string.button_cancel));
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Ends with RESULT_CANCELED and no data.
				FolderBrowser.this.setResult(RESULT_CANCELED);
				finish();
			}
		});

		btnSetDef = (Button)findViewById(R.id.dialog_folderbrowser_default);
		btnSetDef.setText(getString(R.string.button_setdef));
		btnSetDef.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(FolderBrowser.this.current_folder_str == null || FolderBrowser.this.current_folder_str.compareTo("")==0){
					Toast.makeText(FolderBrowser.this, FolderBrowser.this.getString(R.string.video_browser_toast_ask_select), Toast.LENGTH_SHORT).show();
					return;
				}
				// true also stores the folder as the default output directory before returning it.
				select_folder(FolderBrowser.this.current_folder_str,true);
			}
		});

		Toast.makeText(this, getString(R.string.video_browser_toast_click_ok), Toast.LENGTH_LONG).show();

		// The adapter wraps the still-empty shared list; rows appear once the first load finishes
		// and refreshUI runs.
		itla = new SlowAdapter(this);
		itla.setListItems(directoryEntries);
		this.setListAdapter(itla);
		registerForContextMenu(getListView());
	}

	/**
	 * Builds a fresh adapter over the same list instead of notifying the old one, then scrolls to
	 * the top. Fast scroll is enabled only above 50 rows: 51 folders turn it on, 50 leave it off.
	 */
	private void refreshUI(){
		itla  = new SlowAdapter(this);
		itla.setListItems(directoryEntries);
		this.setListAdapter(itla);
		registerForContextMenu(getListView());
		if(directoryEntries.size() > 50){
			getListView().setFastScrollEnabled(true);
		}else{
			getListView().setFastScrollEnabled(false);
		}
		setSelection(0);
	}

	/**
	 * Sets currentDirectory before starting the task because onPreExecute and doInBackground read
	 * that field and ignore the passed string.
	 */
	private void requestLoadFolders(String dir) {

		File aDirectory = new File(dir);

		this.currentDirectory = aDirectory;
		// A new task for each load, since an AsyncTask instance can be executed only once.
		new LoadFoldersTask().execute(dir);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.add(0, FOLDER_SELECT, 0, getString(R.string.video_browser_context_menu_1));
		menu.add(0, FOLDER_ENTER, 0, getString(R.string.video_browser_context_menu_2));
		menu.add(0, FOLDER_BACK, 0, getString(R.string.video_browser_context_menu_3));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// The adapter maps rows to list entries one to one, so the position indexes
		// directoryEntries.
		int selectionRowID = info.position;

		switch (item.getItemId()) {
		case FOLDER_SELECT:
			String clickedFileFullName = "";
			String clickedFileName = this.directoryEntries.get(selectionRowID).getText();
			switch (displayMode) {
			case ABSOLUTE:
				clickedFileFullName = clickedFileName;
				break;
			case RELATIVE: // On relative we have to add the current path
				clickedFileFullName = currentDirectory.getAbsolutePath() + clickedFileName;
				break;
			}

			// Going up is taken only when a ".." entry sits at row 0; a toast then asks the user
			// to pick a folder.
			if((selectionRowID == 0) && (clickedFileName.compareTo("..")==0)){
				upOneLevel();
				Toast.makeText(mContext, getString(R.string.video_browser_toast_click_select), Toast.LENGTH_SHORT).show();
			}else if(clickedFileFullName != ""){
				// The folder is returned without browsing into it; select_folder still checks that
				// it is writable.
				select_folder(clickedFileFullName,false);
			}

			return true;



		case FOLDER_ENTER:
			File clickedFile = null;
			clickedFileName = this.directoryEntries.get(selectionRowID).getText();
			switch (displayMode) {
			case ABSOLUTE:
				clickedFile = new File(clickedFileName);
				break;
			case RELATIVE: // On relative we have to add the current path
				clickedFile = new File(currentDirectory.getAbsolutePath() +
						clickedFileName);
				break;
			}

			if((selectionRowID == 0) && (clickedFileName.compareTo("..")==0)){
				// Same rule as above: ".." counts only at row 0.
				upOneLevel();
			}else if(clickedFile != null){
				browseTo(clickedFile);
			}

			return true;

		case FOLDER_BACK:
			// Returns true to consume the selection, with no other action.
			return true;

		default:
			// Unknown ids return false so that other handlers may process them.
			return false;
		}
	}

	/**
	 * Writability is checked on filename, and on success the result intent carries filename. With
	 * setDefault the saved path is current_folder_str plus a slash, so "/mnt/sdcard/out" is stored
	 * as "/mnt/sdcard/out/". Both buttons pass current_folder_str, so the two paths agree there.
	 */
	private void select_folder(String filename, boolean setDefault){

		File f = new File(filename);

		if(!f.canWrite()){
			Toast.makeText(mContext, getString(R.string.video_browser_toast_cannot_write), Toast.LENGTH_LONG).show();
		}else{
			if(setDefault)
				SettingsStatic.setDefaultOutputDir(mContext,this.current_folder_str+"/");
			Intent i = new Intent();
			i.putExtra("selectedfolder", filename);

	    	setResult(RESULT_OK,i);
	    	finish();
		}
	}

	private void setSelectedFolderText(String fullname){
		// Converts the path to absolute form, keeps it as the selectable folder, and shows it
		// after a label.
		File f = new File(fullname);
		this.current_folder_str = f.getAbsolutePath();
		currentFolderText.setText(getString(R.string.video_browser_msg)+f.getAbsolutePath());
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// getItemId returns the position, so the id indexes directoryEntries.
		int selectionRowID = (int)id;
		// Unlike the context menu, ".." is recognised here at any row.
		if(this.directoryEntries.get(selectionRowID).getText().equals("..")){
			upOneLevel();
		} else {
			File clickedFile = null;
			switch (displayMode) {
			case ABSOLUTE:
				clickedFile = new File(this.directoryEntries.get(selectionRowID).getText());
				break;
			case RELATIVE: // On relative we have to add the current path
				clickedFile = new File(this.currentDirectory.getAbsolutePath() +
						this.directoryEntries.get(selectionRowID).getText());
				break;
			}
			if(clickedFile != null) browseTo(clickedFile);
		}
	}
	private void upOneLevel(){
		// At the root getParent is null, so nothing happens.
		if(this.currentDirectory.getParent() != null)
			this.browseTo(this.currentDirectory.getParentFile());
	}

	private void browseTo(final File aDirectory) {
		// An unwritable target changes nothing: the current folder and list stay as they were.
		if(!aDirectory.canWrite()){
			Toast.makeText(mContext, getString(R.string.video_browser_toast_cannot_write), Toast.LENGTH_LONG).show();
			return;
		}

		if (this.displayMode == DISPLAYMODE.RELATIVE)
			this.setTitle(aDirectory.getAbsolutePath() + " :: " + getString(R.string.app_name));
		// A writable target that is not a directory is ignored without a message. The label is
		// updated right away, while the list changes only when the task completes.
		if (aDirectory.isDirectory()){
            this.currentDirectory = aDirectory;
			String fullname = aDirectory.getAbsolutePath();
			requestLoadFolders(fullname);

           setSelectedFolderText(fullname);
		}
	}


	/**
	 * Collects rows in its own tmpDirectoryEntries so the background thread never touches the
	 * shared list; the swap happens in onPostExecute on the UI thread.
	 */
	private class LoadFoldersTask extends AsyncTask<String, Integer, Void> {
	       Drawable folderIcon;
	       ProgressDialog loadProgressDialog;
	       List<IconifiedTextSelected> tmpDirectoryEntries = new ArrayList<IconifiedTextSelected>();

	       @Override
	       protected void onPreExecute() {
	    	   tmpDirectoryEntries.clear();

	            // Loaded once on the UI thread and reused for every folder row.
	            folderIcon =
	            	FolderBrowser.this.getResources().getDrawable(R.drawable.secretfolderv33);

	            loadProgressDialog = new ProgressDialog(FolderBrowser.this);
	            // A dialog that cannot be cancelled blocks the screen until loading ends.
	            loadProgressDialog.setCancelable(false);
	            loadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	            loadProgressDialog.setProgress(0);
	            loadProgressDialog.setMessage(FolderBrowser.this.getString(R.string.video_browser_load_folder));
	            if(currentDirectory==null){
	            	currentDirectory = new File(EnvUtils.getExternalStoragePath());
	            }
	            // The maximum counts every entry, files included, to match lCnt, which advances
	            // once per entry. An unreadable folder lists as null and counts as empty.
	            File[] l_files = currentDirectory.listFiles();
	            loadProgressDialog.setMax(l_files == null ? 0 : l_files.length);
	            loadProgressDialog.show();
	       }

	       @Override
	       protected Void doInBackground(String... params) {

	            // A ".." row is added only when a parent exists, so the root has no up row.
	            if(currentDirectory.getParent() != null)
				    tmpDirectoryEntries.add(new IconifiedTextSelected("..",getResources()
		                    .getDrawable(R.drawable.folderback),false,false,0,-1,-1,-1));



	            File[] files = currentDirectory.listFiles();

	            // For an unreadable folder the list keeps at most the ".." row; onPostExecute
	            // still runs and dismisses the dialog.
	            if(files == null) return null;


	            int lCnt=0;
	            for(File currentFile : files){
	            	// A null element stops the scan.
	            	if(currentFile==null)
	            		break;

	            	// Entries named ".ts2" are skipped before lCnt advances. With 10 entries, one
	            	// of them ".ts2", the bar ends at 9 of 10.
	            	if(currentFile.getName().compareTo(".ts2")==0)
	            		continue;

	            	// Only directories become rows; files are counted for progress but not listed.
	            	if(currentFile.isDirectory()){
	            		switch (displayMode) {
	            		case ABSOLUTE:

	           				   tmpDirectoryEntries.add(new IconifiedTextSelected(currentFile.getPath(),
           							   folderIcon,false,false,0,-1,-1,-1));

	            			break;

	            		case RELATIVE: // On relative mode, we strip the current path from the beginning
	            			// Strips the current path's length from the front of each absolute
	            			// path.
	            			int currentPathStringLenght = currentDirectory.getAbsolutePath().length();
	            			tmpDirectoryEntries.add(new IconifiedTextSelected(currentFile.getAbsolutePath()
	            					.substring(currentPathStringLenght),folderIcon,false,false,0,-1,-1,-1));
	            			break;
	            		}
	            	}

	            	 lCnt++;
	            	 publishProgress(lCnt);

	            }

	            // Uses the entries' natural ordering, with the ".." row included in the sort.
	            Collections.sort(tmpDirectoryEntries);
			return null;
	        }

	       protected void onProgressUpdate(Integer... progress) {
	            loadProgressDialog.setProgress(progress[0]);
	        }

	        protected void onPostExecute(Void v) {
	        	// A screen destroyed while loading has dropped its list.
	        	if (FolderBrowser.this.directoryEntries == null)
	        		return;
	        	// Refills the existing list instance, which the adapter and the click handlers
	        	// index into.
	        	FolderBrowser.this.directoryEntries.clear();
	            int size = tmpDirectoryEntries.size();
	        	for(int i=0; i<size; i++)
	        		FolderBrowser.this.directoryEntries.add(tmpDirectoryEntries.get(i));

	        	// A failure to dismiss is logged and ignored so the list still refreshes.
	        	try{
	        		loadProgressDialog.dismiss();
	        	}catch(Exception e){
	        		Log.v("FolderBrowser","dismiss loadprogressDialog error");
	        	}
	        	FolderBrowser.this.refreshUI();
	        }
	   }

	/**
	 * Adapter over a list reference passed in from outside; item ids equal positions.
	 */
	private class SlowAdapter extends BaseAdapter{
		private List<IconifiedTextSelected> mItems = new ArrayList<IconifiedTextSelected>();
		private Context mContext;
		public SlowAdapter(Context context) {
			this.mContext = context;
		}
		public void setListItems(List<IconifiedTextSelected> lit) {
			// Keeps the caller's list itself, so later changes to it show up after the next
			// refresh.
			mItems = lit;
		}
		public int getCount() {
			return mItems.size();
		}
		public Object getItem(int position) {
 			return mItems.get(position);
		}
		public long getItemId(int position) {
			return position;
		}
		public View getView(int position, View convertView, ViewGroup parent) {


			IconifiedTextSelectedView btv = null;
			try{
				// A recycled row only gets its text replaced; the icon, player icon, background
				// and visibility are set again below.
				if (convertView == null) {
					btv = new IconifiedTextSelectedView(mContext, mItems.get(position));
		        } else {
		        	btv = (IconifiedTextSelectedView) convertView;
		        	btv.setText(mItems.get(position).getText());
		        }

				// Row 0 uses its own icon if it has one. Otherwise media_browser_load_option of
				// VideoBrowser.self picks the icon: 0 gives folderback, any other value gives
				// selectall.
				if (position == 0){
	    			if (mItems.get(0).getIcon()!= null){
	    				btv.setIcon(mItems.get(position).getIcon());
	    			}else if(VideoBrowser.self.media_browser_load_option==0){
	    				btv.setIcon(R.drawable.folderback);
	    			}else
	    				btv.setIcon(R.drawable.selectall);
	    			btv.setTag(this);
				}else if (mBusy) {
					// Without an icon, type 1 gets the image drawable and type 2 the video
					// drawable.
					if (mItems.get(position).getIcon()==null){
			        	int l_type = mItems.get(position).getType();
		        		if(l_type == 1){
		        			btv.setIcon(R.drawable.image);
		        		}else if(l_type == 2){
		        			btv.setIcon(R.drawable.video);
		        		}
					}else{
						btv.setIcon(mItems.get(position).getIcon());
					}

	    			btv.setTag(null);
				}else{

			        Drawable d = mItems.get(position).getIcon();

			        if (d == null) {
			        	int l_type = mItems.get(position).getType();
		        		if(l_type == 1){
		        			btv.setIcon(R.drawable.image);
		        		}else if(l_type == 2){
		        			btv.setIcon(R.drawable.video);
		        		}

			        }else{
			        	btv.setIcon(mItems.get(position).getIcon());
			        }

	        		btv.setTag(null);
				}

				/*
				 * set and show the player icon
				 */
				if(mItems.get(position).getMediaType() ==0){
					btv.setPlayerIcon(View.INVISIBLE);
					btv.setBg(View.INVISIBLE);
				}else if(mItems.get(position).getMediaType() ==1){
					btv.setPlayerIcon(View.VISIBLE);
					btv.setBg(View.VISIBLE);
				}else{
					btv.setPlayerIcon(View.INVISIBLE);
					btv.setBg(View.INVISIBLE);

				}

				// The row's visibility mirrors the item's flag.
				if(mItems.get(position).getVisibility()==true)
					btv.setVisibility(true);
				else
					btv.setVisibility(false);

			}catch(Exception e){
				// Any exception is logged, and the view built so far is returned.
				Log.e("FolderBrowser-SlowAdapter",e.getMessage());
			}

			return btv;

		}

	}


}
