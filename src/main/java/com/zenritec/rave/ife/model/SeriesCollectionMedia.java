/*
 * Series collection read from JSON: collection id and item count, trailers, seasons, embedded
 * episodes and HAL-style links. Helpers build a season URL, pick the first episode and pick a
 * trailer.
 */
package com.zenritec.rave.ife.model;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenritec.rave.ife.constants.FileTypeChecker;

public class SeriesCollectionMedia extends BaseMedia {

    @JsonProperty("collection_id")
    public int collectionId;
    @JsonProperty("total_media_items")
    public int totalMediaItems;
    public MediaAsset[] trailers;
    @JsonProperty("available_seasons")
    public Season[] availableSeasons;
    @JsonProperty("_embedded")
    public SeriesCollectionEmbedded embedded;
    @JsonProperty("_links")
    public SeriesLinks links;

    public class SeriesLinks {

        public Link self;
        public Link season;
        public Link language;
    }

    public class SeriesCollectionEmbedded {
        public Media[] medias;
    }

    public String getSeasonLink(String season) {
        // Fills the "{&season}" placeholder in the season link; for example, season "3" turns
        // "...{&season}" into "...&season=3". links and links.season must be non-null.
        return links.season.href.replace("{&season}", "&season=" + season);
    }

    public Media getSingleEpisode() {
        if (embedded == null || embedded.medias == null || embedded.medias.length == 0) {
            return null;
        }

        // Returns the first embedded media, or null when there is none.
        return embedded.medias[0];
    }

    public MediaAsset getTrailerAsset() {
        if (trailers == null || !(trailers.length > 0)) return null;
        for (MediaAsset trailer : trailers) {
            // Only an asset flagged as a trailer with an MKV encode qualifies, and the first match
            // wins.
            if (trailer.trailer && FileTypeChecker.isMkv(trailer.encode)) {
                // Gives the trailer the series title when its own title is empty, changing that
                // asset in place.
                if (TextUtils.isEmpty(trailer.title)) trailer.title = title;
                return trailer;
            }
        }
        return null;
    }
}
