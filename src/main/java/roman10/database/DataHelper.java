/*
 * Manages a prebuilt SQLite database shipped as an app asset; files are named "andcon" plus a
 * version number, e.g. "andcon1", and are copied into URLs.DATABASE_PATH when a read-only open
 * fails. Callers first run createDatabaseIfNotExist or createDatabaseByVersion, then one of the
 * open methods, which stores the handle in the public db field; the query helpers and close work
 * on that field. Table creation and upgrades are left empty because the schema comes from the
 * copied file. Column names, column indexes and status codes for the converted and ffmpeghistory
 * tables are kept as constants at the end.
 */
package roman10.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import roman10.amc.marketdependent.URLs;

public class DataHelper extends SQLiteOpenHelper {
	private static final String TAG = "SQLiteOpenHelper";
     
    public static final String DATABASE_NAME = "andcon";
    public static final int DATABASE_VERSION = 1;
     
    private Context context;
     
    public DataHelper(Context context) {
    	// The helper's own file is always "andcon1", whatever version the other methods handle;
    	// the null factory selects the default cursor factory.
    	super(context, DATABASE_NAME+DATABASE_VERSION, null, DATABASE_VERSION);
    	this.context = context;     
    }	

	/**
	 * Copies asset "andcon"+version only when that file cannot be opened read-only; a failed copy
	 * is rethrown as an Error, which a caller catching IOException will not catch.
	 */
	public void createDatabaseByVersion(int version) throws IOException{
    	boolean dbExist = check_database_exist_by_version(version);  
    	if(!dbExist){
    		// Opening the helper's database first ensures the databases directory exists before
    		// the copy writes into it; it is closed again so no handle is left on a copied file.
    		this.getReadableDatabase().close();
    		try {
    			copyDatabaseByVersion(version);
    		} catch (IOException e) {
        		throw new Error("Error copying database");
        	}
    	}
    }
	
    public void createDatabaseIfNotExist() throws IOException{
    	boolean dbExist = checkDatabase();
    	if(!dbExist){
    		// This creates an empty "andcon1" and closes it, and copyDatabase then overwrites it
    		// with the asset.
    		this.getReadableDatabase().close();
    		try {
    			copyDatabase();
    		} catch (IOException e) {
        		throw new Error("Error copying database");
        	}
    	}
    }
    
    public void delete_database() throws IOException{
        // Removes only the version-1 file; the result of File.delete is ignored, so a missing file
        // raises no error.
        String l_path = URLs.DATABASE_PATH + DATABASE_NAME+DATABASE_VERSION;
        File file = new File (l_path);
        file.delete();
    }
     
    /**
     * Check if the database exist and can be read.
     * @return true if it exists and can be read, false if it doesn't
     */
    private boolean checkDatabase(){
    	SQLiteDatabase checkDB = null;
 
    	try{
        	String myPath = URLs.DATABASE_PATH + DATABASE_NAME+DATABASE_VERSION;
        	checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
    	}catch(SQLiteException e){
    		//database does't exist yet.
    	}
 
    	// Any SQLiteException, such as a missing or unreadable file, leaves checkDB null and so
    	// yields false.
    	if(checkDB != null){
    		checkDB.close();
    	}
 
    	return checkDB != null ? true : false;
    }
    
    /**
     * Same check for the file of a given version, e.g. version 2 opens "andcon2"; the handle is
     * closed at once so only existence is learned.
     */
    public boolean check_database_exist_by_version(int version){
    	SQLiteDatabase checkDB = null;
 
    	try{
    		String myPath = URLs.DATABASE_PATH + DATABASE_NAME+String.valueOf(version);
    		checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
    	}catch(SQLiteException e){
    		//database does't exist yet.
    		return false;
    	}
 
    	if(checkDB != null){
    		checkDB.close();
    	}
 
    	return checkDB != null ? true : false;
    }
    
    public void delete_database_by_version(int version){
    	// Closes whatever file db holds, not only this version's, before removing the file.
    	if (db!=null) {
    		db.close();
    	}
        File file = new File (URLs.DATABASE_PATH + DATABASE_NAME+String.valueOf(version));
        file.delete();
    }
    
    private void copyDatabase() throws IOException{
    	// The asset name equals the target file name, so asset "andcon1" becomes DATABASE_PATH +
    	// "andcon1".
    	InputStream myInput = context.getAssets().open(DATABASE_NAME+DATABASE_VERSION);
         
        // Path to the just created empty db
    	String outFileName = URLs.DATABASE_PATH + DATABASE_NAME+DATABASE_VERSION;
 
    	OutputStream myOutput = new FileOutputStream(outFileName);
 
    	byte[] buffer = new byte[1024];
    	int length;
    	// read returns -1 at the end of the stream, ending the loop; length tells how many bytes
    	// of the 1024-byte buffer are valid.
    	while ((length = myInput.read(buffer))>0){
    		myOutput.write(buffer, 0, length);
    	}
 
    	myOutput.flush();
    	myOutput.close();
    	myInput.close();
  
    }
    
