/*
 * Reads custom font file names from an XML resource and indexes them 0 to 4: light, regular,
 * medium, bold and thin. It applies the cached Typefaces, colors and line spacing to TextViews.
 * loadFonts must run first, because until then fontIndex is empty, every lookup returns null and
 * widgets keep their own font. Each file is loaded from assets once per name and then kept in a
 * static cache. Colors come from BrandingHelper, and a nonzero branded color can replace them.
 */
package com.zenritec.rave.ife.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.widget.TextView;
import android.widget.Toast;

import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.constants.ColorToken;
import com.zenritec.rave.ife.core.BrandingHelper;

import java.util.Hashtable;

import com.zenritec.rave.ife.logging.Logger;

import org.xmlpull.v1.XmlPullParser;

/**
 * Helper class being responsible for providing custom font for app widgets
 */
public class FontHelper {

    /**
     * These defaults stay in effect when the XML lacks a tag or parsing fails.
     */
    private static String regularFontName = "Lato-Regular.ttf";
    private static String boldFontName = "Lato-Bold.ttf";
    private static String lightFontName = "Lato-Light.ttf";
    private static String mediumFontName = "Lato-Medium.ttf";
    private static String thinFontName = "Lato-Thin.ttf";

    /**
     * Keyed by asset file name and shared by all callers for the life of the process.
     */
    private static Hashtable<String, Typeface> typefaceCache = new Hashtable<>();
    /**
     * Maps a font index to a file name. Only loadFonts fills it.
     */
    private static SparseArray<String> fontIndex = new SparseArray<>();

    /**
     * Returns null for an unknown index, an empty name or a failed asset load. Failures are not
     * cached, so each later call tries the load again.
     */
    private static Typeface getTypeface(int index, Context context) {
        String fontName = fontIndex.get(index);
        Typeface result = null;

        if (!TextUtils.isEmpty(fontName)) {
            result = typefaceCache.get(fontName);

            if (result == null) {
                try {
                    result = Typeface.createFromAsset(context.getAssets(), fontName);
                    typefaceCache.put(fontName, result);
                } catch (Exception e) {
                    // ignore
                }
            }
        }

        return result;
    }

    /**
     * Walks every XML event and, for start tags named regular, bold, medium, light or thin, takes
     * the first attribute value as the file name. Other tags are ignored. Because the index is
     * filled after the catch, a parse error still leaves the defaults and any names already read
     * indexed.
     */
    public static void loadFonts() {
        try {
            XmlPullParser parser = App.getAppContext().getResources().getXml(R.xml.fonts);

            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("regular")) {
                        Logger.debug("Regular font: %s", parser.getAttributeValue(0));
                        regularFontName = parser.getAttributeValue(0);
                    } else if (parser.getName().equals("bold")) {
                        boldFontName = parser.getAttributeValue(0);
                        Logger.debug("Bold font: %s", parser.getAttributeValue(0));
                    } else if (parser.getName().equals("medium")) {
                        mediumFontName = parser.getAttributeValue(0);
                    } else if (parser.getName().equals("light")) {
                        lightFontName = parser.getAttributeValue(0);
                    } else if (parser.getName().equals("thin")) {
                        thinFontName = parser.getAttributeValue(0);
                    }
                }

                // Advancing here is required, or the loop would keep reading the same event.
                parser.next();
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }

        // These positions are the values that ra_font and the applyFont callers pass: showToast
        // uses 2 (medium) and appendSeparator uses 0 (light).
        fontIndex.put(0, lightFontName);
        fontIndex.put(1, regularFontName);
        fontIndex.put(2, mediumFontName);
        fontIndex.put(3, boldFontName);
        fontIndex.put(4, thinFontName);
    }

    /**
     * Styles only the five characters just appended. Example: a builder of length 10 gets spans
     * over 10 to 15. A branded value of 0 counts as unset and keeps the resolved theme color.
     */
    public static void appendSeparator(SpannableStringBuilder spannableBuilder, Context context, boolean useBrandingColor) {
        int index = spannableBuilder.length();
        spannableBuilder.append("  |  ");
        int indexEnd = spannableBuilder.length();
        Typeface typeface = getTypeface(0, context);
        spannableBuilder.setSpan(new TypefaceStyleSpan("", typeface), index, indexEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        int primaryTextColor = BrandingHelper.resolveColor(context, ColorToken.PRIMARY_TEXT);
        if (useBrandingColor) {
            int brandingColor = BrandingHelper.getBrandedColor(ColorToken.PRIMARY_TEXT);
            if (brandingColor != 0) {
                primaryTextColor = brandingColor;
            }
        }
        spannableBuilder.setSpan(new ForegroundColorSpan(primaryTextColor), index, indexEnd, 0);
    }

    public static void applyDefaultLineSpacing(TextView widget) {
        applyLineSpacing(widget, R.dimen.ra_text_line_spacing);
    }

    /**
     * A null widget or an unresolved typeface leaves the widget's font unchanged.
     */
    public static void applyFont(TextView widget, int index) {
        if (widget != null) {
            Typeface tf = getTypeface(index, widget.getContext());
            if (tf != null) {
                widget.setTypeface(tf);
            }
        }
    }

    /**
     * Turns the color resource id into a token, resolves it for the widget's context, and uses the
     * same color for the hint text.
     */
    public static void applyTextColor(TextView widget, int colorId, boolean useBrandingColor) {
        if (widget != null) {
            ColorToken colorToken = ColorToken.fromColorRes(colorId);
            int color = BrandingHelper.resolveColor(widget.getContext(), colorToken);
            if (useBrandingColor) {
                int brandingColor = BrandingHelper.getBrandedColor(colorToken);
                if (brandingColor != 0) {
                    color = brandingColor;
                }
            }

            widget.setTextColor(color);
            widget.setHintTextColor(color);
        }
    }

    /**
     * Reads ra_font (default 1, regular), ra_textColor (with Integer.MIN_VALUE meaning absent) and
     * ra_useBrandingColor. The TypedArray is recycled once the values are copied out. The font is
     * always applied, and the color only when the attribute is present.
     */
    public static void applyAttributes(TextView widget, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray a = widget.getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.ra_RaveCustom, defStyleAttr, defStyleRes);
        int fontId = 1;
        int colorId = Integer.MIN_VALUE;
        boolean useBrandingColorForText = false;
        try {
            fontId = a.getInteger(R.styleable.ra_RaveCustom_ra_font, 1);
            colorId = a.getResourceId(R.styleable.ra_RaveCustom_ra_textColor, Integer.MIN_VALUE);
            useBrandingColorForText = a.getBoolean(R.styleable.ra_RaveCustom_ra_useBrandingColor, false);

        } finally {
            a.recycle();
        }

        applyFont(widget, fontId);
        if (colorId != Integer.MIN_VALUE) {
            applyTextColor(widget, colorId, useBrandingColorForText);
        }
    }

    public static void showToast(String text, Context context) {
        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        // getView can return null for text toasts on newer Android versions. applyFont then
        // ignores the null and the toast keeps the system font.
        TextView tv = toast.getView() == null ? null : toast.getView().findViewById(android.R.id.message);
        applyFont(tv, 2);
        toast.show();
    }

    /**
     * Reads the resource as a float and uses it as a line-spacing multiplier with no extra added
     * spacing.
     */
    private static void applyLineSpacing(TextView widget, int resId) {
        TypedValue tv = new TypedValue();
        widget.getContext().getResources().getValue(resId, tv, true);
        widget.setLineSpacing(0, tv.getFloat());
    }
}
