/*
 * A popup window that shows a row of action buttons built from QuickActionButton entries.
 * addButton collects the entries, and each showQuickAction rebuilds the views into the track
 * container and places the popup. setAnchor must be called before showQuickAction, because
 * positioning reads the anchor field and the windowManager assigned there. The constructor's
 * anchor is used only to get a context. A touch outside the window dismisses it.
 */
package dravemex.maps.library;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.Vector;

public class QuickActionPopup extends PopupWindow
{
	protected WindowManager windowManager;
	private View anchor;
	private LayoutInflater inflater;
	private ViewGroup root;
	private ViewGroup track;
	private Vector<QuickActionButton> buttons = new Vector<QuickActionButton>();
	
	public QuickActionPopup(View anchor)
	{
		super(anchor.getContext());
		
		this.setTouchInterceptor(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				boolean retValue = false;
				// ACTION_OUTSIDE is reported because showQuickAction sets the popup
				// outside-touchable; returning true consumes that touch after dismissing.
				if(event.getAction() == MotionEvent.ACTION_OUTSIDE)
				{
					QuickActionPopup.this.dismiss();
					retValue = true;
				}
				return retValue;
			}
		});
		
		this.inflater = (LayoutInflater)anchor.getContext().
			getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		this.root = (ViewGroup)this.inflater.inflate(R.layout.action_pane, null);
		this.track = (ViewGroup)this.root.findViewById(R.id.tracks);
	}
	
	public void showQuickAction(View anchor)
	{
		this.setContentView(this.root);
		this.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		
		this.setTouchable(true);
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.createActionButtons();
		this.setBackgroundDrawable(new BitmapDrawable());
		
		int[] location = new int[2];
		this.anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], 
				location[1], 
				location[0] + this.anchor.getWidth(), 
				location[1] + this.anchor.getHeight());
		
		this.root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// Measuring before showing gives the popup size needed to center it.
		this.root.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		int rootWidth = this.root.getMeasuredWidth();
		int rootHeight = this.root.getMeasuredHeight();
		
		int screenWidth = this.windowManager.getDefaultDisplay().getWidth();
		
		int xPos = 0;
		// Centers the popup horizontally when it is narrower than the screen, otherwise pins it to
		// x = 0; for example a 200-pixel popup on a 480-pixel screen starts at 140.
		if(rootWidth < screenWidth)
			xPos = (screenWidth - rootWidth) / 2;
		// Centers the popup vertically on the anchor and shifts it 15 pixels down; for an anchor
		// top of 100, height 40 and popup height 60, yPos is 100 + 20 - 30 + 15 = 105.
		int yPos = anchorRect.top + anchorRect.height() / 2 - rootHeight / 2 + 15;
		
		this.showAtLocation(this.anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}
	
	private void createActionButtons()
	{
		// The buttons of an earlier showing are removed first, so each action appears once.
		this.track.removeViews(1, this.track.getChildCount() - 1);
		for(QuickActionButton actionButton : this.buttons)
		{
			View view = this.createActionButton(actionButton.icon, actionButton.title, actionButton.listener);
			view.setFocusable(true);
		    view.setClickable(true);
		    // Each view is inserted at index 1, right after that first child, so buttons show in
		    // reverse of the order they were added: A, B, C appear as C, B, A.
		    this.track.addView(view, 1);
		}
	}
	
	private View createActionButton(Drawable icon, String title, View.OnClickListener listener)
	{
		LinearLayout container = (LinearLayout)this.inflater.inflate(R.layout.action_item, null);
		
		ImageView img = (ImageView)container.findViewById(R.id.icon);
		TextView text = (TextView)container.findViewById(R.id.title);
		
		// A null icon or title hides its view with GONE, so it takes no space, and a null listener
		// leaves the item with no click handler.
		if(icon != null) {
			img.setImageDrawable(icon);
		} else img.setVisibility(View.GONE);
		if(title != null) {
			text.setText(title);
		} else text.setVisibility(View.GONE);
		if(listener != null) {
			container.setOnClickListener(listener);
		}
		
		return container;
	}
	
	public void addButton(QuickActionButton actionButton)
	{
		// The button shows up only at the next showQuickAction, when the views are rebuilt.
		this.buttons.add(actionButton);
	}
	
	public void setAnchor(View anchor)
	{
		this.anchor = anchor;
		this.windowManager = (WindowManager)anchor.getContext().getSystemService(Context.WINDOW_SERVICE);
	}
}
