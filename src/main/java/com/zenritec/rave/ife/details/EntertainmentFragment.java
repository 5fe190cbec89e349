/*
 * Builds a vertically scrolling list of horizontal rows, with one row for each entertainment
 * submenu item or media guide item in the configured menu. Each row is filled with items fetched
 * from that category's link. Categories are fetched one at a time: each response or error starts
 * the next request. Each result is stored under the category's index in menuCategories, so
 * RowAdapter can bind it to the matching row, and rows without data yet show a progress bar sized
 * to their item shape. Each row's horizontal scroll state is saved when the view is destroyed and
 * restored the next time that row is bound. Taps on items, row titles or the see-all slot reach
 * the hosting activity through EntertainmentNavigator, and isNavigating blocks further taps until
 * the next onResume.
 */
package com.zenritec.rave.ife.details;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.constants.PageType;
import com.zenritec.rave.ife.constants.TextStyle;
import com.zenritec.rave.ife.core.ApiClient;
import com.zenritec.rave.ife.ui.fragment.CategoryFragment;
import com.zenritec.rave.ife.glide.ImageLoader;
import com.zenritec.rave.ife.model.Category;
import com.zenritec.rave.ife.model.Collection;
import com.zenritec.rave.ife.model.CollectionItem;
import com.zenritec.rave.ife.loaders.CollectionRequest;
import com.zenritec.rave.ife.view.CategoryListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import timber.log.Timber;

public class EntertainmentFragment extends CategoryFragment {

    private static final String logTag = EntertainmentFragment.class.getSimpleName();

    /**
     * Loaded results keyed by row index, which is the category's position in menuCategories. A
     * missing key means that row is still loading or its request failed.
     */
    private SparseArray<Pair<Category, CollectionItem[]>> collectionsByRow;
    /**
     * Maps a row index to the inner RecyclerView currently bound to it, with one entry per
     * recycler, so onDestroyView can save each row's scroll position.
     */
    private SparseArray<RecyclerView> rowRecyclers;
    /**
     * Scroll states saved in onDestroyView, keyed by row index. Each is used and removed the first
     * time its row is bound again.
     */
    private SparseArray<Parcelable> savedRowScrollStates;
    /**
     * Queue of categories still to be fetched; loadNextCategory removes from the front until it is
     * empty.
     */
    private ArrayList<Category> categories;
    /**
     * Full list of row categories in display order. Unlike categories it is never consumed, so it
     * defines the row count and the row indices.
     */
    private Category[] menuCategories;
    private RecyclerView rowsRecycler;

    private EntertainmentNavigator navigator;
    private RowAdapter rowAdapter;
    /**
     * Set when a navigation call is made and cleared in onResume, so repeated taps before
     * returning start only one navigation.
     */
    private boolean isNavigating;

