/*
 * Row view for the file browser list that shows one entry's name, in bold for directories.
 */
package dravemex.maps.library.filebrowser;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.widget.LinearLayout;
import android.widget.TextView;

import dravemex.maps.library.R;

public class FileBrowserItemView extends LinearLayout {
	
	private final TextView fileNameTextView;

	public FileBrowserItemView(Context context) {
		super(context);
		// Inflates the layout into this view itself, so labelTextView is found among its children.
		inflate(context,R.layout.cache_level_item_layout,this);
        fileNameTextView = (TextView)findViewById(R.id.labelTextView);
        fileNameTextView.setTextColor(Color.LTGRAY);
	}
	
	public void setData(String item, boolean isDirectory){
		// Both branches set the typeface, so a recycled row that showed a directory goes back to
		// normal type when it shows a file.
		if(isDirectory){
			fileNameTextView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
		}else{
			fileNameTextView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
		}
		fileNameTextView.setTextColor(Color.LTGRAY);
		fileNameTextView.setText(item);
	}
	


}
