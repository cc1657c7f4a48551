package roman10.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import roman10.media.convertercn.R;

/**
 * Static helpers that turn an image path into an icon drawable or a JPEG thumbnail file. For
 * photos they try the media store thumbnail first and fall back to decoding the file.
 */
public class IconUtilsStatic {
	
	/**
	 * Target bytes per sampling step for files of 3,000,000 bytes or more. Smaller files use
	 * 25000.
	 */
	public static final int ICON_SAMPLE_SIZE = 75000;
	
	/**
	 * largest power of two not above fileSize/target_size, at least 1
	 */
	public static int getIntSampleSize(long fileSize, int target_size) {
    	// A file smaller than target_size gives 0 here and ends up as 1. For example, 1,000,000 /
    	// 25000 = 40, the loop stops at 64, and the result is 32.
    	int l_sample_size = (int)(fileSize/target_size);
    	if (l_sample_size <= 1)
    		return 1;
    	else if (l_sample_size < 2)
    		return 2;
    	else {
    		// Doubling until power passes l_sample_size, then halving, keeps the result a power of
    		// two. This matches the steps BitmapFactory applies for inSampleSize.
    		int power = 2;
    		while (power <= l_sample_size)
    			power *= 2;
    		return power/2;
    	}
    }
	
	
	/**
	 * get the icon drawable, return null if failed
	 */
	public static Drawable getIconDrawableForImage(String fullname) {
		Drawable icon_drawable = null;
		Bitmap bm = null;
		try (InputStream is = new FileInputStream(fullname)) {
			File f = new File(fullname);
			BitmapFactory.Options options = new BitmapFactory.Options();
			
			//set the sample size depending on file size
			long fileSize = f.length();
			// The threshold makes the sample size drop at the boundary. 2,999,999 bytes gives 119,
			// so 64, but 3,000,000 bytes gives 40, so 32.
			if (fileSize < 3000000)
				options.inSampleSize = getIntSampleSize(fileSize, 25000);
	    	else
	    		options.inSampleSize = getIntSampleSize(fileSize, ICON_SAMPLE_SIZE); 
	    	
	    	//allow the decoded pixels to be purged when memory is low
	    	options.inPurgeable = true;
			
			// Decoded at the reduced size chosen above. Each dimension is divided by inSampleSize,
			// so pixel count falls by its square.
			bm = BitmapFactory.decodeStream(is, null, options);
		} catch (IOException e) {
			if (e != null && e.getMessage() != null)
				Log.e("IconUtilsStatic-getIconDrawableForImage", e.getMessage());
		}
		catch (OutOfMemoryError err) {
			Log.e("IconUtilsStatic-getIconDrawableForImage", err.getMessage());
			// After an OutOfMemoryError, bm stays null and the method returns null.
			System.gc();
		}
		
		if (bm != null)
			icon_drawable = new BitmapDrawable(bm);
		
		return icon_drawable;

	}
	
	/**
	 * generate the thumbnail file for preview in the app's files directory and return it
	 */
	public static File generateThumbFileForImage(Context _context, final String fullname, final String _thumbName) {
		Bitmap bm = null;
		try (InputStream is = new FileInputStream(fullname);
			// The output file is opened before decoding, so an existing thumbnail of this name is
			// truncated even if decoding later fails.
			FileOutputStream out = _context.openFileOutput(_thumbName, Context.MODE_PRIVATE)) {
			File f = new File(fullname);
			BitmapFactory.Options options = new BitmapFactory.Options();
			
			//set the sample size depending on file size
			long fileSize = f.length();
			if (fileSize < 3000000)
				options.inSampleSize = getIntSampleSize(fileSize, 25000);
	    	else
	    		options.inSampleSize = getIntSampleSize(fileSize, ICON_SAMPLE_SIZE); 
	    	
	    	//allow the decoded pixels to be purged when memory is low
	    	options.inPurgeable = true;
			
			bm = BitmapFactory.decodeStream(is, null, options);
			
			// Quality 10 keeps thumbnail files small. The photo path uses 90 for media store
			// thumbnails.
			bm.compress(Bitmap.CompressFormat.JPEG, 10, out);
		}  catch (FileNotFoundException e) {
			if (e != null && e.getMessage() != null)
				Log.e("IconUtilsStatic-generateThumbFileForImage", e.getMessage());
		}
		catch (IOException e) {
			if (e != null && e.getMessage() != null)
				Log.e("IconUtilsStatic-generateThumbFileForImage", e.getMessage());
		}
		catch (OutOfMemoryError err) {
			Log.e("IconUtilsStatic-generateThumbFileForImage", err.getMessage());
			System.gc();
		}
		catch (Exception e) {
			if (e != null && e.getMessage() != null)
				Log.e("IconUtilsStatic-generateThumbFileForImage", e.getMessage());
		}
		finally{
			// The bitmap is released here on every path, after compress has finished with it.
			if (bm != null)
				FileUtilsStatic.clearBitmap(bm);
		}
		
		// The File is built whether or not writing succeeded, so a non-null return does not mean
		// the thumbnail exists or is current.
		File f = new File(_context.getFilesDir() + "/" + _thumbName);
		return f;
	}
	
