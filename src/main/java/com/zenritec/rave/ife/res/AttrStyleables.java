package com.zenritec.rave.ife.res;

import com.lufthansa.secondscreen.R;

/**
 * The custom view attributes of res/values/attrs.xml, read by index: 0 font, 1 button type,
 * 2 text colour, 3 text size, 4 icon colour, 5 button colour, 6 button background, 7 button icon,
 * 8 button icon tint, 9 animate on touch, 10 use branding colour.
 */
public class AttrStyleables {

    public static final int[] ra_RaveCustom = R.styleable.ra_RaveCustom;
}
