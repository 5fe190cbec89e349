/*
 * A media item mapped from JSON that selects its assets by encode type and expands play sequences
 * into a playable list. createMediasList fills sortedMedias with one single-asset Media per
 * play-sequence slot, taking a MKV or MP4 asset from assets or building an advertisement asset
 * from playSequenceAssets. Without play sequences the item itself is the list. The asset getters
 * scan assets in array order through FileTypeChecker and return the first match, and several fill
 * an empty asset title from the media title.
 */
package com.zenritec.rave.ife.model;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenritec.rave.ife.constants.FileTypeChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Media extends BaseMedia {
	@JsonProperty(value = "_links")
	public MediaLink links;
	@JsonProperty(value = "play_sequence")
	public MediaPlaySequence[] playSequences;
	@JsonProperty(value = "play_sequence_assets")
	public MediaPlaySequenceAsset[] playSequenceAssets;
	@JsonProperty(value = "media_id")
	public long mediaId;
	@JsonProperty(value = "volume_number")
	public String volumeNumber;
	public int pages;
	public String authors;
	@JsonProperty(value = "episode_number")
	public int episodeNumber;
	@JsonProperty(value = "publication_date")
	public String publicationDate;
	public String publisher;
	@JsonProperty(value = "release_date")
	public String releaseDate;
	@JsonProperty(value = "display_date")
	public String displayDate;
	public MediaAsset[] assets;
	/**
	 * Filled only by createMediasList and empty until it runs.
	 */
	public ArrayList<Media> sortedMedias = new ArrayList<Media>();

	/**
	 * Orders by track number, with null entries first.
	 */
	private Comparator<MediaAsset> COMPARE_BY_TRACK = new Comparator<MediaAsset>() {
		@Override
		public int compare(MediaAsset lhs, MediaAsset rhs) {
			if (lhs == null && rhs != null) {
				return -1;
			} else if (lhs != null && rhs == null) {
				return 1;
			} else if (lhs == null && rhs == null) {
				return 0;
			} else {
				return Integer.valueOf(lhs.track).compareTo(Integer.valueOf(rhs.track));
			}
		}
	};

	/**
	 * Static because sortByEpisodeNumber is static; null entries sort first, then by ascending
	 * episodeNumber.
	 */
	private static Comparator<Media> COMPARE_BY_EPISODE_NUMBER = new Comparator<Media>() {
		@Override
		public int compare(Media lhs, Media rhs) {
			if (lhs == null && rhs != null) {
				return -1;
			} else if (lhs != null && rhs == null) {
				return 1;
			} else if (lhs == null && rhs == null) {
				return 0;
			} else {
				return Integer.valueOf(lhs.episodeNumber).compareTo(Integer.valueOf(rhs.episodeNumber));
			}
		}
	};

	/**
	 * Arrays.asList is backed by items, so sorting the list also reorders the caller's array;
	 * sorted then receives a copy of that order. A null input returns null.
	 */
	private MediaAsset[] sort(MediaAsset[] items) {
		MediaAsset[] sorted = null;
		if (items != null) {
			sorted = new MediaAsset[items.length];
			List<MediaAsset> itemsList = Arrays.asList(items);
			Collections.sort(itemsList, COMPARE_BY_TRACK);
			itemsList.toArray(sorted);
		}
		return sorted;
	}

	/**
	 * Sorts the given list itself in place before copying it out; a null list returns null.
	 */
	public static Media[] sortByEpisodeNumber(List<Media> medias) {
		Media[] sortedMedias = null;
		if (medias != null) {
			sortedMedias = new Media[medias.size()];
			Collections.sort(medias, COMPARE_BY_EPISODE_NUMBER);
			medias.toArray(sortedMedias);
		}
		return sortedMedias;
	}

	public void createMediasList() {
		if (playSequences != null && playSequences.length > 0) {
			// Clearing first lets repeated calls rebuild the list instead of appending to it.
			sortedMedias.clear();
			// A fixed-size list of nulls with one slot more than there are sequences, filled by
			// set at playbackOrder - 1; orders "1" and "2" land in slots 0 and 1. A later sequence
			// with the same order overwrites the slot.
			List<Media> mediasList = Arrays.asList(new Media[playSequences.length + 1]);
			for (MediaPlaySequence playSequence : playSequences) {
				boolean sequenceFound = false;
				// Regular assets are tried first: the first asset in array order whose id equals
				// any of the sequence's encode ids and whose encode is MKV or MP4.
				for (MediaAsset asset : assets) {
					for (Encodes encode : playSequence.encodes) {
						if (asset.assetId.equals(encode.assetId) && (FileTypeChecker.isMkv(asset.encode) || FileTypeChecker.isMp4(asset.encode))) {
							sequenceFound = true;
							// The matched asset is the same object held in this Media's assets, so
							// the flag is written on it.
							asset.advertisement = false;
							int order = Integer.parseInt(playSequence.playbackOrder) - 1;
							Media media = new Media();
							media.title = this.title;
							media.assets = new MediaAsset[] { asset };
							media.mediaId = this.mediaId;
							media.episodeNumber = this.episodeNumber;
							mediasList.set(order, media);
							break;
						}
					}
					if (sequenceFound) {
						break;
					}
				}

				// otherwise look in the play sequence assets and build an advertisement asset from them
				if (!sequenceFound) {
					for (MediaPlaySequenceAsset sequenceAsset : playSequenceAssets) {
						for (Encodes encode : playSequence.encodes) {
							if (sequenceAsset.assetId.equals(encode.assetId) && (FileTypeChecker.isMkv(sequenceAsset.encode) || FileTypeChecker.isMp4(sequenceAsset.encode))) {
								sequenceFound = true;

								// The advertisement copy takes only playback fields; tracks,
								// title, pages and the rest stay unset.
								MediaAsset asset = new MediaAsset();

								asset.trailer = sequenceAsset.trailer;
								asset.runtime = sequenceAsset.runtime;
								asset.runtimeSeconds = sequenceAsset.runtimeSeconds;

								asset.assetId = sequenceAsset.assetId;

								asset.encrypted = sequenceAsset.encrypted;
								asset.playUrl = sequenceAsset.playUrl;
								asset.tokenUrl = sequenceAsset.tokenUrl;
								asset.encode = sequenceAsset.encode;

								asset.advertisement = true;
								// Playback controls come from the sequence, not from the asset.
								asset.playbackControls = playSequence.playbackControls;
								int order = Integer.parseInt(playSequence.playbackOrder) - 1;
								Media media = new Media();
								media.title = this.title;
								media.assets = new MediaAsset[] { asset };
								media.mediaId = this.mediaId;
								media.episodeNumber = this.episodeNumber;
								mediasList.set(order, media);
								break;
							}
						}
						if (sequenceFound) {
							break;
						}
					}
				}
			}
			// Slots no sequence filled, such as the extra last one when orders run 1 to n, stay
			// null and are skipped, so the result is compact and in playback order.
			for (int index = 0; index < mediasList.size(); index++) {
				if (mediasList.get(index) != null) {
					sortedMedias.add(mediasList.get(index));
				}
			}

		} else if (assets != null && assets.length > 0) {
			// Without sequences the item stands for itself, added once however often this runs;
			// with neither sequences nor assets the list is left as it is.
			if (sortedMedias.isEmpty()) {
				sortedMedias.add(this);
			}
		}
	}

	public MediaAsset[] getSortedTracks() {
		// Goes through sort, so the assets field is reordered by track as well.
		return sort(assets);
	}
	
	public MediaAsset getTrailerAsset() {
		if (assets != null && assets.length > 0) {
			for (MediaAsset asset : assets) {
				// Trailers accept MKV or Rave encodes, while getMovieAsset accepts MKV or MP4
				// assets that are not trailers.
				if (asset.trailer && (FileTypeChecker.isMkv(asset.encode) || FileTypeChecker.isRave(asset.encode))) {
					// Writes the media title into the asset itself when it has none, so later
					// readers of that asset see it too.
					asset.title = TextUtils.isEmpty(asset.title) ? title : asset.title;
					return asset;
				}
			}
		}

		return null;
	}

	public MediaAsset getMovieAsset() {
		if (assets != null && assets.length > 0) {
			for (MediaAsset asset : assets) {
				if (!asset.trailer && (FileTypeChecker.isMkv(asset.encode) || FileTypeChecker.isMp4(asset.encode))) {
					asset.title = TextUtils.isEmpty(asset.title) ? title : asset.title;
					return asset;
				}
			}
		}
		
		return null;
	}
	
	public MediaAsset getPublication() {
		if (assets != null && assets.length > 0) {
			for (MediaAsset asset : assets) {
				// Needs a non-empty playUrl as well as an HTML encode; getHtmlContent applies the
				// same test.
				if (!TextUtils.isEmpty(asset.playUrl) && FileTypeChecker.isHtml(asset.encode)) {
					return asset;
				}
			}
		}

		return null;
	}

	public MediaAsset getPDFAsset() {
		if (assets != null && assets.length > 0) {
			for (MediaAsset asset : assets) {
				// Same test as getPublication but for PDF encodes; isNativePdf reports whether
				// this finds an asset.
				if (!TextUtils.isEmpty(asset.playUrl) && FileTypeChecker.isPdf(asset.encode)) {
					return asset;
				}
			}
		}

		return null;
	}
	
	public MediaAsset getCentricAsset() {
		if (assets != null && assets.length > 0) {
			for (MediaAsset asset : assets) {
				// A non-trailer with a Rave encode, its title filled as in getTrailerAsset.
				if (!asset.trailer && (FileTypeChecker.isRave(asset.encode))) {
					asset.title = TextUtils.isEmpty(asset.title) ? title : asset.title;
					return asset;
				}
			}
		}
		return null;
	}
	
	public MediaAsset getHtmlContent() {
		if (assets != null && assets.length > 0) {
			for (MediaAsset asset : assets) {
				if (FileTypeChecker.isHtml(asset.encode) && !TextUtils.isEmpty(asset.playUrl)) {
					return asset;
				}
			}
		}
		return null;
	}

	public boolean hasNewsText(){
		return getHtmlContent() != null;
	}
	
	public boolean hasNewsMovie() {
		return getMovieAsset() != null;
	}
	
	public boolean isNativePdf() {
		if (assets != null && assets.length > 0) {
			for (MediaAsset asset : assets) {
				if (FileTypeChecker.isPdf(asset.encode) && !TextUtils.isEmpty(asset.playUrl)) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public class MediaLink {
		public Link self;
	}

	public String getSelfLink() {
		// Null when the _links object or its self link is missing.
		return (links != null && links.self != null) ? links.self.href : null;
	}
}