	/**
	 * generate the thumbnail file for preview at the given path and return that path
	 */
	public static String generateThumbFileForImageAtDest(String fullname, String _thumbName) {
		Bitmap bm = null;
		try (InputStream is = new FileInputStream(fullname);
			// The destination is opened, and so truncated, before decoding starts.
			FileOutputStream out = new FileOutputStream(_thumbName)) {
			File f = new File(fullname);
			BitmapFactory.Options options = new BitmapFactory.Options();
			
			//set the sample size depending on file size
			long fileSize = f.length();
			if (fileSize < 3000000)
				options.inSampleSize = getIntSampleSize(fileSize, 25000);
	    	else
	    		options.inSampleSize = getIntSampleSize(fileSize, ICON_SAMPLE_SIZE); 
	    	
	    	//allow the decoded pixels to be purged when memory is low
	    	options.inPurgeable = true;
			
			bm = BitmapFactory.decodeStream(is, null, options);
			
			bm.compress(Bitmap.CompressFormat.JPEG, 10, out);
		}  catch (FileNotFoundException e) {
			if (e != null && e.getMessage() != null)
				Log.e("IconUtilsStatic-generateThumbFileForImageAtDest", e.getMessage());
		}
		catch (IOException e) {
			if (e != null && e.getMessage() != null)
				Log.e("IconUtilsStatic-generateThumbFileForImageAtDest", e.getMessage());
		}
		catch (OutOfMemoryError err) {
			Log.e("IconUtilsStatic-generateThumbFileForImageAtDest", err.getMessage());
			System.gc();
		}
		catch (Exception e) {
			if (e != null && e.getMessage() != null)
				Log.e("IconUtilsStatic-generateThumbFileForImageAtDest", e.getMessage());
		}
		finally{
			if (bm != null)
				bm.recycle();
		}
		
		// The path is returned even when decoding or writing failed.
		return _thumbName;
	}
	
	/**
	 * get the icon drawable, return null if failed
	 */
	public static Drawable getIconDrawableForImagebk(String fullname) {
		Drawable icon_drawable = null; 
		Bitmap bm = null;
		
		try (InputStream is = new FileInputStream(fullname)) {
			File f = new File(fullname);
			BitmapFactory.Options options = new BitmapFactory.Options();
			
			//set the sample size depending on file size
			long fileSize = f.length();
			if (fileSize < 3000000)
				options.inSampleSize = getIntSampleSize(fileSize, 25000);
	    	else
	    		options.inSampleSize = getIntSampleSize(fileSize, ICON_SAMPLE_SIZE); 
	    	
	    	//allow the decoded pixels to be purged when memory is low
	    	options.inPurgeable = true;
			
			// Only IOException is caught here, so an OutOfMemoryError from decoding reaches the
			// caller.
			bm = BitmapFactory.decodeStream(is, null, options);
		} catch (IOException e) {
			if (e != null && e.getMessage() != null)
				Log.e("IconUtilsStatic-getIconDrawableForImagebk", e.getMessage());
		}
		
		if (bm != null)
			icon_drawable = new BitmapDrawable(bm);
		return icon_drawable;
	}
	
