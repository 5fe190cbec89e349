/*
 * A genre entry within a category, exposing its name and its "items" HAL link through NamedItem.
 */
package com.zenritec.rave.ife.model;

import com.zenritec.rave.ife.view.NamedItem;

public class CategoryGenre extends HalModel implements NamedItem {
    private static final String LINK_KEY = "items";
    public String name;
    public int display_order;

    /**
     * Returns null when the links map is absent or has no "items" entry. getLinkHref passes that
     * null through instead of reading href.
     */
    @Override
    public Link getLink() {
        if (links != null && links.containsKey(LINK_KEY)) {
            return links.get(LINK_KEY);
        }

        return null;
    }

    @Override
    public String getLinkHref() {
        Link link = getLink();
        return link == null ? null : link.href;
    }

    @Override
    public String getName() {
        return name;
    }
}
