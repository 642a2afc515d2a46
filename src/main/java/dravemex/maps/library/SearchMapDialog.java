/*
 * A view with latitude and longitude fields; getSearchParams copies their current text into a map
 * under the keys Lat and Lon.
 */
package dravemex.maps.library;

import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

public class SearchMapDialog extends LinearLayout {

	private final EditText latEditText;
	private final EditText lonEditText;

	private final Map<String, String> params;

	public SearchMapDialog(Context context) {
		super(context);
		params = new HashMap<String, String>();
		inflate(context, R.layout.search_dialog, this);
		latEditText = (EditText) this.findViewById(R.id.lat_edit_text);
		lonEditText = (EditText) this.findViewById(R.id.lon_edit_text);
	}

	/**
	 * Returns the same map instance on every call and overwrites both entries, so a map returned
	 * earlier also shows the new values.
	 */
	public Map<String, String> getSearchParams() {
		params.put("Lat", latEditText.getText().toString());
		params.put("Lon", lonEditText.getText().toString());
		return params;
	}

}
