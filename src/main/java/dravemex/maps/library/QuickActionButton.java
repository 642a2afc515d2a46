/*
 * Mutable holder for one popup action's icon, title and click listener, which QuickActionPopup
 * reads from its public fields when it builds its views.
 */
package dravemex.maps.library;

import android.graphics.drawable.Drawable;
import android.view.View;

public class QuickActionButton
{
	public Drawable icon;
	public String title;
	public View.OnClickListener listener;
	
	public void setIcon(Drawable icon)
	{
		this.icon = icon;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
	}
	
	public void setOnClickListener(View.OnClickListener listener)
	{
		this.listener = listener;
	}
}
