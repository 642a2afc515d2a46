/*
 * A view that inflates a layout with name and description fields for a track. setParams fills both
 * fields and stores the track id. getRenameParams later reads the edited text back into a
 * RenameParams that carries that same id.
 */
package dravemex.maps.library;

import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;

public class RenameTrackDialog extends LinearLayout {

    public class RenameParams{
	public String name;
	public String description;
	public long id;
	
	public RenameParams(String name, String description, long trackId){
	    this.name = name;
	    this.description = description;
	    this.id = trackId;
	}
    }
    
    private long trackId;
    
    EditText trackNameEditText;
    EditText trackDescriptionEditText;

    public RenameTrackDialog(Context context) {
	super(context);
	inflate(context, R.layout.rename_track_dialog, this);
	trackNameEditText = (EditText) findViewById(R.id.trackNameEditText);
	trackDescriptionEditText = (EditText)findViewById(R.id.trackDescriptionText);
    }

    /**
     * Reads the fields' current text, so calling it before setParams yields the layout's initial
     * text with an id of 0.
     */
    public RenameParams getRenameParams() {
	return new RenameParams(trackNameEditText.getText().toString(),
		trackDescriptionEditText.getText().toString(), trackId);
    }

    public void setParams(String name, String description, long trackId) {
	trackNameEditText.setText(name);
	trackDescriptionEditText.setText(description);
	this.trackId = trackId;
    }
}