	/**
	 * generate the thumbnail file for preview in the app's files directory and return it
	 */
	public static File generateThumbFileForImagebk(Context _context, String fullname, String _thumbName) {
		Bitmap bm = null;
		
		try (InputStream is = new FileInputStream(fullname);
			FileOutputStream out = _context.openFileOutput(_thumbName, Context.MODE_PRIVATE)) {
			File f = new File(fullname);
			BitmapFactory.Options options = new BitmapFactory.Options();
			
			//set the sample size depending on file size
			long fileSize = f.length();
			if (fileSize < 3000000)
				options.inSampleSize = getIntSampleSize(fileSize, 25000);
	    	else
	    		options.inSampleSize = getIntSampleSize(fileSize, ICON_SAMPLE_SIZE); 
	    	
	    	//allow the decoded pixels to be purged when memory is low
	    	options.inPurgeable = true;
			
			bm = BitmapFactory.decodeStream(is, null, options);
			
			bm.compress(Bitmap.CompressFormat.JPEG, 10, out);
		}  catch (FileNotFoundException e) {
			if (e != null && e.getMessage() != null)
				Log.e("IconUtilsStatic-generateThumbFileForImagebk", e.getMessage());
		}
		
		catch (IOException e) {
			if (e != null && e.getMessage() != null)
				Log.e("IconUtilsStatic-generateThumbFileForImagebk", e.getMessage());
		}
		catch (Exception e) {
			if (e != null && e.getMessage() != null)
				Log.e("IconUtilsStatic-generateThumbFileForImagebk", e.getMessage());
		}
		finally{
			if (bm != null)
				FileUtilsStatic.clearBitmap(bm);
		}
		
		
		File f = new File(_context.getFilesDir() + "/" + _thumbName);

		return f;
	}
	
	/**
	 * generate the thumbnail file for preview at the given path and return that path
	 */
	public static String generateThumbFileForImageAtDestbk(String fullname, String _thumbName) {
		Bitmap bm = null;
		
		try (InputStream is = new FileInputStream(fullname);
			FileOutputStream out = new FileOutputStream(_thumbName)) {
			File f = new File(fullname);
			BitmapFactory.Options options = new BitmapFactory.Options();
			
			//set the sample size depending on file size
			long fileSize = f.length();
			if (fileSize < 3000000)
				options.inSampleSize = getIntSampleSize(fileSize, 25000);
	    	else
	    		options.inSampleSize = getIntSampleSize(fileSize, ICON_SAMPLE_SIZE); 
	    	
	    	//allow the decoded pixels to be purged when memory is low
	    	options.inPurgeable = true;
			
			bm = BitmapFactory.decodeStream(is, null, options);
			
			bm.compress(Bitmap.CompressFormat.JPEG, 10, out);
		}  catch (FileNotFoundException e) {
			if (e != null && e.getMessage() != null)
				Log.e("IconUtilsStatic-generateThumbFileForImageAtDestbk", e.getMessage());
		}
		
		catch (IOException e) {
			if (e != null && e.getMessage() != null)
				Log.e("IconUtilsStatic-generateThumbFileForImageAtDestbk", e.getMessage());
		}
		catch (Exception e) {
			if (e != null && e.getMessage() != null)
				Log.e("IconUtilsStatic-generateThumbFileForImageAtDestbk", e.getMessage());
		}
		finally{
			if (bm != null)
				bm.recycle();
		}
		return _thumbName;
	}
	
	/**
	 * thumbnail file for video data; always returns null
	 */
	public static File generateThumbFileForVideo(Context _context, final String fullname, final String _thumbName) {
		// Always returns null, so no video thumbnail file is produced here.
		return null;
	}
	
	
	/**
	 * get the icon drawable for photo, falling back to decoding the file
	 */
	public static Drawable getIconDrawableForPhoto(Context _context, String fullname) {
		Drawable result_drawable = null;
		//get the thumb from media store
	    Bitmap thumb = null;
		Uri l_uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String[] l_projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DISPLAY_NAME};
		File imageFile = new File(fullname);
		// A row matches on file name and byte size only. Two different files with the same name
		// and size match the first row returned.
		String l_selection = MediaStore.Images.Media.DISPLAY_NAME + "=? AND " + MediaStore.Images.Media.SIZE + "=?";
		String[] l_selectionArgs = { imageFile.getName(), String.valueOf(imageFile.length()) };
		
