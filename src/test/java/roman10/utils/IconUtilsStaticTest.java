/*
 * Checks the image helpers: drawables for images and videos, JPEG thumbnails written to a named
 * file or to a given path, and the sample-size rule. One test also reads /proc/self/fd to check
 * that no file the helpers touched is left open, and then makes bitmap decoding fail as it would
 * on a device, so an undecodable input leaves an empty destination.
 */
package roman10.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roman10.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class IconUtilsStaticTest {
	private final Context c = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		AndroidHost.mountStorage();
	}

	private File writeImage() throws Exception {
		// This is a small solid red PNG in the cache folder, used as a valid input that can be
		// decoded.
		Bitmap bm = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.RED);
		File f = new File(c.getCacheDir(), "photo.png");
		FileOutputStream out = new FileOutputStream(f);
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}

	@Test
	public void makesIconsAndThumbnailsOfImages() throws Exception {
		File image = writeImage();
		assertNotNull(IconUtilsStatic.getIconDrawableForImage(image.getPath()));
		File thumb = IconUtilsStatic.generateThumbFileForImage(c, image.getPath(), "thumb.jpg");
		byte[] jpeg = Files.readAllBytes(thumb.toPath());
		// FF D8 is the JPEG start-of-image marker, so the thumbnail is written as JPEG whatever
		// name it gets.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
		File dest = new File(c.getCacheDir(), "dest.jpg");
		assertEquals(dest.getPath(), IconUtilsStatic.generateThumbFileForImageAtDest(image.getPath(), dest.getPath()));
		assertTrue(dest.length() > 0);
		// A video icon is returned even for a path that does not exist.
		assertNotNull(IconUtilsStatic.getIconDrawableForVideo(c, "any.mp4"));
	}

	@Test
	public void missingImageGivesNoIcon() {
		assertNull(IconUtilsStatic.getIconDrawableForImage("/no/such/image.png"));
	}

	/** how many of this process's file descriptors are open on f */
	private static int openDescriptors(File f) throws Exception {
		int n = 0;
		// Each entry is a link to what the descriptor is open on. This relies on Linux's /proc.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				// A descriptor can close between the listing and the read; that case is skipped
				// and not counted.
				if (Files.readSymbolicLink(fd.toPath()).equals(f.getAbsoluteFile().toPath()))
					n++;
			} catch (java.io.IOException gone) {
			}
		}
		return n;
	}

	@Test
	public void filesAreClosedAndAnUndecodableFileGivesAnEmptyThumbnail() throws Exception {
		File image = writeImage();
		File dest = new File(c.getCacheDir(), "dest.jpg");
		IconUtilsStatic.getIconDrawableForImage(image.getPath());
		IconUtilsStatic.generateThumbFileForImage(c, image.getPath(), "thumb.jpg");
		IconUtilsStatic.generateThumbFileForImageAtDest(image.getPath(), dest.getPath());
		// The named thumbnail is looked for in the app's files folder, where that helper writes
		// it.
		assertEquals(0, openDescriptors(image) + openDescriptors(dest) + openDescriptors(new File(c.getFilesDir(), "thumb.jpg")));

		// as on a device, data that is no image decodes to null
		org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false);
		File text = new File(c.getCacheDir(), "notes.txt");
		Files.write(text.toPath(), "not an image".getBytes());
		// The destination already holds a thumbnail from the step above. A length of 0 shows it
		// was emptied, and its path is still returned.
		assertEquals(dest.getPath(), IconUtilsStatic.generateThumbFileForImageAtDest(text.getPath(), dest.getPath()));
		assertEquals(0, dest.length());
	}

	@Test
	public void sampleSizeIsAPowerOfTwoAtLeastOne() {
		// The result is the largest power of two not greater than first/second, and at least 1.
		// For example: 0.4 gives 1; 1.99996 gives 1; 2 and 3 give 2; 40 gives 32; 64 gives 64.
		assertEquals(1, IconUtilsStatic.getIntSampleSize(10000, 25000));
		assertEquals(1, IconUtilsStatic.getIntSampleSize(49999, 25000));
		assertEquals(2, IconUtilsStatic.getIntSampleSize(50000, 25000));
		assertEquals(2, IconUtilsStatic.getIntSampleSize(75000, 25000));
		assertEquals(32, IconUtilsStatic.getIntSampleSize(1000000, 25000));
		assertEquals(64, IconUtilsStatic.getIntSampleSize(1600000, 25000));
	}
}
