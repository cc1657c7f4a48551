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
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
		File dest = new File(c.getCacheDir(), "dest.jpg");
		assertEquals(dest.getPath(), IconUtilsStatic.generateThumbFileForImageAtDest(image.getPath(), dest.getPath()));
		assertTrue(dest.length() > 0);
		assertNotNull(IconUtilsStatic.getIconDrawableForVideo(c, "any.mp4"));
	}

	@Test
	public void missingImageGivesNoIcon() {
		assertNull(IconUtilsStatic.getIconDrawableForImage("/no/such/image.png"));
	}

	@Test
	public void sampleSizeIsAPowerOfTwoAtLeastOne() {
		assertEquals(1, IconUtilsStatic.getIntSampleSize(10000, 25000));
		assertEquals(1, IconUtilsStatic.getIntSampleSize(49999, 25000));
		assertEquals(2, IconUtilsStatic.getIntSampleSize(50000, 25000));
		assertEquals(2, IconUtilsStatic.getIntSampleSize(75000, 25000));
		assertEquals(32, IconUtilsStatic.getIntSampleSize(1000000, 25000));
		assertEquals(64, IconUtilsStatic.getIntSampleSize(1600000, 25000));
	}
}
