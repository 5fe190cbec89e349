/*
 * Shows a category's collection as a grid of items fetched from the API, with a dropdown filter
 * menu over the category's genres. onCreate reads the column count, derives the item size, creates
 * the adapter and, when setCategory was called first, orders the genres and starts the first load.
 * onCreateView then wires the filter menu, grid and overlay to that state. Picking a different
 * genre stores it, retitles the toolbar and reloads; each load first cancels the requests tagged
 * TAG, so only the latest response is applied. Subclasses fill each item through bindItem, and
 * taps are passed to the CollectionView listener.
 */
package com.zenritec.rave.ife.ui.fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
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
import com.zenritec.rave.ife.constants.DisplayMode;
import com.zenritec.rave.ife.constants.TextStyle;
import com.zenritec.rave.ife.core.ApiClient;
import com.zenritec.rave.ife.model.CategoryGenre;
import com.zenritec.rave.ife.model.Collection;
import com.zenritec.rave.ife.model.CollectionItem;
import com.zenritec.rave.ife.loaders.CollectionRequest;
import com.zenritec.rave.ife.view.FilterMenu;
import com.zenritec.rave.ife.view.CollectionView;
import com.minoza.axdroid.library.util.DeviceUtils;

import timber.log.Timber;

public abstract class CollectionFragment extends CategoryFragment implements FilterMenu.FilterSelectionListener<CategoryGenre> {

    /**
     * Tag put on every collection request, so loadCollection and onDestroy can cancel them as one
     * group.
     */
    private static final String TAG = CollectionFragment.class.getSimpleName();

    private FilterMenu<CategoryGenre> filterMenu;

    protected RecyclerView recyclerView;
    private int columnCount;
    /**
     * Genres indexed by display order minus one, set by applyGenres; a slot is null where no genre
     * has that order.
     */
    private CategoryGenre[] genres;

    protected CollectionAdapter adapter;

    /**
     * Null before and during a load, which the adapter reports as zero items; an empty array once
     * a response carried no items.
     */
    protected CollectionItem[] items;
    protected CategoryGenre selectedGenre;

    protected int itemWidth;
    protected int itemHeight;
    protected CollectionItem selectedItem;

    protected CollectionView listener;

    private View overlayView;

    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The listener is told about the category each time the view is created, before inflation.
        if (listener != null) {
            listener.onCategoryChanged(category);
        }

        View view = inflater.inflate(R.layout.ra_fragment_collection, container, false);

        filterMenu = (FilterMenu<CategoryGenre>) view.findViewById(R.id.ra_collection_filter_menu);
        // genres was set by applyGenres in onCreate, which the fragment lifecycle runs before
        // onCreateView; without a category it stays null.
        filterMenu.setFilters(genres);

