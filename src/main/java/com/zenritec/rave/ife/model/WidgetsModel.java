/*
 * Wrapper that holds the configured widgets as an array.
 */
package com.zenritec.rave.ife.model;

public class WidgetsModel {
    public WidgetBrandingModel[] widgets;
}
