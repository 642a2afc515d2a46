/*
 * Inflates map_selector_item_layout directly into itself, so this LinearLayout hosts that layout's
 * views.
 */
package dravemex.maps.library;

import android.content.Context;
import android.widget.LinearLayout;

public class MapsSelectorItemView extends LinearLayout
{
	public MapsSelectorItemView(Context context)
	{
		super(context);
	
		inflate(context, R.layout.map_selector_item_layout, this);
	}
}
