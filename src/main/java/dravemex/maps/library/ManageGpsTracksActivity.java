/*
 * Screen that lists stored GPS tracks from TrackDataProvider and lets the user import, rename,
 * export and delete them. The add button opens FileBrowserActivity for a result, and the chosen
 * file is parsed by GpxParseTask behind a progress dialog; this activity is passed as the
 * RefreshHandler whose onRefresh requeries the list. Tapping a row or choosing edit fills the
 * rename fields and shows one reusable AlertDialog, whose save button writes the new name and
 * description and refreshes the list. Delete removes the track and requeries the adapter's cursor.
 * Export starts ExportGpsTrackActivity with the id as a string extra.
 */
package dravemex.maps.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import dravemex.maps.library.filebrowser.FileBrowserActivity;

public class ManageGpsTracksActivity extends Activity implements RefreshHandler {
	
    private static final int RESULT_GET_GPX_FILE_NAME = 1000;
    private static final int DIALOG_EDIT_TRACK= 0;
	    
    private static final int MENU_EXPORT_TRACK = 0;
    private static final int MENU_DELETE_TRACK = 1;
    private static final int MENU_EDIT_TRACK = 2;
    
    private ListView tracksListView;
    private Button addTrackButton;
    private Button closeTrackListButton;
	
    private SimpleCursorAdapter tracksAdapter;
    
    private GpxParser gpxParser;
    private TrackDataProvider trackDataProvider;
    RenameTrackDialog renameTrackDialog;
    
