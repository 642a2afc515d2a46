/*
 * Edits one map source whose title, folder path, function text, tile-cacher choice and tile-server
 * URLs arrive as intent extras, and returns them as extras with RESULT_OK when Save is pressed.
 * The server URLs live in the inner adapter's own list; the add button and the row context menu
 * change that list through two dialogs that are built once in onCreateDialog and refilled in
 * onPrepareDialog before each showing. The folder field is filled from a FileBrowserActivity
 * result. Across a recreate, the current server list and the index being edited are saved and
 * restored, replacing the list read from the intent.
 */
package dravemex.maps.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import dravemex.maps.library.filebrowser.FileBrowserActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class EditMapSourceActivity extends Activity implements AdapterView.OnItemSelectedListener {

	/**
	 * Request code for the folder browser; onActivityResult matches on it.
	 */
	private static final int RESULT_GET_MAP_PATH = 1001;
	private static final int DIALOG_ADD_SERVER = 1;
	private static final int DIALOG_EDIT_SERVER = 2;
	private EditText mapTitleEditText;
	private EditText mapPathEditText;
	private Button cancelButton;
	private Button saveButton;
	private Button selectFolderButton;
	private EditText mapFunctionEditText;
	private MapServersAdapter mapServerAdapter;
	private ImageButton addServerButton;
	private ListView serversListView;
	private Spinner mapTilesCacherSpinner;
	/**
	 * These two fields are created once in onCreate and placed inside the dialogs, which are also
	 * built once, so onPrepareDialog must reset their text each time a dialog opens.
	 */
	private EditText addServerView;
	private EditText editServerView;
	private int tmpServerId;
	/**
	 * Display text of the chosen spinner row, sent back as MAP_CACHER; it stays null until
	 * onItemSelected runs.
	 */
	private String selectedTilesCacher;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = this.getIntent();
		Bundle extras = intent.getExtras();
		// All five extras, including MAP_CACHER read below, are expected to be present;
		// MAP_SERVERS must be a non-null array because the adapter wraps it with Arrays.asList.
		String mapTitle = extras.getString("MAP_TITLE");
		String mapPath = extras.getString("MAP_PATH");
		String mapFunction = extras.getString("MAP_FUNCTION");
		String[] mapServers = extras.getStringArray("MAP_SERVERS");
		
		setContentView(R.layout.edit_map_source);
		mapTitleEditText = (EditText)findViewById(R.id.mapTitleEditText);
		mapPathEditText = (EditText)findViewById(R.id.mapPathEditText);
		selectFolderButton = (Button)findViewById(R.id.selectFolderButton);
		mapFunctionEditText = (EditText)findViewById(R.id.mapFunctionEditText);
		addServerButton = (ImageButton)findViewById(R.id.addServerButton);
		serversListView = (ListView)findViewById(R.id.serversListView);
		saveButton = (Button)findViewById(R.id.saveMapSourceButton);
		cancelButton = (Button)findViewById(R.id.cancelMapSourceButton);
		
		mapTitleEditText.setText(mapTitle);
		mapPathEditText.setText(mapPath);
		mapFunctionEditText.setText(mapFunction);
		// The adapter copies the array into a growable list, so add and delete can change it
		// without touching the caller's array.
		mapServerAdapter = new MapServersAdapter(this, R.layout.map_server_list_item, mapServers);
		serversListView.setAdapter(mapServerAdapter);
		
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				onSave();
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				onCancel();
			}
		});
		
		selectFolderButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				onSelectFolder();
			}
		});
		
		addServerButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				onAddServer();
			}
		});
		
		addServerView = new EditText(this);
		editServerView = new EditText(this);
		// Long-pressing a server row opens the menu built in onCreateContextMenu, and its choice
		// is handled in onContextItemSelected.
		registerForContextMenu(serversListView);
		
		setTitle(getString(R.string.app_name) + " Configure: " + mapTitle );
		
		mapTilesCacherSpinner = (Spinner)findViewById(R.id.tilesCacheSpinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				R.array.listTilesCacherNames, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mapTilesCacherSpinner.setAdapter(adapter);
		String mapCacher = extras.getString("MAP_CACHER");
		// A MAP_CACHER of "Cache to files", in any letter case, selects row 0 and any other value
		// selects row 1; the listener is attached after this call.
		mapTilesCacherSpinner.setSelection(mapCacher.equalsIgnoreCase("Cache to files") ? 0 : 1);
		mapTilesCacherSpinner.setOnItemSelectedListener(this);
	}
	
	protected void onAddServer() {
		showDialog(DIALOG_ADD_SERVER);
	}

	protected void onSelectFolder() {
		Intent fileManagerActivity = new Intent(this, FileBrowserActivity.class);
		startActivityForResult(fileManagerActivity, RESULT_GET_MAP_PATH);
	}
	
	/**
	 * No result is set here, so the caller receives the default cancelled result and none of the
	 * edits.
	 */
	protected void onCancel() {
		this.finish();
	}
	
	protected void onSave() {
		Intent result = new Intent();
		Bundle extras = new Bundle();
		extras.putString("MAP_TITLE", mapTitleEditText.getText().toString());
		extras.putString("MAP_PATH", mapPathEditText.getText().toString());
		extras.putString("MAP_FUNCTION", mapFunctionEditText.getText().toString());
		extras.putString("MAP_CACHER", selectedTilesCacher);
		// The URLs go back in the order shown in the list, with any adds, edits and deletes
		// applied.
		extras.putStringArray("MAP_SERVERS", mapServerAdapter.getUrls());
		
		result.putExtras(extras);
		setResult(RESULT_OK, result);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater mi = getMenuInflater();
	    mi.inflate(R.menu.edit_map_context, menu);
	    super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		// The adapter's getItemId returns the position, so info.id is the row's index in the URL
		// list, e.g. 2 for the third row.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		if (item.getItemId() == R.id.menu_item_edit)
			onEditServerListItem((int)info.id);
		else if (item.getItemId() == R.id.menu_item_delete)
			onDeleteServerListItem((int)info.id);
		else 
			result = super.onContextItemSelected(item);
		
		return result;
	}

	private void onDeleteServerListItem(int id) {
		// Removal is by index, so the rows after it shift up by one.
		mapServerAdapter.delete(id);
		mapServerAdapter.notifyDataSetChanged();
	}

	private void onEditServerListItem(int id) {
		// The index is held in this field, and over a recreate in the saved state, between the
		// context menu, onPrepareDialog and the Save handler.
		tmpServerId = id;
		showDialog(DIALOG_EDIT_SERVER);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The list and the edited index are set back before the open dialog is restored.
		mapServerAdapter = new MapServersAdapter(this, R.layout.map_server_list_item, savedInstanceState.getStringArray("MAP_SERVERS"));
		serversListView.setAdapter(mapServerAdapter);
		tmpServerId = savedInstanceState.getInt("SERVER_ID");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saving the current list means edits survive a recreate; without it the onCreate list
		// from the intent would come back.
		super.onSaveInstanceState(outState);
		outState.putStringArray("MAP_SERVERS", mapServerAdapter.getUrls());
		outState.putInt("SERVER_ID", tmpServerId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        switch (requestCode) {
        case RESULT_GET_MAP_PATH:
        	// Only the request code is checked; any returned intent's FILE extra is copied into
        	// the path field.
        	if (result != null) {
        		String fileName = result.getExtras().getString("FILE");
                onMapPathSelected(fileName);
        	}
                break;
        }
		super.onActivityResult(requestCode, resultCode, result);
	}	

	private void onMapPathSelected(String fileName) {
		mapPathEditText.setText(fileName);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Any id other than the two dialog ids returns null.
		Dialog dialog = null;
		switch(id) {
		case DIALOG_ADD_SERVER:
			dialog = new AlertDialog.Builder(this)
			.setTitle("Tile server URL")
            .setView(addServerView)
            .setPositiveButton("Add", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	
                	// The text is read when Add is clicked, so the URL typed in the dialog is
                	// appended to the end of the list.
                	onAddServerUrl(addServerView.getText().toString());                    
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
           .create();
		break;
		case DIALOG_EDIT_SERVER:
			dialog = new AlertDialog.Builder(this)
			.setTitle("Tile server URL")
            .setView(editServerView)
            .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	
                	// The index is read at click time from the field that onEditServerListItem
                	// set.
                	onSaveServerUrl(tmpServerId, editServerView.getText().toString());
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            })
           .create();
		break;
		}
		return dialog;
	}	

	protected void onAddServerUrl(String serverUrl) {
		mapServerAdapter.add(serverUrl);
		mapServerAdapter.notifyDataSetChanged();		
	}
	
	protected void onSaveServerUrl(int id, String serverUrl) {
		mapServerAdapter.setItem(id, serverUrl);
		mapServerAdapter.notifyDataSetChanged();		
	}
	
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		
		switch(id) {
		
		case DIALOG_ADD_SERVER:
			// The add field starts with a copy of the first URL, so with list [a, b] it shows a;
			// an empty list shows a fixed default server URL instead.
			if (mapServerAdapter.getCount() > 0)
				addServerView.setText(mapServerAdapter.getItem(0));
			else
				addServerView.setText("http://tile.openstreetmap.org/");
			break;
		case DIALOG_EDIT_SERVER:
			// The edit field gets the row at tmpServerId; with an empty list the field keeps its
			// previous text.
			if (mapServerAdapter.getCount() > 0)
				editServerView.setText(mapServerAdapter.getItem(tmpServerId));
			break;
		}
	}
	
	/**
	 * List adapter backed by a private ArrayList of URL strings, read by the ListView and changed
	 * by the activity's add, edit and delete handlers.
	 */
	class MapServersAdapter extends BaseAdapter {
		private final ArrayList<String> urls;
		private final Context context;

		public MapServersAdapter(Context context,
				int textViewResourceId,
				String[] objects) {
			urls = new ArrayList<String>(Arrays.asList(objects));
			this.context = context;
		}

		/**
		 * A new row view is inflated on every call, and its text is the URL at that position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater)
			context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			View rowView = inflater.inflate(R.layout.map_server_list_item, parent, false);
			TextView mapServerUrl = (TextView)rowView.findViewById(R.id.mapServerUrl);
			mapServerUrl.setText(getItem(position));
			
			return rowView;
		}

		public void setItem(int id, String serverUrl) {
			urls.set(id, serverUrl);
		}

		public void add(String serverUrl) {
			urls.add(serverUrl);
		}
		
		public void delete(int id) {
			urls.remove(id);
		}

		public int getCount() {
			return urls.size();
		}

		public String getItem(int position) {
			return urls.get(position);
		}

		/**
		 * Returning the position makes context-menu ids equal list indices, which setItem and
		 * delete rely on.
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Returns a new array, so later changes to the list do not alter arrays already put into a
		 * Bundle.
		 */
		public String[] getUrls() {
			return urls.toArray(new String[urls.size()]);
		}
		
	}

	/**
	 * The stored text is the label of the chosen row, the same text onCreate compares with "Cache
	 * to files" when the screen opens again.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		// An item was selected. You can retrieve the selected item using
		// parent.getItemAtPosition(pos)
		selectedTilesCacher = parent.getItemAtPosition(pos).toString();
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}
}
