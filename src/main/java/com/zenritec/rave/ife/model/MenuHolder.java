/*
 * Keeps references to a menu row's image, title, arrow and separator views.
 */
package com.zenritec.rave.ife.model;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class MenuHolder {
	public ImageView image;
	public TextView title;
	public ImageView arrow;
	public View separator;
}
