/*
 * Loads a collection from the link in the home widget model and shows its items as a horizontal
 * row of thumbnails. startWidgetCheckAndInit sets the title and starts the request, and the
 * response goes to showCollection. showCollection picks the item array, installs a fresh
 * CollectionAdapter and marks the widget checked. An error or an empty result marks it unchecked
 * instead. The adapter and its holders read the shared items field at bind and click time. A tap
 * on a thumbnail sends that CollectionItem to the base listener, while a tap on the single image
 * sends the string "pair".
 */
package com.zenritec.rave.ife.view.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.core.ApiClient;
import com.zenritec.rave.ife.glide.ImageLoader;
import com.zenritec.rave.ife.loaders.CollectionRequest;
import com.zenritec.rave.ife.model.BaseMedia;
import com.zenritec.rave.ife.model.Collection;
import com.zenritec.rave.ife.model.CollectionItem;
import com.zenritec.rave.ife.model.HomeWidget;
import com.zenritec.rave.ife.util.CompatUtils;
import com.zenritec.rave.ife.view.RaveTextView;
import com.zenritec.rave.ife.logging.Logger;

/**
 * CollectionWidget is responsible for downloading data from  CollectionRequest api and displaying a proper view.
 */

public class CollectionWidget extends BaseWidget implements View.OnClickListener {

    /**
     * Used as the tag when the collection request is enqueued, so every request from this widget
     * carries the class's simple name.
     */
    private static final String logTag = CollectionWidget.class.getSimpleName();
    private ImageView singleImage;
    private RaveTextView titleText;
    private RecyclerView collectionRecycler;

    /**
     * Written only by showCollection. It is null until the first response arrives, and the adapter
     * treats null as zero items.
     */
    private CollectionItem[] items;

    public CollectionWidget(Context context, HomeWidget widgetModel) {
        super(context, widgetModel);
    }

    @Override
    public void startWidgetCheckAndInit() {
        // Without a model or its text, nothing is loaded and the widget reports unchecked.
        if (mWidgetModel != null && mWidgetModel.text != null) {
            titleText.setText(CompatUtils.fromHtmlText(mWidgetModel.text));
            loadCollection();
        } else {
            setChecked(false);
        }
    }

    /**
     * Routes the result: a multi-image result goes through setChecked, any other through
     * updateState. The only caller passes true, true, so the widget ends up checked.
     */
    private void applyState(boolean isMultiImage, boolean isActive) {
        if (isMultiImage) {
            setChecked(isActive);
        } else {
            updateState(isActive);
        }
    }

    private void loadCollection() {
        // use input param
        String collectionSelf = mWidgetModel.getLinkHref();

        // The request targets the model's link href. Success hands the parsed Collection to
        // showCollection, and any Volley error marks the widget unchecked.
        CollectionRequest collectionRequest = new CollectionRequest(collectionSelf,
                new Response.Listener<Collection>() {

                    @Override
                    public void onResponse(Collection collection) {
                        showCollection(collection);
                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                setChecked(false);
            }
        });

        ApiClient.enqueueTagged(collectionRequest, logTag);
    }

