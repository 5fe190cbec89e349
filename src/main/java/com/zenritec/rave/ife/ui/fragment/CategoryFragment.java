package com.zenritec.rave.ife.ui.fragment;

import com.zenritec.rave.ife.model.Category;

public class CategoryFragment extends ContainerFragment {

    protected Category category;

    /**
     * Set before the fragment is created; CollectionFragment reads the category in onCreate(Bundle).
     */
    public void setCategory(Category category) {
        this.category = category;
    }

    public Category getCategory() {
        return category;
    }

}
