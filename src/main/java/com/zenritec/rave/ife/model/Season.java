/*
 * Season number that is turned into display text through a shared format string.
 */
package com.zenritec.rave.ife.model;

import com.zenritec.rave.ife.view.NamedItem;

public class Season implements NamedItem {

    public static String seasonText;

    public int season = 0;

    @Override
    public String getName() {
        // seasonText is static and shared by every Season, so it must be set before this is
        // called. For example, "Season %d" with season 2 gives "Season 2".
        return String.format(seasonText, season);
    }
}
