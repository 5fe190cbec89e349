/*
 * Binds each entry of a video collection list and picks the title and subtitle by item type:
 * series show an item count with a singular or plural label, videos a runtime in minutes, audio
 * the artists above the track title, and any other type nothing. The two labels are read in
 * onViewCreated, so bindItem relies on the view having been created first. Title truncation,
 * empty-text hiding and the selection marker work as in the e-book list.
 */
package com.zenritec.rave.ife.details;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.minoza.axdroid.library.util.TimeFormatter;
import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.ui.fragment.CollectionFragment;
import com.zenritec.rave.ife.glide.ImageLoader;
import com.zenritec.rave.ife.model.BaseMedia;
import com.zenritec.rave.ife.model.CollectionItem;
import com.zenritec.rave.ife.util.CompatUtils;

public class VideoCollectionFragment extends CollectionFragment {
	/* Used for selecting plural string for tv series episode */
	private String videosLabel, videoLabel;

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

		if (listener != null) {
			listener.hideLoading();
		}

		videosLabel = getString(R.string.guide_tv_videos);
		videoLabel = getString(R.string.guide_tv_video);
	}

	@Override
	protected void bindItem(CollectionItemHolder holder, CollectionItem item) {

		ImageLoader.loadImage(item.getThumbnailHref(), holder.imageView, holder.progressBar);

		holder.titleView.setVisibility(View.VISIBLE);
		holder.subtitleView.setVisibility(View.VISIBLE);

		String title;
		String subtitle;

		switch (item.type) {
			case BaseMedia.TYPE_SERIES_SINGLE:
			case BaseMedia.TYPE_SERIES:
				title = item.title;
				// The singular label is used only for a count of exactly 1; counts such as 0 or 3
				// use the plural label, each formatted with the count.
				subtitle = String.format(item.totalMediaItems == 1 ? videoLabel : videosLabel, item.totalMediaItems);
				break;
			case BaseMedia.TYPE_VIDEO:
				title = item.title;
				// The runtime is multiplied by 1000 before toMinutes, and the minutes are then
				// formatted with formatCappedMinutes.
				subtitle = TimeFormatter.formatCappedMinutes(TimeFormatter.toMinutes(item.runtimeSeconds * 1000));
				break;
			case BaseMedia.TYPE_AUDIO:
				title = item.artists;
				subtitle = item.title;
				break;
			// Unknown types leave both strings empty, so both views are hidden below.
			default:
				title = "";
				subtitle = "";
		}

		// truncate long titles
		if (TextUtils.isEmpty(title)) {
			holder.titleView.setVisibility(View.GONE);
		} else {
			String truncated = title;
			if (title.length() > 32) {
				// Titles over 32 characters keep their first 31 characters plus the entity.
				truncated = title.substring(0, 31) + "&#8230";
			}
			holder.titleView.setVisibility(View.VISIBLE);
			holder.titleView.setText(CompatUtils.fromHtmlText(truncated));
		}

		if (TextUtils.isEmpty(subtitle)) {
			holder.subtitleView.setVisibility(View.GONE);
		} else {
			holder.subtitleView.setVisibility(View.VISIBLE);
			holder.subtitleView.setText(CompatUtils.fromHtmlText(subtitle));
		}

		holder.progressBar.setVisibility(
				(selectedItem != null && item.mediaId == selectedItem.mediaId) ? View.VISIBLE : View.GONE);
	}
}
