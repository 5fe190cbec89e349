/*
 * Video language option with a title, a language and an index, plus two comparators for sorting by
 * title.
 */
package com.zenritec.rave.ife.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class VideoLangModel {

    public      String title;

    public      String language;
    public               int    index;
    /**
     * Fixed order for the listed titles.
     */
    private static final ArrayList<String>  languageSort   = new ArrayList<>(Arrays.asList("English", "Español", "Português"));
    public static Comparator<VideoLangModel> SPECIAL_TITLE_COMPARATOR   = new Comparator<VideoLangModel>() {
        @Override
        public int compare(VideoLangModel m1, VideoLangModel m2) {
            // A title missing from the list gets index -1, so it sorts before all three listed
            // ones. Equal indexes, including two unlisted titles, fall back to alphabetical order.
            // For example, "Français" comes before "English", which comes before "Português".
            return languageSort.indexOf(m1.title) > languageSort.indexOf(m2.title) ? 1 : (languageSort.indexOf(m1.title) < languageSort.indexOf(m2.title) ? -1 : m1.title.compareTo(m2.title));
        }
    };

    public static Comparator<VideoLangModel> TITLE_COMPARATOR   = new Comparator<VideoLangModel>() {
        @Override
        public int compare(VideoLangModel m1, VideoLangModel m2) {
            // Plain alphabetical order by title.
            return m1.title.compareTo(m2.title);
        }
    };

    public VideoLangModel(String title, String language, int index) {
        this.title = title;
        this.language = language;
        this.index = index;
    }
}
