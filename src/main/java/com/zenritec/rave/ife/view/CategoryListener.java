package com.zenritec.rave.ife.view;

import com.zenritec.rave.ife.constants.ErrorType;
import com.zenritec.rave.ife.constants.TextStyle;
import com.zenritec.rave.ife.model.Category;

public interface CategoryListener {

    /**
     * autoHideTimeout is passed through as given; this interface fixes no unit or allowed range.
     */
    void onEvent(TextStyle textStyle, String text, int autoHideTimeout);

    void onItemSelected(ErrorType errorType, VisibilityListener visibilityListener);

    void setLocked(boolean selectedOnly);

    /**
     * Shows or hides the host's progress while a fragment loads its content.
     */
    void showLoading(boolean visible);

    void onCategoryChanged(Category category);

}
