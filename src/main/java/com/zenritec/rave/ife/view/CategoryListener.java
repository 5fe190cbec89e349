package com.zenritec.rave.ife.view;

import com.zenritec.rave.ife.constants.ErrorType;
import com.zenritec.rave.ife.constants.TextStyle;
import com.zenritec.rave.ife.model.Category;

public interface CategoryListener {

    /**
     * Sets the tool bar's style, title and back button visibility (a View visibility constant).
     */
    void configureToolBar(TextStyle textStyle, String title, int backButtonVisibility);

    void showDialog(ErrorType errorType, VisibilityListener visibilityListener);

    void setLocked(boolean locked);

    /**
     * Shows or hides the host's progress while a fragment loads its content.
     */
    void showLoading(boolean visible);

    void onCategoryChanged(Category category);

}
