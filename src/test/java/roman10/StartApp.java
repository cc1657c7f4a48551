package roman10;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import roman10.media.converter.VideoBrowser;

/**
 * The README's start example (not part of the test run): Robolectric plays Android, the host mounts
 * the external storage, and the app starts from its launcher, VideoBrowser; then what its screen
 * shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() {
		AndroidHost.mountStorage();
		VideoBrowser vb = Robolectric.buildActivity(VideoBrowser.class).setup().get();
		System.out.println("== " + vb.getTitle() + " ==");
		for (String row : AndroidHost.rows(vb.getListView()))
			System.out.println("  " + row);
		printTexts((ViewGroup) vb.findViewById(android.R.id.content));
	}

	private static void printTexts(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if (v instanceof ViewGroup && !(v instanceof ListView))
				printTexts((ViewGroup) v);
			else if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
				System.out.println("[" + ((TextView) v).getText() + "]");
		}
	}
}
