/*
 * Shows a vertical, recycled list of named filters, marks one entry as current and reports taps to
 * a listener. The item array, the current index and the listener live on the outer view and are
 * read by the inner adapter and click handlers, so every change to items or index is followed by
 * notifyDataSetChanged to rebind rows. A tap hides the menu, makes the tapped row current and then
 * calls the listener with the item and its position. The menu hides itself whenever it is attached
 * to a window and becomes visible only through show().
 */
package com.zenritec.rave.ife.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.constants.ColorToken;
import com.zenritec.rave.ife.core.BrandingHelper;

public class FilterMenu<T extends NamedItem> extends RecyclerView {

    // Listeners
    private FilterSelectionListener<T> listener;

    // Setup
    private T[] items;
    /**
     * Index into items of the highlighted entry; setFilters resets it to 0 and getCurrentFilter
     * and bindItem read it.
     */
    private int currentIndex = 0;
    private FilterAdapter adapter;
    /**
     * Read in createItemView each time a row is inflated, so a change reaches only rows created
     * afterwards; the layout must contain the icon and text ids that ItemViewHolder looks up.
     */
    public int itemLayout = R.layout.ra_item_view_filter_menu;

    public FilterMenu(Context context) {
        super(context);
        init();
    }

    public FilterMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FilterMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setBackgroundColor(BrandingHelper.resolveColor(getContext(), ColorToken.NAV_PANEL_BACKGROUND));
        setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        adapter = new FilterAdapter();
        setAdapter(adapter);
        // Runs after the adapter is created because setFilters calls notifyDataSetChanged on it;
        // with a null array the list reports zero rows until real filters arrive.
        setFilters(null);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public T getCurrentFilter() {
        // Returns null when no array is set; otherwise the entry at the current index, which can
        // itself be null because the array may hold null entries.
        return items == null ? null : items[currentIndex];
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Hiding on every attach means a menu added to a window again starts closed.
        hide();
    }

    public void setCurrentFilter(int position) {
        // Positions at or past the end are ignored and keep the old index; with 3 items, position
        // 2 selects the last entry and position 3 changes nothing.
        if (items != null && items.length > position) {
            this.currentIndex = position;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Matches by name with TextUtils.equals, so another object with the same name counts and the
     * first match wins; a null item selects entry 0, and no match keeps the old index but still
     * rebinds.
     */
    public void setCurrentFilter(T item) {
        if (items != null) {
            if (item == null) {
                this.currentIndex = 0;
            } else {
                for (int i = 0; i < items.length; i++) {
                    if (items[i] != null && TextUtils.equals(items[i].getName(), item.getName())) {
                        this.currentIndex = i;
                        break;
                    }
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    public void setFilterMenuListener(FilterSelectionListener<T> listener) {
        this.listener = listener;
    }

    /**
     * Resetting the index to 0 keeps an old index from pointing past the end of a shorter array;
     * passing null empties the list.
     */
    public void setFilters(T[] items) {
        this.items = items;
        this.currentIndex = 0;
        adapter.notifyDataSetChanged();
    }

    public interface FilterSelectionListener<T extends NamedItem> {
        void onItemSelected(T item, final int position);
    }

    private class ItemViewHolder extends ViewHolder {
        private final ImageView icon;
        private final RaveTextView label;

        ItemViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.ra_filter_menu_item_icon);
            label = (RaveTextView) view.findViewById(R.id.ra_filter_menu_item_text);
        }
    }

    private class ItemClickListener implements View.OnClickListener {
        private T item;
        private int position;

        ItemClickListener(T item, int position) {
            this.item = item;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // With no listener a tap does nothing: the menu stays open and the selection stays as
            // it was. Hiding and updating the index come before the callback, so the listener
            // already sees the new entry from getCurrentFilter.
            if (listener != null) {
                hide();
                setCurrentFilter(position);
                listener.onItemSelected(item, position);
            }
        }
    }

    private class FilterAdapter extends Adapter {
        @Override
        public int getItemCount() {
            return items == null ? 0 : items.length;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemView(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            bindItem((ItemViewHolder) holder, position);
        }

        public void bindItem(ItemViewHolder itemHolder, int position) {
            T data = items[position];

            // Null entries still take a row but get no click handler, text or colors.
            if (data != null) {
                itemHolder.itemView.setOnClickListener(new ItemClickListener(data, position));
                itemHolder.label.setText(data.getName());
                // INVISIBLE rather than GONE keeps the icon's space, so labels of selected and
                // unselected rows stay aligned.
                itemHolder.icon.setVisibility(currentIndex == position ? VISIBLE : INVISIBLE);

                // Colors are resolved again on every bind instead of being cached.
                int filterActiveIconColor = BrandingHelper.resolveColor(getContext(), ColorToken.ACTIVE_ICON);
                int filterActiveTextColor = BrandingHelper.resolveColor(getContext(), ColorToken.ACTIVE_TEXT);
                int filterPrimaryIconColor = BrandingHelper.resolveColor(getContext(), ColorToken.PRIMARY_ICON);
                int filterPrimaryTextColor = BrandingHelper.resolveColor(getContext(), ColorToken.PRIMARY_TEXT);

                // The current row gets the active text and icon colors and every other row the
                // primary ones.
                itemHolder.label.setTextColor(currentIndex != position ? filterPrimaryTextColor : filterActiveTextColor);
                itemHolder.icon.setColorFilter(currentIndex == position ? filterActiveIconColor : filterPrimaryIconColor);
            }
        }

        public ItemViewHolder createItemView(ViewGroup parent, int viewType) {
            View groupView =
                    LayoutInflater.
                            from(parent.getContext()).
                            inflate(itemLayout, parent, false);
            return new ItemViewHolder(groupView);
        }
    }
}
