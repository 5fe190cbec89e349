package com.zenritec.rave.ife.view;

import com.zenritec.rave.ife.model.Category;
import com.zenritec.rave.ife.model.CollectionItem;

/**
 * Interface for a collection home related view.
 */
public interface CollectionView {


    /**
     * Called if a collection item is clicked.
     *
     * @param item the clicked item
     */
    void onItemClicked(CollectionItem item);

    /**
     * Called when the selected category changes; same signature as
     * CategoryListener.onCategoryChanged.
     */
    void onCategoryChanged(Category category);

    /**
     * Called when the list content is loading.
     */
    void showLoading();

    /**
     * Called when the list content is loaded.
     */
    void hideLoading();
}