    private void showCollection(Collection collection) {
        // medias take priority over mediacollections. If embedded holds 3 medias and 2
        // subcollections, only the 3 medias become thumbnails. If neither array is present, an
        // empty array is stored so the length check below never sees null.
        if (collection.embedded != null && collection.embedded.medias != null) {
            items = collection.embedded.medias;
        } else if (collection.embedded != null && collection.embedded.mediacollections != null) {
            items = collection.embedded.mediacollections;
        } else {
            items = new CollectionItem[0];
        }

        if (items.length != 0) {
            // create and set adapter with new data
            CollectionAdapter newCollectionAdapter = new CollectionAdapter();
            // A new adapter is built for each response instead of notifying the old one. It reads
            // the items field directly, so it shows the array just stored. The recycler then takes
            // the place of the single image view.
            collectionRecycler.setAdapter(newCollectionAdapter);
            collectionRecycler.setVisibility(VISIBLE);
            singleImage.setVisibility(GONE);
            applyState(true, true);
        } else {
            // An embedded section with no items is treated the same as a failed load.
            setChecked(false);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with the removal in onDetachedFromWindow, so the single image has a click
        // listener only while attached.
        singleImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (mBaseListener != null) {
            // The single image reports the fixed string "pair" rather than a collection item.
            mBaseListener.onWidgetPressed(this, "pair");
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        singleImage.setOnClickListener(null);
    }

    @Override
    protected void setupLayout(Context context) {
        // inflate the widget layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.ra_view_featured_widget, this, true);

        // link views
        singleImage = (ImageView) findViewById(R.id.ra_widget_single_image);
        titleText = (RaveTextView) findViewById(R.id.ra_widget_title);
        collectionRecycler = (RecyclerView) findViewById(R.id.ra_widget_recycler_view);
        // Items run in one horizontal row. Nested scrolling is turned off so the row does not join
        // in nested scrolling with an enclosing scroll container.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        collectionRecycler.setLayoutManager(mLayoutManager);
        collectionRecycler.setNestedScrollingEnabled(false);
    }

    private class CollectionAdapter extends RecyclerView.Adapter<CollectionItemHolder> {
        @Override
        public int getItemCount() {
            return items == null ? 0 : items.length;
        }

        @Override
        public int getItemViewType(int position) {
            // Audio items get the square layout and all others the rectangular one. A position
            // past the end, or a null array, also falls back to square.
            boolean isSquareView = items == null
                    || items.length <= position
                    || BaseMedia.isAudio(items[position].type)
                    ;

            // The layout resource id itself is the view type, so createHolder can inflate viewType
            // directly.
            return (isSquareView)
                    ? R.layout.ra_item_view_entertainment_square
                    : R.layout.ra_item_view_entertainment_rect;
        }

        @Override
        public CollectionItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }


        @Override
        public void onBindViewHolder(CollectionItemHolder holder, int position) {
            bindHolder(holder, position);
        }

        public CollectionItemHolder createHolder(ViewGroup parent, int viewType) {

            // create a new view
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View ccInfo = inflater.inflate(viewType, parent, false);

            // set the view's size, margins, paddings and layout parameters
            CollectionItemHolder vh = new CollectionItemHolder(ccInfo);
            // This widget shows only the image, so the progress, title and subtitle views start
            // hidden.
            vh.progressBar.setVisibility(View.GONE);
            vh.titleView.setVisibility(View.GONE);
            vh.subtitleView.setVisibility(View.GONE);

            int itemHeight = parent.getContext().getResources().getDimensionPixelSize(R.dimen.ra_featured_widget_item_height);
            int itemWidth = parent.getContext().getResources().getDimensionPixelSize(R.dimen.ra_featured_widget_item_width);
            ViewGroup.LayoutParams lp = vh.imageView.getLayoutParams();
            // A square item is as wide as it is high. With a height of 120 px and a width of 200
            // px, an audio item becomes 120 by 120 and any other item 200 by 120.
            lp.width = viewType == R.layout.ra_item_view_entertainment_square ? itemHeight : itemWidth;
            lp.height = itemHeight;
            vh.imageView.setScaleType(ImageView.ScaleType.CENTER);
            vh.imageView.setLayoutParams(lp);


            return vh;
        }


        public void bindHolder(CollectionItemHolder holder, int position) {

            // Returns without binding when the position no longer fits the current items array.
            if (items == null || items.length <= position) {
                return;
            }
            CollectionItem currItem = items[position];

            // Binding only loads the thumbnail into the image view, passing the holder's progress
            // bar along.
            if (holder == null || currItem == null) {
                return;
            }

            // load image
            ImageLoader.loadImage(currItem.getThumbnailHref(), holder.imageView, holder.progressBar);
        }
    }

    private class CollectionItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView imageView;
        final TextView titleView;
        final TextView subtitleView;
        final ProgressBar progressBar;

        CollectionItemHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.ra_collection_image);
            titleView = (TextView) view.findViewById(R.id.ra_collection_text);
            subtitleView = (TextView) view.findViewById(R.id.ra_collection_sub_text);
            progressBar = (ProgressBar) view.findViewById(R.id.ra_collection_item_progress);
            // The whole item view is the click target, and the holder handles the click itself.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // The item at this index of items is passed to the listener. It is looked up when the
            // click happens; a position that is unresolved or past the items is ignored.
            Logger.debug("Selected collection item: %d", position);
            if (position == RecyclerView.NO_POSITION || position >= items.length) {
                return;
            }
            CollectionItem collectionItem = items[position];
            if (mBaseListener != null) {
                mBaseListener.onWidgetPressed(CollectionWidget.this, collectionItem);
            }
        }
    }
}