        recyclerView = (RecyclerView) view.findViewById(R.id.ra_collection_recycler_view);
        // columnCount is already set here because it is read in onCreate(Bundle).
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), columnCount));
        recyclerView.setAdapter(adapter);

        overlayView = view.findViewById(R.id.ra_collection_overlay);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The column count must be read before computeItemSize, which divides by it, and before
        // onCreateView builds the grid.
        columnCount = getResources().getInteger(R.integer.ra_collection_item_per_row);
        computeItemSize();
        adapter = new CollectionAdapter();

        // Without a category no load starts here, since loadCollection reads the category's link
        // when no genre is selected.
        if (category != null) {
            applyGenres(category.genres);
        }
    }


    public void setListener(CollectionView listener) {
        this.listener = listener;
    }

    private void updateMenuTitle() {

        if (category == null) return;

        // The dropdown style and a genre title are used only with two or more genres; with one
        // genre the toolbar shows the category text in plain menu style.
        boolean hasGenres = category.genres != null && category.genres.length > 1;

        TextStyle style = hasGenres ? TextStyle.TEXT_MENU_DROPDOWN : TextStyle.TEXT_MENU;
        String title = (selectedGenre == null || !hasGenres) ? category.text : selectedGenre.getName();

        if (host != null) {
            host.configureToolBar(style, title, View.VISIBLE);
        }
    }

    /**
     * Computes the item width and height according to breathing room and column count
     */
    protected void computeItemSize() {
        // Each of the columnCount + 1 gaps takes the padding twice. For example, a 1080 px screen,
        // 8 px padding and 3 columns give (1080 - 8*4*2) / 3 = 1016 / 3 = 338 px with integer
        // division.
        itemWidth = (getResources().getDisplayMetrics().widthPixels - (getResources()
                .getDimensionPixelSize(R.dimen.ra_collection_item_padding) * (columnCount + 1) * 2)) /
                columnCount;

        // Fixed 33:49 width-to-height ratio, e.g. 338 * 49 / 33 = 501 px after truncation.
        itemHeight = itemWidth * 49 / 33;

    }

    protected abstract void bindItem(CollectionItemHolder holder, CollectionItem item);

    protected int getItemCount() {
        return items == null ? 0 : items.length;
    }

    /**
     * pos must lie within items; a null items array gives null instead.
     */
    protected CollectionItem getItem(int pos) {
        return items == null ? null : items[pos];
    }

    protected void applyGenres(CategoryGenre[] input) {

        // With no genres the category's own link is loaded and the title is set now; with genres
        // the title is set later by onResume.
        if (input == null) {
            updateMenuTitle();
            loadCollection();
            return;
        }

        // Order the genres by their display order; an order past the genre count is left out
        CategoryGenre[] ordered = new CategoryGenre[input.length];
        // Each genre goes to slot display_order - 1, and a later genre with the same order
        // overwrites an earlier one. For example, orders 2, 1, 5 over three genres give [order 1,
        // order 2, null].
        for (CategoryGenre genre : input) {
            if (genre.display_order >= 1 && genre.display_order <= ordered.length) {
                ordered[genre.display_order - 1] = genre;
            }
        }

        genres = ordered;
        // The first slot becomes the default genre; if no genre has order 1 it is null and the
        // category's own link is loaded.
        selectedGenre = ordered.length == 0 ? null : ordered[0];
        loadCollection();
    }

    private void loadCollection() {

        // Clearing items and hiding the grid keeps the old list off screen during the load; the
        // null checks let this run from onCreate before any view exists.
        items = null;

        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (host != null) {
            host.showLoading(true);
        }

        // Cancelling earlier tagged requests keeps a slower earlier response from replacing the
        // newly chosen genre's items.
        ApiClient.cancelAll(TAG);

        final String url = selectedGenre == null ? category.getLinkHref() : selectedGenre.getLinkHref();

        ApiClient.enqueueTagged(new CollectionRequest(url, new Response.Listener<Collection>() {
            @Override
            public void onResponse(Collection response) {
                onCollectionLoaded(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors go to the shared client's handler; the grid stays hidden and items stay
                // null.
                ApiClient.peekInstance().onRequestError(error);
                if (error.getMessage() != null) {
                    Timber.i(error, error.getMessage());
                }
                if (listener != null) {
                    listener.showLoading();
                }
            }
        }), TAG);
    }

    protected void onCollectionLoaded(Collection response) {

        // Medias take precedence over media collections; with neither, an empty array makes the
        // grid visible with zero items.
        if (response.embedded != null && response.embedded.medias != null) {
            items = response.embedded.medias;
        } else if (response.embedded != null && response.embedded.mediacollections != null) {
            items = response.embedded.mediacollections;
        } else {
            items = new CollectionItem[0];
        }

        if (recyclerView != null) {
            recyclerView.setVisibility(View.VISIBLE);
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (host != null) {
            host.showLoading(false);
        }
    }

    @Override
    public void onItemSelected(CategoryGenre item, int position) {

        Timber.d("onFilterMenuItemSelected called: item = [%s], position = [%d]", item, position);

        // A null pick, or one whose name matches the current genre, only closes the overlay and
        // triggers no reload.
        if (item == null || (selectedGenre != null && selectedGenre.name.equals(item.name))) {
            overlayView.setVisibility(View.GONE);
            return;
        }

        selectedGenre = item;

        updateMenuTitle();
        loadCollection();
        overlayView.setVisibility(View.GONE);
    }

    @Override
    public boolean handlesBackPress() {
        // The overlay is hidden on every back press; the press is consumed here only when the
        // filter menu was open.
        overlayView.setVisibility(View.GONE);
        if (filterMenu.isShown()) {
            filterMenu.hide();
            return true;
        }
        return super.handlesBackPress();
    }

    @Override
    public void onDropdownClicked() {
        super.onDropdownClicked();
        if (filterMenu.isShown()) {
            filterMenu.hide();
            overlayView.setVisibility(View.GONE);
        } else {
            filterMenu.show();
            overlayView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // On tablets the adapter is refreshed 300 ms after the configuration change, posted on
        // this fragment's handler.
        if (DeviceUtils.isTablet(getContext())) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }, 300);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are attached on resume and detached in onPause, so menu and overlay events
        // reach this fragment only while it is resumed.
        filterMenu.setFilterMenuListener(this);
        filterMenu.setCurrentFilter(selectedGenre);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateMenuTitle();

        overlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterMenu.hide();
                overlayView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        filterMenu.setFilterMenuListener(null);
        overlayView.setOnClickListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the listener and cancelling tagged requests keeps a later response from being
        // delivered to this fragment.
        listener = null;
        ApiClient.cancelAll(TAG);
    }


    public class CollectionItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public final ImageView imageView;
        public final TextView titleView;
        public final TextView subtitleView;
        public final ProgressBar progressBar;

        CollectionItemHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.ra_collection_image);

            //If square, fix the layout size to the item width.
            if (!DeviceUtils.isTablet(getActivity().getApplicationContext()) && getItemLayoutResId() == R.layout.ra_item_view_entertainment_square) {
                // Tablets keep the inflated image size even with the square layout.
                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                params.width = itemWidth;
                params.height = itemWidth;
                imageView.setLayoutParams(params);
            }

            titleView = (TextView) view.findViewById(R.id.ra_collection_text);
            subtitleView = (TextView) view.findViewById(R.id.ra_collection_sub_text);
            progressBar = (ProgressBar) view.findViewById(R.id.ra_collection_item_progress);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Timber.i("Selected collection item: %d", getAdapterPosition());

            CollectionItem item = getAdapterPosition() == RecyclerView.NO_POSITION ? null : getItem(getAdapterPosition());

            // resuming lets only the first click through until it is reset; the item is tagged
            // with this category before it is forwarded. A tap with no item is ignored.
            if (!resuming && item != null) {
                resuming = true;

                if (listener != null) {
                    item.category = category;
                    listener.onItemClicked(item);
                }
            }
        }
    }

    protected class CollectionAdapter extends RecyclerView.Adapter<CollectionItemHolder> {

        @Override
        public int getItemCount() {
            return CollectionFragment.this.getItemCount();
        }

        @Override
        public CollectionItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(CollectionItemHolder holder, int position) {
            bindHolder(holder, position);
        }

        /**
         * A position with a null item, or a null holder, is left unbound, so the recycled view
         * keeps what it last showed.
         */
        public void bindHolder(CollectionItemHolder holder, int position) {

            CollectionItem item = getItem(position);

            if (holder != null && item != null) {
                bindItem(holder, item);
            }
        }

        public CollectionItemHolder createHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // The layout is chosen on each call from the category's display mode, so all holders
            // share one layout while the category is unchanged.
            View view = inflater.inflate(getItemLayoutResId(), parent, false);

            return new CollectionItemHolder(view);
        }
    }

    protected int getItemLayoutResId() {

        // Square and List modes get their own layouts; any other mode, or no category, falls back
        // to the rectangular layout.
        if (category != null) {
            if (category.imageLayout == DisplayMode.Square) {
                return R.layout.ra_item_view_entertainment_square;
            } else if (category.imageLayout == DisplayMode.List) {
                return R.layout.ra_item_view_entertainment_list;
            }
        }

        return R.layout.ra_item_view_entertainment_rect;

    }
}
