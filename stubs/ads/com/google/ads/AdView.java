// Stand-in for the ad service's banner view (com.google.ads.AdView), so that the app builds and its
// layout can hold the view. It is not the ad service: it loads and shows no ads and stays empty.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The real service would fetch and show an ad here; the stand-in shows nothing.
	 */
	public void loadAd(AdRequest request) {
	}
}
