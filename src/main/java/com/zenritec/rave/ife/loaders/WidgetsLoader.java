/*
 * Loads widget branding data and attaches each branding entry to the matching home widget in the
 * app's configuration, returning the response itself unchanged.
 */
package com.zenritec.rave.ife.loaders;

import com.android.volley.Response;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.constants.WidgetType;
import com.zenritec.rave.ife.model.HomeWidget;
import com.zenritec.rave.ife.model.WidgetBrandingModel;
import com.zenritec.rave.ife.model.WidgetsModel;

import java.util.Collections;
import java.util.Map;

import timber.log.Timber;

public class WidgetsLoader extends JsonRequest {
  public WidgetsLoader(String url,
                       Response.Listener<WidgetsModel> listener,
                       Response.ErrorListener errorListener) {
    super(url, WidgetsModel.class, listener, errorListener);
  }

  /**
   * Links each home widget of known type to the first branding model of known type whose name
   * equals the widget's brandingName. A widget with no match keeps its current brandingModel.
   * Nothing changes when either array is null. The configuration's widgets are changed in place.
   */
  protected WidgetsModel applyBranding(WidgetsModel widgets) {
    Timber.d("Widgets file successfully loaded");
    HomeWidget[] hwidgets = App.getAppState().getConfiguration().widgets;
    WidgetBrandingModel[] bwidgets = widgets.widgets;
    if (hwidgets != null && bwidgets != null) {
      for (HomeWidget widget : hwidgets) {
        if (!widget.getType().equals(WidgetType.UNKNOWN)) {
          for (WidgetBrandingModel model : bwidgets) {
            if (!model.getType().equals(WidgetType.UNKNOWN)) {
              if (widget.brandingName.equals(model.name)) {
                widget.brandingModel = model;
                break;
              }
            }
          }
        }
      }
    }
    return widgets;
  }

  @Override
  protected Object transformResponse(Object response) {
    return applyBranding((WidgetsModel) response);
  }

  /**
   * Replaces the inherited headers with an empty map for this request.
   */
  @Override
  public Map<String, String> getHeaders() {
    return Collections.emptyMap();
  }
}