    private void copyDatabaseByVersion(int version) throws IOException{
    	InputStream myInput = context.getAssets().open(DATABASE_NAME+String.valueOf(version));
         
        // Path to the just created empty db
    	String outFileName = URLs.DATABASE_PATH + DATABASE_NAME+String.valueOf(version);
 
    	OutputStream myOutput = new FileOutputStream(outFileName);
 
    	byte[] buffer = new byte[1024];
    	int length;
    	while ((length = myInput.read(buffer))>0){
    		myOutput.write(buffer, 0, length);
    	}
 
    	myOutput.flush();
    	myOutput.close();
    	myInput.close();
  
    }

    /**
     * Shared handle set by the open methods and used by the query helpers; it stays null until one
     * of them succeeds, so querying before then throws a NullPointerException.
     */
    public SQLiteDatabase db;
     
    public void openDatabaseForRead() throws SQLException {
    	//Open the database
        String myPath = URLs.DATABASE_PATH + DATABASE_NAME+DATABASE_VERSION;
        // Reassigns db without closing its previous handle; openDatabase throws SQLiteException if
        // the file is missing.
        db = SQLiteDatabase.openDatabase(myPath, null, 
        		SQLiteDatabase.OPEN_READONLY);
  
    }
    
    public void openDatabaseByVersionForRead(int version) throws SQLException {
    	//Open the database
        String myPath = URLs.DATABASE_PATH + DATABASE_NAME+String.valueOf(version);
        db = SQLiteDatabase.openDatabase(myPath, null, 
        		SQLiteDatabase.OPEN_READONLY);
  
    }
    
    public void openDatabaseForWrite() throws SQLException {
    	//Open the database
        String myPath = URLs.DATABASE_PATH + DATABASE_NAME+DATABASE_VERSION;
        db = SQLiteDatabase.openDatabase(myPath, null, 
        		SQLiteDatabase.OPEN_READWRITE);
  
    }
    
    public void openDatabaseByVersionForWrite(int version) throws SQLException {
    	//Open the database
        String myPath = URLs.DATABASE_PATH + DATABASE_NAME+String.valueOf(version);
        db = SQLiteDatabase.openDatabase(myPath, null, 
        		SQLiteDatabase.OPEN_READWRITE);
    }
     
    @Override
    public synchronized void close() {
    	    // Closes the handle opened through the open methods, then the helper's own database.
    	    if(db != null)
    		    db.close();
    	    super.close();
    }
	/**
	 * Left empty because the tables arrive in the copied asset rather than being created here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		 
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	 
	public Cursor getSelectAllCursor(String pTableName)
	{
		// Returns every row and column of the table; the caller must close the cursor.
		return db.query(pTableName, null, null, null, null, null, null, null);
	}
	public List selectAll(String pTableName)
	{
		List list = new ArrayList();
		// Only rows with id 1, ordered by name descending, and only each row's first column is
		// read, as a string.
		Cursor cursor = db.query(pTableName, null, "id=1", null, null, null, "name desc", null);
		if (cursor.moveToFirst()) {
			do {
				list.add(cursor.getString(0));
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return list;
	}
	
	
	/******************ConvertedTable********************/
	public static final String CONVERTED_TABLE_NAME = "converted";
	public final static String IdStr = "id";
	public final static String OriNameStr = "oriname";
	public final static String OriSizeStr = "orisize";
	public final static String OriFormatStr = "oriformat";
	public final static String ConNameStr = "conname";
	public final static String ConSizeStr = "consize";
	public final static String ConFormatStr = "conformat";
	public final static String ConTimeStr = "lasttime";
	public final static String StatusStr = "status";
	public final static String WhenStr = "finishtime";
	public final static int ConLastCol = 3;
	/**
	 * Positions used when reading columns of a converted-table cursor by index.
	 */
	public final static int IdCol = 0;
	public final static int OriName = 1;
	public final static int OriFormatCol = 2;
	public final static int StTimeCol = 2;
	public final static int OriSizeCol = 3;
	public final static int ConvertedNameCol = 4;
	public final static int ConvertedFormatCol = 5;
	public final static int ConvertedSizeCol = 6;
	public final static int WhenCol = 7;
	public final static int ConversionTimeCol = 8;
	public final static int StatusCol = 9;
	public final static int ST_REUSE = -1;
	public final static int ST_SUCCESS = 1;
	public final static int ST_FAIL = 2;
	public final static int ST_CANCEL = 3;
	/*************************************************/
	
	/******************FFmpegHistoryTable********************/
	public static final String FFMPEG_TABLE_NAME = "ffmpeghistory";
	public final static String FFmpegCmdStr = "command";
	public final static String FFmpegStatusStr = "status";
	public final static String FFmpegResultStr = "result";
	public final static String FFempgEdTimeStr = "edtime";
	public final static String FFmpegConLastStr = "conlast";
	/**
	 * Cursor positions for the ffmpeghistory table, read by index like those of the converted
	 * table.
	 */
	public final static int FFmpegResultCol = 5;
	public final static int FFmpegStatusCol = 4;
	public final static int CmdCol = 1;
	/*************************************************/
}
