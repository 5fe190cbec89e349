/*
 * Links each widget kind to a class name string, read through getWidgetClassName; the strings need
 * not echo the constant, as FEATURED carries "MediaListWidget".
 */
package com.zenritec.rave.ife.constants;

public enum WidgetType
{
    FLIGHT_INFO("FlightInformationWidget"),
    RESUME("ResumeWidget"),
    FEATURED("MediaListWidget"),
    IMAGE("ImageWidget"),
    EXTERNAL_LINK("ExternalLinkImageWidget"),
    IMAGE_DETAILS("ImageDetailsWidget"),
    UNKNOWN("UnknownWidget");

    private String widgetClassName;

    WidgetType(String widgetClassType)
    {
        this.widgetClassName = widgetClassType;
    }

    public String getWidgetClassName()
    {
        return widgetClassName;
    }
}
