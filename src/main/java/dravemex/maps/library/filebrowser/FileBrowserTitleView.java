/*
 * Header view above the file list that shows the current directory path in bold, with a fixed
 * usage hint below it.
 */
package dravemex.maps.library.filebrowser;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FileBrowserTitleView extends LinearLayout {

	private final TextView currentPathView;
	private final TextView tipView;

	/**
	 * The (Context, AttributeSet) constructor lets the view be created from an XML layout, which
	 * is how FileBrowserActivity gets it by id.
	 */
	public FileBrowserTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Padding is in pixels, while the text size of 15 below uses scaled pixels, the TextView
		// default unit.
		setPadding(5, 5, 5, 5);
		setBackgroundColor(Color.DKGRAY);
		setOrientation(LinearLayout.VERTICAL);

		currentPathView = new TextView(context);
		currentPathView.setTextSize(15);
		currentPathView.setTypeface(Typeface.DEFAULT_BOLD);

		tipView = new TextView(context);
		tipView.setText("Tap to pick file. Or long press to pick folder");
		addView(currentPathView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		addView(tipView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * FileBrowserActivity calls this whenever the listed directory changes.
	 */
	public void setCurrentDirectory(String currentDir) {
		currentPathView.setText(currentDir);
	}

}
