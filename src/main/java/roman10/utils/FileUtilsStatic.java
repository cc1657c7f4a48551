package roman10.utils;

import android.graphics.Bitmap;

public class FileUtilsStatic {
	/**
	 * Folder of the files shared with the codec: the progress file "out", ffmpeg's own output
	 * "out1" and "total.txt". The native code builds the same path from the external storage path,
	 * so the two must stay in step. FolderBrowser does not list it.
	 */
	public static final String DEFAULT_LOG_DEST_DIR = EnvUtils.getExternalStoragePath() + "/.ts2/";

	/**
	 * frees the pixels of a bitmap that is no longer shown
	 */
	public static void clearBitmap(Bitmap bm) {
		bm.recycle();
	}
}
