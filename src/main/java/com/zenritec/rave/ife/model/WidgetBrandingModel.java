/*
 * Widget settings: a type name, a name, a timer and image pages.
 */
package com.zenritec.rave.ife.model;

import com.zenritec.rave.ife.constants.WidgetType;

public class WidgetBrandingModel {
    public String type;
    public String name;
    public int timer;

    public ImageWidgetPage[] pages;

    public WidgetType getType() {
        // Returns the first WidgetType whose class name equals the type string, or UNKNOWN when
        // none matches.
        for (WidgetType entry : WidgetType.values()) if (entry.getWidgetClassName().equals(type)) return entry;
        return WidgetType.UNKNOWN;
    }
}