    //region lifecycle
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ra_fragment_entertainment, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            navigator = (EntertainmentNavigator) context;
        } catch (ClassCastException e) {
            Timber.e("activity(%s) must implement INavigationCallbacks interface", context.getClass().getSimpleName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate rather than onViewCreated, so loaded rows and saved scroll states
        // survive onDestroyView and a later onViewCreated.
        collectionsByRow = new SparseArray<>();
        savedRowScrollStates = new SparseArray<>();
        rowRecyclers = new SparseArray<>();
        rowAdapter = new RowAdapter();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rowsRecycler = view.findViewById(R.id.ra_entertainment_recycler_view);

        // Only the first view creation loads data; when rows are already stored, a recreated view
        // just reattaches the existing adapter.
        if (collectionsByRow.size() == 0) {
            final Category[] menuItems = App.getAppState().getConfiguration().menuItems;
            if (menuItems == null || menuItems.length == 0) { return; }

            categories = new ArrayList<>();
            // Entertainment entries contribute their submenu items as separate rows, media guide
            // entries become one row themselves, and any other entry is skipped. For example, an
            // entertainment entry with three submenu items followed by a media guide entry gives
            // four rows.
            for (Category c: menuItems) {
                if (c.getType().isEntertainment() && c.submenuItems != null) {
                    Collections.addAll(categories, c.submenuItems);
                } else if (c.getType().isMediaGuide()) {
                    categories.add(c);
                }
            }

            // Copies the list before loading starts, since loadNextCategory empties categories as
            // it fetches.
            menuCategories = new Category[categories.size()];
            for (int i=0; i<categories.size(); i++) {
                menuCategories[i] = categories.get(i);
            }

            // Starts the sequential fetch chain; until its result arrives, each row is bound as
            // loading.
            loadNextCategory();
        }

        rowsRecycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        rowsRecycler.setAdapter(rowAdapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The row index is the key, so each bound row saves its own state.
        int rows = rowRecyclers.size();
        for (int i=0; i<rows; i++) {
            // The saved state is keyed by row index, matching the lookup in bindRow.
            savedRowScrollStates.put(rowRecyclers.keyAt(i), rowRecyclers.valueAt(i).getLayoutManager().onSaveInstanceState());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isNavigating = false;
        if (host != null) {
            // The toolbar shows the category's text, or an empty title when no category is set.
            host.configureToolBar(TextStyle.TEXT_MENU, category == null ? "" : category.text, View.VISIBLE);
            host.onCategoryChanged(category);
        }
    }

    @Override
    public void onDestroy() {
        rowRecyclers = null;
        navigator = null;
        savedRowScrollStates = null;
        super.onDestroy();
    }
    //endregion

    protected void onCollectionLoaded(final Category category, final Collection collection) {
        // Picks medias when present, otherwise mediacollections, otherwise an empty array. A
        // collection with no embedded data therefore still gets an entry, and its row drops the
        // spinner and shows only the see-all slot.
        final CollectionItem[] newItems;
        if (collection.embedded != null && collection.embedded.medias != null) {
            newItems = collection.embedded.medias;
        } else if (collection.embedded != null && collection.embedded.mediacollections != null) {
            newItems = collection.embedded.mediacollections;
        } else {
            newItems = new CollectionItem[0];
        }

        // The key is the category's row in the menu, so a failed category leaves its own row empty.
        collectionsByRow.put(Arrays.asList(menuCategories).indexOf(category), new Pair<>(category, newItems));
        // Rebinds every row, because the result may belong to any row index, not only the last
        // one.
        rowAdapter.notifyDataSetChanged();
    }

    private void loadNextCategory() {
        // An empty queue ends the fetch chain.
        if (categories.size() == 0) { return; }
        loadCollection(categories.remove(0));
    }

    private void loadCollection(final Category category) {
        // Cancels any request still queued under this fragment's tag, so at most one of its
        // collection requests is pending at a time.
        ApiClient.cancelAll(logTag);
        String href = category.getLinkHref();
        // Both the success and error callbacks call loadNextCategory, so one failing category does
        // not stop the rows after it from loading.
        ApiClient.enqueueTagged(new CollectionRequest(href, new Response.Listener<Collection>() {
            @Override
            public void onResponse(Collection response) {
                onCollectionLoaded(category, response);
                loadNextCategory();
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed category gets no collectionsByRow entry, so its row keeps showing its
                // progress bar.
                ApiClient.peekInstance().onRequestError(error);
                if (error.getMessage() != null) { Timber.i(error, error.getMessage()); }
                loadNextCategory();
            }
        }), logTag);
    }

    private void openCategory(Category category) {
        // Guards against starting a second navigation before the first one completes
        if (!isNavigating) {
            isNavigating = true;
            if (navigator != null) {
                navigator.onCategorySeeAll(category);
            }
        }
    }

    private void openCollectionItem(CollectionItem collectionItem, Category category) {
        if (!isNavigating) {
            isNavigating = true;
            if (navigator != null) {
                navigator.onCollectionItemSelected(collectionItem, category);
                collectionItem.category = category;
            }
        }
    }

    /**
     * Hides both scroll arrows of a row; it is called on every bind of the row and on every scroll
     * of its list.
     */
    private void hideScrollButtons(RowHolder vh) {
        if (vh != null && vh.rowRecycler != null) {
            vh.scrollLeftButton.setVisibility(View.GONE);
            vh.scrollRightButton.setVisibility(View.GONE);
        }
    }

    /**
     * One row: title, progress bar and a horizontal inner RecyclerView with its own
     * CollectionItemAdapter, plus scroll listeners tied to this holder.
     */
    public class RowHolder extends RecyclerView.ViewHolder {

        ProgressBar progressBar;
        RecyclerView rowRecycler;
        CollectionItemAdapter itemAdapter;
        ImageView scrollLeftButton;
        ImageView scrollRightButton;

        RowScrollListener scrollListener;
        RowScrollClickListener clickListener;

        TextView titleView;
        LinearLayout titleClickable;


        RowHolder(View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.ra_entertainment_recycler_progress);
            rowRecycler = itemView.findViewById(R.id.ra_entertainment_recycler_view);
            rowRecycler.setHasFixedSize(true);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            rowRecycler.setLayoutManager(layoutManager);

            // A freshly inflated row has no adapter, so this creates one CollectionItemAdapter per
            // holder; the else branch reuses an adapter already set.
            if (rowRecycler.getAdapter() == null) {
                itemAdapter = new CollectionItemAdapter();
                rowRecycler.setAdapter(itemAdapter);
            } else {
                itemAdapter = (CollectionItemAdapter) rowRecycler.getAdapter();
            }

            scrollLeftButton = itemView.findViewById(R.id.ra_entertainment_item_scroll_left);
            scrollRightButton = itemView.findViewById(R.id.ra_entertainment_item_scroll_right);


            // Both listeners keep a reference to this holder, so they act on whichever row it
            // currently shows.
            scrollListener = new RowScrollListener(this);
            clickListener = new RowScrollClickListener(this);

            rowRecycler.addOnScrollListener(scrollListener);
            scrollLeftButton.setOnClickListener(clickListener);
            scrollRightButton.setOnClickListener(clickListener);

            titleView = itemView.findViewById(R.id.ra_entertainment_title);
            titleClickable= itemView.findViewById(R.id.ra_entertainment_title_clickable);
        }
    }

    /**
     * Feeds a row's horizontal list: up to maxItems real items followed by one see-all slot.
     */
    public class CollectionItemAdapter extends RecyclerView.Adapter {

        private CollectionItem[] items;
        private Category category;
        /**
         * Cap on real items shown per row; in a capped row the see-all slot takes position
         * maxItems.
         */
        private final int maxItems = 10;


        void setItems(CollectionItem[] collectionItems, Category category) {
            // With 3 items, the array is copied to length 4 with a null last slot. With 12 items,
            // the array is used as is and getItemCount caps the row at 11 positions.
            if (collectionItems.length <= maxItems) {
                // The extra empty slot at the end holds the "see all" entry
                items = Arrays.copyOf(collectionItems, collectionItems.length + 1);
            } else {
                items = collectionItems;
            }
            this.category = category;
        }

        @Override
        public int getItemCount() {
            //workaround to always have the see all holder as last one
            if (items == null) return 0;
            // Example: 12 stored items give 11 positions, with 0 to 9 as items and 10 as see-all.
            // Three real items plus the null slot give 4 positions.
            return items.length > maxItems ? maxItems + 1 : items.length;
        }

        class CollectionItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            private final ImageView imageView;
            private final View seeAllView;
            /**
             * Adapter position of the bound cell, set in bindItem and used to find the tapped item
             * in items.
             */
            private int position;

            CollectionItemHolder(final View root) {
                super(root);
                seeAllView = root.findViewById(R.id.ra_collection_see_all);
                imageView = root.findViewById(R.id.ra_collection_image);

                imageView.setOnClickListener(this);
                seeAllView.setOnClickListener(this);
            }

            void setPosition(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                if (navigator != null) {
                    // A tap on the see-all view opens the whole category; a tap on the image opens
                    // the item at the bound position.
                    if (v.getId() == seeAllView.getId()) {
                        openCategory(category);
                    } else {
                        openCollectionItem(items[position], category);
                    }
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            // The view type is the layout resource itself, so onCreateViewHolder inflates it
            // directly. Audio categories use the square layout and others the rectangular one.
            // category is set together with items in setItems, and no positions exist before that.
            return category.getType().equals(PageType.AUDIO) ?
                R.layout.ra_item_view_entertainment_square: R.layout.ra_item_view_entertainment_rect;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((CollectionItemHolder) holder, position);
        }

        public CollectionItemHolder createItemHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);
            return new CollectionItemHolder(view);
        }

        public void bindItem(final CollectionItemHolder holder, final int position) {

            holder.setPosition(position);

            // The see-all slot is position maxItems in a capped row, or the last, null slot in a
            // short row; with 3 real items it is position 3. Every other position loads that
            // item's thumbnail.
            if (position == maxItems || (items.length <= maxItems && position == items.length - 1)) {
                holder.seeAllView.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the space the image takes up in the cell.
                holder.imageView.setVisibility(View.INVISIBLE);
            } else {
                holder.seeAllView.setVisibility(View.GONE);
                holder.imageView.setVisibility(View.VISIBLE);

                CollectionItem collectionItem = items[position];
                ImageLoader.loadFadeImage(holder.imageView, collectionItem.getThumbnailHref());
            }
        }
    }

    /**
     * Outer adapter with one row per entry in menuCategories; rows exist before their data has
     * loaded.
     */
    public class RowAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            return menuCategories == null ? 0 : menuCategories.length;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createRowHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            bindRow((RowHolder) holder, position);
        }

        public RowHolder createRowHolder(ViewGroup parent, int viewType) {
            return new RowHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.ra_item_view_entertainment_row, parent, false));
        }

        public void bindRow(final RowHolder vh, final int position) {
            // Rows are matched to data by position, which equals the category's index in
            // menuCategories.
            Pair<Category, CollectionItem[]> pair = collectionsByRow.get(position);

            if (pair != null) {
                final Category category = pair.first;
                final CollectionItem[] items = pair.second;
                vh.progressBar.setVisibility(View.GONE);
                vh.rowRecycler.setVisibility(View.VISIBLE);
                // Records this row's recycler under its position so its scroll state can be saved
                // later; a recycled holder's recycler leaves the row it showed before.
                if (rowRecyclers.indexOfValue(vh.rowRecycler) >= 0) {
                    rowRecyclers.removeAt(rowRecyclers.indexOfValue(vh.rowRecycler));
                }
                rowRecyclers.put(position, vh.rowRecycler);
                // Each bind replaces the inner list and refreshes it fully.
                vh.itemAdapter.setItems(items, category);
                vh.itemAdapter.notifyDataSetChanged();

                vh.titleClickable.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openCategory(category);
                    }
                });

                // A saved scroll state is applied once and then deleted, so later rebinds of this
                // row do not jump back to it.
                if (savedRowScrollStates.get(vh.getAdapterPosition()) != null) {
                    vh.rowRecycler.getLayoutManager().onRestoreInstanceState(savedRowScrollStates.get(vh.getAdapterPosition()));
                    savedRowScrollStates.delete(vh.getAdapterPosition());
                }
            } else {
                vh.progressBar.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams layoutParams = vh.progressBar.getLayoutParams();

                // The placeholder takes the height the row's items will have: audio rows use the
                // item width, as their cells are square, and other rows use the item height.
                int heightId = menuCategories[position].getType().equals(PageType.AUDIO) ?
                    R.dimen.ra_collection_item_width : R.dimen.ra_collection_item_height;
                layoutParams.height = getResources().getDimensionPixelSize(heightId);
                vh.progressBar.setLayoutParams(layoutParams);
                vh.rowRecycler.setVisibility(View.GONE);
            }

            // The title comes from menuCategories, so it shows while the row is still loading.
            vh.titleView.setText(menuCategories[position].text);
            hideScrollButtons(vh);
        }


    }

    /**
     * Hides the row's scroll arrows as soon as its list moves.
     */
    public class RowScrollListener extends RecyclerView.OnScrollListener {

        private final RowHolder rowHolder;

        RowScrollListener(RowHolder rowHolder) {
            this.rowHolder = rowHolder;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            hideScrollButtons(rowHolder);
        }
    }

    public class RowScrollClickListener implements View.OnClickListener {

        private final RowHolder rowHolder;

        RowScrollClickListener(RowHolder rowHolder) {
            this.rowHolder = rowHolder;
        }

        @Override
        public void onClick(View v) {
            // Moves by one visible span. With items 2 to 5 visible, delta is 3: left goes to -1,
            // clamped to position 0, and right goes to position 8, capped at the item count.
            GridLayoutManager glm = ((GridLayoutManager) rowHolder.rowRecycler.getLayoutManager());
            int first = glm.findFirstVisibleItemPosition();
            int last = glm.findLastVisibleItemPosition();
            int delta = last - first;
            int lastItemPosition = glm.getItemCount();

            if (v.getId() == R.id.ra_entertainment_item_scroll_left) {
                first -= delta;

                if (first < 0) { first = 0; }
                rowHolder.rowRecycler.smoothScrollToPosition(first);
            } else if (v.getId() == R.id.ra_entertainment_item_scroll_right) {
                last += delta;

                if (last > lastItemPosition) { last = lastItemPosition; }
                rowHolder.rowRecycler.smoothScrollToPosition(last);
            }
        }
    }

    /**
     * Implemented by the hosting activity; onAttach casts the context to it and logs, rather than
     * failing, when the cast does not succeed.
     */
    public interface EntertainmentNavigator extends CategoryListener {

        void onCollectionItemSelected(CollectionItem collectionItem, Category category);
        void onCategorySeeAll(Category category);
    }
}