		Cursor l_cursor = _context.getContentResolver().query(l_uri, l_projection, l_selection, l_selectionArgs, null);
		if (l_cursor != null && l_cursor.moveToFirst()) {
			int l_imageIndex = l_cursor.getColumnIndex(MediaStore.Images.Media._ID);
			if (l_imageIndex != -1) {
				int l_imageId = l_cursor.getInt(l_imageIndex);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 1;
				// This loop ends only when a thumbnail is returned or a non-memory exception
				// occurs. Each OutOfMemoryError doubles the sample size: 1, 2, 4, and so on.
				while (true) {
					try {
						thumb = MediaStore.Images.Thumbnails.getThumbnail(_context.getContentResolver(), l_imageId, MediaStore.Images.Thumbnails.MICRO_KIND, options);
						break;
					} catch (OutOfMemoryError oom) {
						//try again with smaller sampling size
						options.inSampleSize = options.inSampleSize * 2;
					} catch (Exception e) {
						// Any other failure leaves thumb null, so the method falls back to
						// decoding the file.
						break;
					}
				}
				
			}
		}
		if (l_cursor != null)
			l_cursor.close();
		
		// A media store thumbnail takes precedence. Otherwise the image file itself is decoded
		// with size-based sampling.
		if (thumb != null) //show photo icon 
			result_drawable = new BitmapDrawable(thumb);
		else //decode from the file
			result_drawable = getIconDrawableForImage(fullname);
		
		return result_drawable;
	}
	
	/**
	 * get the icon drawable for video
	 */
	public static Drawable getIconDrawableForVideo(Context _context, String fullname) {
		// Every video gets the same bundled drawable, and fullname is not used.
		return _context.getResources().getDrawable(R.drawable.video);
	}

	/**
	 * get the thumbnail file for photo, return null if writing the media store thumbnail failed
	 */
	public static File generateThumbFileForPhoto(Context _context, final String fullname, final String _thumbName) {
		//get the thumb from media store
	    Bitmap thumb = null;
		Uri l_uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		String[] l_projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DISPLAY_NAME};
		File imageFile = new File(fullname);
		String l_selection = MediaStore.Images.Media.DISPLAY_NAME + "=? AND " + MediaStore.Images.Media.SIZE + "=?";
		String[] l_selectionArgs = { imageFile.getName(), String.valueOf(imageFile.length()) };
		
		Cursor l_cursor = _context.getContentResolver().query(l_uri, l_projection, l_selection, l_selectionArgs, null);
		if (l_cursor != null && l_cursor.moveToFirst()) {
			int l_imageIndex = l_cursor.getColumnIndex(MediaStore.Images.Media._ID);
			if (l_imageIndex != -1) {
				int l_imageId = l_cursor.getInt(l_imageIndex);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 1;
				// A single attempt at sample size 1, with no OutOfMemoryError retry as in
				// getIconDrawableForPhoto.
				thumb = MediaStore.Images.Thumbnails.getThumbnail(_context.getContentResolver(), l_imageId, MediaStore.Images.Thumbnails.MICRO_KIND, options);
			}
		}
		
		if (l_cursor != null)
			l_cursor.close();
		
		File resultFile = null;
		if (thumb != null) {//show photo icon 
			try (FileOutputStream out = _context.openFileOutput(_thumbName, Context.MODE_PRIVATE)) {
				
				// The micro thumbnail is written at quality 90 into the app's private files
				// directory under _thumbName.
				thumb.compress(Bitmap.CompressFormat.JPEG, 90, out);
				resultFile = new File(_context.getFilesDir() + "/" + _thumbName);
			}
			catch (Exception e) {
				Log.e("getThumbFileForPhoto", e.getMessage());
			}
		}
		else { //extract thumb from data
			// generateThumbFileForImage always returns a File, so this method returns null only
			// when a media store thumbnail was found but writing it failed.
			resultFile = generateThumbFileForImage(_context, fullname, _thumbName);
		}
		
		return resultFile;
	}
	
}
