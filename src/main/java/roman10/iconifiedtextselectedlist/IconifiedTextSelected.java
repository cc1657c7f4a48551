package roman10.iconifiedtextselectedlist;

import android.graphics.drawable.Drawable;

/**
 * One row of a file list: its text (a path), its icon, whether it is selected and whether its
 * selection mark shows, the kind of entry (0 folder, 1 image, 2 video) and its media type (1 shows
 * the player icon). Rows sort by their text.
 */
public class IconifiedTextSelected implements Comparable<IconifiedTextSelected> {
	private String mText;
	private Drawable mIcon;
	private boolean mSelected;
	private boolean mVisibility;
	private int mType;
	private int mMediaType;

	/**
	 * The last two values are not read by any row.
	 */
	public IconifiedTextSelected(String text, Drawable bullet, boolean selected, boolean visibility,
			int type, int mediaType, int width, int height) {
		mText = text;
		mIcon = bullet;
		mSelected = selected;
		mVisibility = visibility;
		mType = type;
		mMediaType = mediaType;
	}

	public String getText() {
		return mText;
	}

	public Drawable getIcon() {
		return mIcon;
	}

	public boolean getSelected() {
		return mSelected;
	}

	public void setSelected(boolean selected) {
		mSelected = selected;
	}

	public boolean getVisibility() {
		return mVisibility;
	}

	public int getType() {
		return mType;
	}

	public int getMediaType() {
		return mMediaType;
	}

	public int compareTo(IconifiedTextSelected other) {
		return mText.compareTo(other.getText());
	}
}
