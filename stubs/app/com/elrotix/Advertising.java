package com.elrotix;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service behind the ad strip, which is not rebuilt here: it shows nothing in
 * the strip.
 */
public class Advertising {

	public Advertising(Activity activity, LinearLayout adLinearLayout) {
	}
}
