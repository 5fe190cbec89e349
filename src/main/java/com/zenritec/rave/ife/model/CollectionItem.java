/*
 * A list entry for a media item or a collection, deserialized from JSON. It resolves its "self"
 * link, picks poster and thumbnail images by type, and detects a non-trailer MKV asset.
 */
package com.zenritec.rave.ife.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenritec.rave.ife.constants.FileTypeChecker;

public class CollectionItem extends HalModel {
    private static final String LINK_KEY = "self";

    public MediaGenre[] genres;
    public MediaTag[] tags;
    public String title;
    public String author;
    public String synopsis;
    public MediaImage[] images;
    public String type;
    public String publisher;
    public int pages;
    public Category category;
    public MediaAsset[] assets;
    public int runtimeSeconds;
    public String artists;

    @JsonProperty("display_date")
    public String displayDate;

    @JsonProperty("media_id")
    public int mediaId;

    @JsonProperty("total_media_items")
    public int totalMediaItems;


    /**
     * Returns null when links is absent or has no "self" entry.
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

    /**
     * Returns the href of the first image in array order that is a poster or type 1110. It returns
     * null when there is none.
     */
    public String getPosterHref() {
        if (images != null && images.length > 0) {
            for (MediaImage image : images) {
                if (MediaImage.TYPE_POSTER.equals(image.type) || MediaImage.TYPE_1110.equals(image.type)) {
                    return image.href;
                }
            }
        }

        return null;
    }

    /**
     * Prefers the first thumbnail or type 444 image. It falls back to the poster lookup only when
     * images is non-empty, so it returns null for null or empty images, or when neither kind
     * exists.
     */
    public String getThumbnailHref() {
        if (images != null && images.length > 0) {
            for (MediaImage image : images) {
                if (MediaImage.TYPE_THUMBNAIL.equals(image.type) || MediaImage.TYPE_444.equals(image.type)) {
                    return image.href;
                }
            }

            return getPosterHref();
        }

        return null;
    }

    /**
     * True when any non-trailer asset's encode passes FileTypeChecker.isMkv. Trailers are skipped
     * even when they are MKV.
     */
    public boolean hasMovieAsset() {
        if (assets != null && assets.length > 0) {
            for (MediaAsset asset : assets) {
                if (!asset.trailer && FileTypeChecker.isMkv(asset.encode)) {
                    return true;
                }
            }
        }

        return false;
    }
}
