/*
 * A paged collection response that holds embedded medias and sub-collections, language data and
 * paging counters. It is mapped from JSON, with the "_embedded" key renamed to embedded.
 */
package com.zenritec.rave.ife.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Collection extends HalModel {
    @JsonProperty("_embedded")
    public CollectionEmbedded embedded;

    @JsonProperty("available_languages")
    public Language[] availableLanguages;

    @JsonProperty("current_language")
    public String currentLanguage;

    public CollectionPage page;

    public class CollectionEmbedded {
        public CollectionItem[] medias;
        public CollectionItem[] mediacollections;
    }

    public class CollectionPage {
        public int number;
        public int size;
        public int totalElements;
        public int totalPages;
    }
}
