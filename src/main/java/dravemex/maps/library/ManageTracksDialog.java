/*
 * Shows the stored tracks from a TrackDataProvider cursor as a list of title, description and a
 * check image for the selected flag. Tapping a row flips that track's flag in the provider and
 * requeries the cursor so the row redraws with the new image. The list is also registered for the
 * owning activity's context menu, and refresh lets outside code reload the rows after other
 * changes.
 */
package dravemex.maps.library;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

public class ManageTracksDialog extends LinearLayout {
	TrackDataProvider trackDataProvider;
	ListView tracksListView;
	private SimpleCursorAdapter mTracksAdapter;
	
	public ManageTracksDialog(Activity context, TrackDataProvider dataProvider) {
		super(context);
		this.trackDataProvider = dataProvider;
		inflate(context, R.layout.manage_tracks_dialog, this);

		this.tracksListView = (ListView) findViewById(R.id.tracksListView);
		
		mTracksAdapter = new SimpleCursorAdapter(
				context, 
				R.layout.track_selector_item_layout,
				dataProvider.getTracksCursor(),
				new String[] {
						"title",
						"description",
						"is_selected" }, new int[] {
						R.id.mapNameTextView, R.id.mapCachePathTextView,
						R.id.selectedCheckBox });
		// Only the is_selected column is bound here, by picking the on or off check image;
		// returning false for every other column leaves the adapter's default text binding for
		// title and description.
		mTracksAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			
			@Override
			public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
				
				if(columnIndex==cursor.getColumnIndex("is_selected"))
				{

					ImageView cb = (ImageView) view;
					// Any positive value counts as selected, so 1 shows the on image and 0 shows
					// the off image.
					if (cursor.getInt(cursor.getColumnIndex("is_selected")) > 0)
					{
						cb.setImageResource(R.drawable.btn_check_on);
					}
					else
					{
						cb.setImageResource(R.drawable.btn_check_off);
					}
					
					return true;
				}
				return false;
			}
		});

		this.tracksListView.setAdapter(mTracksAdapter);
		this.tracksListView.setClickable(true);
		this.tracksListView
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The adapter's current cursor is passed so that the position indexes the
						// same rows the list shows.
						setTrackSelected(mTracksAdapter.getCursor(), position);
					}
				});
		context.registerForContextMenu(this.tracksListView);

	}
	
	/**
	 * Moves the cursor to the tapped row, reads its flag and _id, and writes the inverted flag: a
	 * stored 1 is saved as false and 0 as true. The requery is needed because the cursor still
	 * holds the old values until it is re-read. The cursor must contain _id and is_selected
	 * columns.
	 */
	protected void setTrackSelected(Cursor cursor, int position) {
		cursor.moveToPosition(position);
		int isSelected = cursor.getInt(cursor.getColumnIndex("is_selected"));
		long id = cursor.getLong(cursor.getColumnIndex("_id"));
		trackDataProvider.setTrackSelected(id, isSelected > 0 ? false : true);
		cursor.requery();
		this.invalidate();
	}

	public void refresh() {
		this.mTracksAdapter.getCursor().requery();
	}

}
