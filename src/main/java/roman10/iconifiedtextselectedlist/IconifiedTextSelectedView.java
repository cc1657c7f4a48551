package roman10.iconifiedtextselectedlist;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The view of one IconifiedTextSelected row: the icon (with a frame behind it and the player icon
 * over it), the text, and the selection mark.
 */
public class IconifiedTextSelectedView extends LinearLayout {
	private TextView mText;
	private ImageView mIcon;
	private ImageView mPlayerIcon;
	private FrameLayout mIconFrame;
	private ImageView mSelectedMark;

	public IconifiedTextSelectedView(Context context, IconifiedTextSelected aIconifiedText) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		mIconFrame = new FrameLayout(context);
		mIconFrame.setPadding(2, 2, 2, 2);
		mIcon = new ImageView(context);
		mIcon.setImageDrawable(aIconifiedText.getIcon());
		mIconFrame.addView(mIcon, new FrameLayout.LayoutParams(48, 48));
		mPlayerIcon = new ImageView(context);
		mPlayerIcon.setImageResource(android.R.drawable.ic_media_play);
		mPlayerIcon.setVisibility(View.INVISIBLE);
		mIconFrame.addView(mPlayerIcon, new FrameLayout.LayoutParams(24, 24, Gravity.CENTER));
		addView(mIconFrame, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		mText = new TextView(context);
		mText.setText(aIconifiedText.getText());
		mText.setPadding(8, 0, 8, 0);
		addView(mText, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		mSelectedMark = new ImageView(context);
		mSelectedMark.setImageResource(android.R.drawable.checkbox_on_background);
		mSelectedMark.setVisibility(aIconifiedText.getVisibility() ? View.VISIBLE : View.INVISIBLE);
		addView(mSelectedMark, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setText(String words) {
		mText.setText(words);
	}

	public void setIcon(Drawable bullet) {
		mIcon.setImageDrawable(bullet);
	}

	public void setIcon(int resId) {
		mIcon.setImageResource(resId);
	}

	/**
	 * shows or hides the player icon over a video's icon
	 */
	public void setPlayerIcon(int visibility) {
		mPlayerIcon.setVisibility(visibility);
	}

	/**
	 * shows or hides the frame behind the icon
	 */
	public void setBg(int visibility) {
		mIconFrame.setBackgroundColor(visibility == View.VISIBLE ? Color.DKGRAY : Color.TRANSPARENT);
	}

	/**
	 * shows or hides the selection mark
	 */
	public void setVisibility(boolean visible) {
		mSelectedMark.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}
}
