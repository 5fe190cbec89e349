/*
 * Applies a given Typeface both when drawing and when measuring, so measured width matches drawn
 * text, and fakes the styles the new face lacks.
 */
package com.zenritec.rave.ife.util;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

@SuppressLint("ParcelCreator")
class TypefaceStyleSpan extends TypefaceSpan {

    private final Typeface typeface;

    TypefaceStyleSpan(String family, Typeface typeface) {
        super(family);
        this.typeface = typeface;
    }

    private static void applyTypeface(Paint ds, Typeface newType) {
        if (newType != null) {
            Typeface oldTypeface = ds.getTypeface();

            int oldStyle = oldTypeface == null ? 0 : oldTypeface.getStyle();
            // Keeps the style bits the old typeface had and the new one lacks. Old BOLD_ITALIC (3)
            // with new ITALIC (2) gives 1, so bold is faked.
            int newStyle = oldStyle & ~newType.getStyle();

            if ((newStyle & Typeface.BOLD) != 0) {
                ds.setFakeBoldText(true);
            }

            if ((newStyle & Typeface.ITALIC) != 0) {
                // Italic is imitated with a horizontal skew of -0.25.
                ds.setTextSkewX(-0.25f);
            }

            ds.setTypeface(newType);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyTypeface(ds, typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint, typeface);
    }

}
