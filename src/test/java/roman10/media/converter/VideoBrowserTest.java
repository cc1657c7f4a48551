package roman10.media.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import roman10.AndroidHost;
import roman10.iconifiedtextselectedlist.IconifiedTextSelected;

@RunWith(RobolectricTestRunner.class)
public class VideoBrowserTest {
	private AndroidHost host;
	private File dir;

	@Before
	public void setUp() {
		host = new AndroidHost();
		dir = new File(AndroidHost.SDCARD, "vb");
		AndroidHost.deleteTree(dir);
		dir.mkdirs();
	}

	@After
	public void tearDown() {
		host.close();
	}

	private VideoBrowser start(File folder) {
		Intent intent = new Intent().putExtra(VideoBrowser.VIDEO_BROWSER_LOAD_PATH_STR, folder.getPath());
		return Robolectric.buildActivity(VideoBrowser.class, intent).setup().get();
	}

	private List<String> rows(VideoBrowser vb) {
		List<String> texts = new ArrayList<String>();
		ListView list = vb.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			texts.add(((IconifiedTextSelected) list.getAdapter().getItem(i)).getText());
		return texts;
	}

	@Test
	public void startListsSubfoldersAndVideos() throws Exception {
		new File(dir, "sub").mkdirs();
		AndroidHost.makeVideo(new File(dir, "a.mp4"), 1);
		new File(dir, "notes.txt").createNewFile();
		VideoBrowser vb = start(dir);
		assertEquals(List.of("..", dir + "/sub", dir + "/a.mp4"), rows(vb));
	}
}
