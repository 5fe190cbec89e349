/*
 * Shared fields for deserialized media, with Jackson mapping the snake_case JSON names through
 * JsonProperty. It also has type checks against string constants and helpers that pick an image
 * from images by its type. Each static check calls equals on the constant, so a null type gives
 * false. The instance checks pass this object's type to the static ones.
 */
package com.zenritec.rave.ife.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Basic model for all types of media
 */
public class BaseMedia {

    public static final String TYPE_VIDEO = "VIDEO";
    public static final String TYPE_AUDIO = "AUDIO";
    /**
     * Constant names differ from their values: news is ARTICLE, e-reader is PUBLICATION, and
     * series covers two episode values.
     */
    public static final String TYPE_NEWS = "ARTICLE";
    public static final String TYPE_EREADER = "PUBLICATION";
    public static final String TYPE_SERIES_SINGLE = "SingleEpisode";
    public static final String TYPE_SERIES = "BoxedEpisode";

    @JsonProperty("available_languages")
    public Language[] availableLanguages;
    @JsonProperty("current_language")
    public String currentLanguage;
    public String directors;
    public MediaGenre[] genres;
    public String label;
    public String platform;
    public String rating;
    public String runtime;
    public MediaImage[] images;
    public String synopsis;
    public String title;
    public String type;
    public String artists;
    public MediaTag[] tags;
    public long runtimeSeconds;
    public int year;

    public static boolean isAudio(String type) {
        return TYPE_AUDIO.equals(type);
    }

    public static boolean isEreader(String type) {
        return TYPE_EREADER.equals(type);
    }

    /**
     * Both the single-episode value and the boxed value count as series.
     */
    public static boolean isSeries(String type) {
        return TYPE_SERIES_SINGLE.equals(type) || TYPE_SERIES.equals(type);
    }

    /**
     * Returns the caption of the first image typed ARTICLE. It returns null when images is null or
     * has no article image.
     */
    public String getArticleImageCaption() {
        String result = null;
        if (images != null) {
            for (MediaImage image : images) {
                if (MediaImage.TYPE_ARTICLE.equals(image.type)) {
                    result = image.caption;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Returns the height of the first article image, or 0 when there is none.
     */
    public int getArticleImageHeight() {
        if (images != null) {
            for (MediaImage image : images) {
                if (MediaImage.TYPE_ARTICLE.equals(image.type)) {
                    return image.height;
                }
            }
        }

        return 0;
    }

    public String getArticleImageUrl() {
        String result = null;
        if (images != null) {
            for (MediaImage image : images) {
                if (MediaImage.TYPE_ARTICLE.equals(image.type)) {
                    result = image.href;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Joins genre names with ", ". Example: Drama and Comedy give "Drama, Comedy". A null or empty
     * genres array gives "".
     */
    public String getGenresList() {
        StringBuilder result = new StringBuilder();

        if (genres != null) {
            for (MediaGenre genre: genres) {
                if (result.length() > 0) {
                    result.append(", ");
                }
                result.append(genre.name);
            }
        }

        return result.toString();
    }

    /**
     * Returns the href of the first image in array order that is either a poster or type 1110.
     * Whichever of the two comes first wins.
     */
    public String getPosterUrl() {
        String result = null;
        if (images != null) {
            for (MediaImage image : images) {
                if (MediaImage.TYPE_POSTER.equals(image.type) || MediaImage.TYPE_1110.equals(image.type)) {
                    result = image.href;
                    break;
                }
            }
        }

        return result;
    }

    public boolean isAudio() {
        return isAudio(type);
    }

    public boolean isEreader() {
        return isEreader(type);
    }

    public boolean isSeries() {
        return isSeries(type);
    }
}
