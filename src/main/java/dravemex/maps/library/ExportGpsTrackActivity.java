/*
 * Exports one stored GPS track to a GPX or KML file in a user-chosen folder, and can offer the
 * file through a send chooser. onCreate reads the track id from the intent, looks up its name with
 * TrackDataProvider to fill the title and the default file name, and keeps the file name's
 * extension in step with the selected format. On export, the folder text is written to the static
 * TrackExporter.EXPORT_PATH, which both TrackExporter and the share step read, and the activity
 * closes whether the export succeeds or fails.
 */
package dravemex.maps.library;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import dravemex.maps.library.filebrowser.FileBrowserActivity;

public class ExportGpsTrackActivity extends Activity{

	private Button exportGpsButton;
	private EditText fileNameEditText;
	private TextView gpsTrackPathText;
	private RadioButton gpxRadioButton;
	private RadioButton kmlRadioButton;
	private Button cancelButton;
	private TrackDataProvider trackDataProvider;
	private CheckBox shareByEmail;
	private TextView trackTitleTextView;
	/**
	 * Request code for the folder browser, matched in onActivityResult.
	 */
	private static final int RESULT_GET_EXPORT_FOLDER_PATH = 0;
	private EditText exportPathEditText;
	private Button browseFolderButton;
	/**
	 * Stays -1 when the intent carries no TRACK_ID extra.
	 */
	private long trackId = -1;

	/* Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.export_gps_track);
        
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The id arrives as a decimal string and is parsed to a long.
        String trackIdTxt = extras.getString("TRACK_ID");
        if (trackIdTxt != null)
        	trackId = Long.parseLong(trackIdTxt);
        
        fileNameEditText = (EditText)findViewById(R.id.gpsFileName);
        trackDataProvider = new TrackDataProvider(this);
        String trackTitle = trackDataProvider.getTrackName(trackId);
        trackTitleTextView = (TextView)findViewById(R.id.dbGpsTrackName);
        trackTitleTextView.setText(trackTitle);
        
        // Colons are removed only from the suggested file name; the title label keeps the full
        // name.
        trackTitle = trackTitle.replace(":", "");
        fileNameEditText.setText(trackTitle);
        gpxRadioButton = (RadioButton)findViewById(R.id.gpxRadioButton);
        gpxRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked)
					ensureFileExtension(fileNameEditText, ".gpx");
			}
		});
        // Checking the button after its listener is attached lets the listener add .gpx to the
        // suggested name when this call changes the state.
        gpxRadioButton.setChecked(true);
        
        kmlRadioButton = (RadioButton)findViewById(R.id.kmlRadioButton);
        kmlRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					ensureFileExtension(fileNameEditText, ".kml");
			}
		});        
        gpsTrackPathText = (TextView)findViewById(R.id.gpsTrackPath);
        // The label holds the default folder. Export and sharing read TrackExporter.EXPORT_PATH,
        // which onExportTrack sets from the folder in the edit field.
        TrackExporter.EXPORT_PATH = gpsTrackPathText.getText().toString();
        shareByEmail = (CheckBox)findViewById(R.id.shareByEmailCheckBox);
        exportPathEditText = (EditText)findViewById(R.id.gpsPathEditText);
        exportPathEditText.setText(TrackExporter.EXPORT_PATH);
        browseFolderButton = (Button)findViewById(R.id.selectFolderButton);
        browseFolderButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				onSelectFolder();
			}
		});
        exportGpsButton = (Button)findViewById(R.id.exportGpsTrackButton);
        exportGpsButton.setOnClickListener(new View.OnClickListener() {
        	
        	public void onClick(View v) {
        		onExportTrack();
        	}
        });
        cancelButton = (Button)findViewById(R.id.cancelGpsTrackButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				onCancel();
			}
		});
    }
    
    /**
     * A dot counts as an extension only when the first dot is exactly four characters from the
     * end. Examples: "run.gpx" becomes "run.kml"; "run" becomes "run.gpx"; "a.b.gpx" (first dot at
     * 1, not 3) becomes "a.b.gpx.kml".
     */
    protected void ensureFileExtension(EditText editText, String extension) {
		String text = editText.getText().toString();
    	int index = text.indexOf('.');
    	int length = text.length();
    	// A name that already ends in the chosen extension is kept, e.g. "track.gpx" has its first
    	// dot at 5, which equals 9 - 4, and ".gpx" matches, so the name is unchanged.
    	if (index == length - 4) {
    		if (!text.substring(index).equals(extension))
    		{
    			text = text.substring(0, index);
    			text += extension;
    		}
    	} else {
    		text += extension;
    	}
    	
    	editText.setText(text);
	}

	protected void onCancel() {
    	this.finish();    	
    }
    
    protected void onExportTrack() {
    	// The edited folder replaces the static path first, so the exporter and shareByEmail both
    	// use it.
    	TrackExporter.EXPORT_PATH = exportPathEditText.getText().toString();
    	TrackExporter trackExporter = new TrackExporter(trackDataProvider);
    	String exportFile = trackExporter.exportTrack(trackId, TrackExporter.EXPORT_PATH, fileNameEditText.getText().toString());
    	// A null return is treated as failure and shows the folder in an error toast.
    	if (exportFile == null) {
    		Toast.makeText(this, getString(R.string.error) + " " + TrackExporter.EXPORT_PATH, Toast.LENGTH_LONG).show();
    	} else if (this.shareByEmail.isChecked()) {
    		shareByEmail(exportFile);
    	}
    	// The activity finishes on both success and failure.
    	this.finish();
    }
    
    private void shareByEmail(String exportFile) {
    	
    	// The folder and the returned file name are joined with no separator added, e.g. "tracks/"
    	// + "run.gpx" gives "tracks/run.gpx", so the folder text must end with one.
    	String filePath = TrackExporter.EXPORT_PATH + exportFile;
    	Intent i = new Intent(Intent.ACTION_SEND);
    	i.setType("text/plain");
    	i.putExtra(Intent.EXTRA_SUBJECT, "Sending GPX track: " + trackTitleTextView.getText().toString());
    	i.putExtra(Intent.EXTRA_TEXT   , "Attached is gpx track");
    	i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
    	try {
    		startActivity(Intent.createChooser(i, "Email:"));
    	} catch (ActivityNotFoundException ex) {
    		    Toast.makeText(ExportGpsTrackActivity.this, 
    		    		"There are no email clients installed.", 
    		    		Toast.LENGTH_SHORT).show();
    	}
	}

	protected void onSelectFolder() {
		Intent fileManagerActivity = new Intent(this, FileBrowserActivity.class);
		startActivityForResult(fileManagerActivity, RESULT_GET_EXPORT_FOLDER_PATH);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        switch (requestCode) {
        case RESULT_GET_EXPORT_FOLDER_PATH:
        	// Only the request code is checked; the FILE extra of any returned intent replaces the
        	// folder field.
        	if (result != null) {
        		String fileName = result.getExtras().getString("FILE");
                onExportPathSelected(fileName);
        	}
                break;
        }
		super.onActivityResult(requestCode, resultCode, result);	
	}	
	private void onExportPathSelected(String fileName) {
		exportPathEditText.setText(fileName);
	}
 
}
