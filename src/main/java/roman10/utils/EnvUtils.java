package roman10.utils;

import android.os.Environment;
import android.os.StatFs;

/**
 * Facts about the external storage that the conversions read from and write to.
 */
public class EnvUtils {
	public static String getExternalStoragePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	public static boolean is_external_storage_available() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * free bytes on the external storage
	 */
	public static long getAvailableSDSpace() {
		StatFs stat = new StatFs(getExternalStoragePath());
		return (long)stat.getAvailableBlocks() * stat.getBlockSize();
	}
}
