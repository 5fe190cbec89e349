/*
 * Binds each e-book entry of a collection list. It loads the thumbnail, shows the title cut to a
 * fixed length and a page-count subtitle built from a string resource, and shows the holder's
 * progress bar only on the entry whose mediaId matches the selected item. Once the view exists, it
 * asks the listener, if one is attached, to hide its loading state.
 */
package com.zenritec.rave.ife.details;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.ui.fragment.CollectionFragment;
import com.zenritec.rave.ife.glide.ImageLoader;
import com.zenritec.rave.ife.model.CollectionItem;
import com.zenritec.rave.ife.util.CompatUtils;

public class EbookCollectionFragment extends CollectionFragment {

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

		if (listener != null) {
			listener.hideLoading();
		}
	}

	@Override
	protected void bindItem(CollectionItemHolder holder, CollectionItem item) {
		ImageLoader.loadImage(item.getThumbnailHref(), holder.imageView, holder.progressBar);

		holder.titleView.setVisibility(View.VISIBLE);
		holder.subtitleView.setVisibility(View.VISIBLE);

		String title = item.title;
		String subtitle = String.format(getString(R.string.guide_ereader_pages), item.pages);

		// truncate long titles
		if (TextUtils.isEmpty(title)) {
			holder.titleView.setVisibility(View.GONE);
		} else {
			String truncated = title;
			// Titles over 32 characters keep characters 0 to 30 and get the HTML entity appended,
			// so a 40-character title is cut to 31 characters, while one of exactly 32 characters
			// stays whole.
			if (title.length() > 32) {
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

		// The progress bar marks the selected entry and is GONE on every other one, including when
		// selectedItem is null.
		holder.progressBar.setVisibility(
				  (selectedItem != null && item.mediaId == selectedItem.mediaId) ? View.VISIBLE : View.GONE);
	}
}