    private String trackNameToRename;
    private long trackIdToRename;
    private String trackDescriptionToRename;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_gps_tracks);
        
        tracksListView= (ListView) findViewById(R.id.gpsTracksListView);
        trackDataProvider= new TrackDataProvider(this);
        gpxParser= new GpxParser(trackDataProvider);
        
        // The tracks cursor must include an _id column, which SimpleCursorAdapter needs, plus the
        // title and description columns shown in each row.
        tracksAdapter = new SimpleCursorAdapter(this,
                R.layout.track_list_item_layout,
                trackDataProvider.getTracksCursor(), 
                new String[] {"title", "description"},
                new int[] {R.id.trackNameTextView, R.id.trackDescriptionTextView});
        // startManagingCursor lets the activity deactivate and requery the cursor along with its
        // own lifecycle.
        startManagingCursor(tracksAdapter.getCursor());
        
        tracksListView.setAdapter(tracksAdapter);
        tracksListView.setClickable(true);
        tracksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	onItemClicked(tracksAdapter.getCursor(), position);
            }
        });
        
        addTrackButton= (Button) findViewById(R.id.addGpsTrackListButton);
        addTrackButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onAddTrack();
			}
		});
        
        closeTrackListButton= (Button) findViewById(R.id.cancelGpsTrackListButton);
        closeTrackListButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onClose();
			}
		});
        
        renameTrackDialog= new RenameTrackDialog(this);
        
        registerForContextMenu(tracksListView);
	}
	
	protected void onClose() {
		finish();
	}

	protected void onAddTrack() {
		onLoadGpxFile();
	}

	protected void onLoadGpxFile() {
		Intent intent = new Intent(ManageGpsTracksActivity.this, FileBrowserActivity.class);
		startActivityForResult(intent, RESULT_GET_GPX_FILE_NAME);
	}

	/**
	 * onEditTrack already loads the name and description from the provider and shows the dialog.
	 * The lines after it replace them with the row's values from the cursor before showing the
	 * dialog again.
	 */
	protected void onItemClicked(Cursor cursor, int position) {
		cursor.moveToPosition(position);
		trackIdToRename=cursor.getLong(cursor.getColumnIndex("_id"));
		onEditTrack(cursor.getLong(cursor.getColumnIndex("_id")));
		trackNameToRename = cursor.getString(cursor.getColumnIndex("title"));
		trackDescriptionToRename=cursor.getString(cursor.getColumnIndex("description"));
		showDialog(DIALOG_EDIT_TRACK);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// The dialog is built once in onCreateDialog but prepared on every showDialog, so the
		// current fields are copied in here each time.
		if(id==DIALOG_EDIT_TRACK) {
			renameTrackDialog.setParams(trackNameToRename, trackDescriptionToRename, trackIdToRename);
		}
		
		super.onPrepareDialog(id, dialog);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than DIALOG_EDIT_TRACK returns null.
		Dialog dialog = null;
		
		switch (id) {
		case DIALOG_EDIT_TRACK:
			dialog= new AlertDialog.Builder(ManageGpsTracksActivity.this)
            .setTitle(R.string.gps_track)
            .setView(renameTrackDialog)
            .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	onSaveTrack(renameTrackDialog.getRenameParams());
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
            .create();
            break;
		}
	    
		return dialog;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.add(Menu.NONE, MENU_EDIT_TRACK, Menu.NONE, R.string.edit);
		menu.add(Menu.NONE, MENU_EXPORT_TRACK, Menu.NONE, R.string.export);
		menu.add(Menu.NONE, MENU_DELETE_TRACK, Menu.NONE, R.string.delete);
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The list position is turned into an id through the provider's ordering, so that order
		// must match the cursor's row order.
		long trackId=trackDataProvider.getTrackIdByOrder(menuInfo.position);
		
		switch (item.getItemId()) {
		case MENU_EXPORT_TRACK:
			Intent intent= new Intent(this,ExportGpsTrackActivity.class);
			// The id travels as a string under the key TRACK_ID.
			intent.putExtra("TRACK_ID", Long.toString(trackId));
			startActivity(intent);
			break;
		case MENU_DELETE_TRACK:
			onDeleteTrack(trackId);
			break;
		case MENU_EDIT_TRACK:
			onEditTrack(trackId);
			break;
		}
		return super.onContextItemSelected(item);
	}
    
    private void onEditTrack(long trackId) {
		this.trackIdToRename=trackId;
		trackNameToRename= trackDataProvider.getTrackName(trackId);
		trackDescriptionToRename= trackDataProvider.getTrackDescription(trackId);
        showDialog(DIALOG_EDIT_TRACK);
    }
	
	private void onDeleteTrack(long trackId) {
		trackDataProvider.deleteTrack(trackId);
		// requery reloads the rows from the data source; notifyDataSetChanged makes the list
		// redraw them.
		tracksAdapter.getCursor().requery();
        tracksAdapter.notifyDataSetChanged();
	}

	protected void onSaveTrack(RenameTrackDialog.RenameParams params) {
		// trackIdToRename is the id stored when the dialog was opened, not one carried in params.
		trackDataProvider.renameTrack(trackIdToRename, params.name, params.description);
        refresh();
	}
	
	private void refresh() {
		tracksAdapter.getCursor().requery();
        tracksAdapter.notifyDataSetChanged();
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case RESULT_GET_GPX_FILE_NAME:
			// data is null when the browser finishes without a result; otherwise the path is read
			// from the FILE extra.
			if (data != null) {
				String fileName = data.getExtras().getString("FILE");
				onGpxFileSelected(fileName);
			}
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	private void onGpxFileSelected(String fileName) {
		// An empty name skips the import; a null name would throw here.
		if (!fileName.equalsIgnoreCase("")) {
			addTrack(fileName);
		}
	}
	
    public void addTrack(String filePath) {
        ProgressDialog dialog = ProgressDialog.show(this, 
                getResources().getText(R.string.gpx_import_dialog_title), 
                getResources().getText(R.string.gpx_import_dialog_context));
        // ProgressDialog.show displays the dialog at once. It is handed to the task together with
        // this activity as the RefreshHandler.
        new GpxParseTask().execute(gpxParser,filePath,dialog,trackDataProvider,this);
    }

	@Override
	public void onRefresh() {
	    refresh();
	}

}
