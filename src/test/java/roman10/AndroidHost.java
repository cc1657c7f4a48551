package roman10;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import roman10.amc.marketdependent.URLs;
import roman10.iconifiedtextselectedlist.IconifiedTextSelected;
import roman10.media.converter.VideoBrowserBgService;
import roman10.media.ffmpeg.ffmpegService;

/**
 * Does in the tests what Android does for the app: mounted external storage with free space, the
 * services that the app asks for started, ffmpegService run beside the batch task as in its own
 * process, its System.exit ending only that "process", and the main looper run.
 */
public class AndroidHost {
	/** the external storage; the app computes some paths from it once per JVM */
	public static final File SDCARD = new File("target/sdcard").getAbsoluteFile();

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<VideoBrowserBgService> bg;
	private ServiceController<ffmpegService> ff;
	private int startId;
	/** how often ffmpegService was started to convert */
	public int ffmpegRuns;
	/** when set, a started ffmpegService runs but does nothing, as if it hung */
	public boolean ffmpegHangs;
	private SecurityManager oldManager;

	/** thrown instead of ending the JVM when ffmpegService ends its process */
	static class ProcessExit extends SecurityException {
	}

	@SuppressWarnings("removal")
	public AndroidHost() {
		mountStorage();
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		new File(URLs.DATABASE_PATH + "andcon1").delete();
		oldManager = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new ProcessExit();
			}
		});
	}

	/**
	 * Mounts SDCARD as the external storage. Every test that reaches FileUtilsStatic calls it
	 * first, since its folder is computed once for all the tests.
	 */
	public static void mountStorage() {
		SDCARD.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(SDCARD.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(SDCARD, 100000, 100000, 100000);
	}

	/** lets the app's tasks end, so none of them reaches into the next test */
	@SuppressWarnings("removal")
	public void close() {
		runUntil("the app's tasks", 30, () -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
		System.setSecurityManager(oldManager);
	}

	/**
	 * Runs the main looper once (an ffmpegService that ends there ends before the next one
	 * starts), then starts the services asked for so far.
	 */
	public void step() {
		try {
			shadowOf(Looper.getMainLooper()).idle();
		} catch (RuntimeException e) {
			Throwable t = e;
			while (t != null && !(t instanceof ProcessExit))
				t = t.getCause();
			if (t == null)
				throw e;
			// the process has ended, and with it the service's progress poll
			ReflectionHelpers.setField(ff.get(), "mUpdateProgress", false);
			ff = null;
			setFFmpegRunning(false);
		}
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(VideoBrowserBgService.class.getName())) {
				if (bg == null)
					bg = Robolectric.buildService(VideoBrowserBgService.class, intent).create();
				bg.withIntent(intent).startCommand(0, ++startId);
			} else {
				boolean convert = intent.getIntExtra("FSC", 0) == 0;
				if (ff == null || convert)
					ff = Robolectric.buildService(ffmpegService.class, intent).create();
				if (convert) {
					setFFmpegRunning(true);
					ffmpegRuns++;
					if (ffmpegHangs)
						continue;
				}
				ff.withIntent(intent).startCommand(0, ++startId);
			}
		}
	}

	/** the batch service, once the app has started it */
	public VideoBrowserBgService batchService() {
		return bg.get();
	}

	/** whether ActivityManager lists ffmpegService as running; false is the system killing it */
	public void setFFmpegRunning(boolean running) {
		List<ActivityManager.RunningServiceInfo> services = new ArrayList<ActivityManager.RunningServiceInfo>();
		if (running) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app, ffmpegService.class);
			services.add(info);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(services);
	}

	/** runs the host until the condition holds, failing after the given seconds */
	public void runUntil(String what, int seconds, BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline)
				fail("timed out waiting for " + what);
			step();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		step();
	}

	/** makes a small video with the machine's ffmpeg */
	public static File makeVideo(File file, int seconds) throws Exception {
		file.getParentFile().mkdirs();
		Process p = new ProcessBuilder("ffmpeg", "-y", "-nostdin", "-v", "error", "-f", "lavfi", "-i",
				"testsrc=duration=" + seconds + ":size=160x120:rate=25", "-pix_fmt", "yuv420p", file.getPath())
				.inheritIO().start();
		if (p.waitFor() != 0)
			fail("ffmpeg could not make " + file);
		return file;
	}

	/** the number of rows of the app's database table that match the condition */
	public static int count(String table, String where) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(URLs.DATABASE_PATH + "andcon1", null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.query(table, null, where, null, null, null, null);
		int n = c.getCount();
		c.close();
		db.close();
		return n;
	}

	/** the texts of a file list's rows, as the app's adapters hold them */
	public static List<String> rows(ListView list) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			texts.add(((IconifiedTextSelected) list.getAdapter().getItem(i)).getText());
		return texts;
	}

	public static void deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteTree(c);
		f.delete();
	}
}
