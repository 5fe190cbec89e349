/*
 * Right-aligned navigation drawer that sits under the top bar on a dimmed backdrop. It has a main
 * list of items and a second list that opens beside it for an item's sub-items. setupUi builds the
 * whole view tree in code, and two MenuAdapter instances bind the MenuItem2 rows. open hands the
 * stored items to the main adapter and close empties both adapters. ItemClickListener either
 * toggles the sub-menu, for items that own a non-empty Section, or reports the click to
 * DrawerMenuListener and closes the drawer. Selection lives in the items' selected flags, which
 * both adapters read when binding.
 */
package com.zenritec.rave.ife.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lufthansa.secondscreen.R;
import com.minoza.axdroid.library.util.DeviceUtils;
import com.zenritec.rave.ife.constants.ColorToken;
import com.zenritec.rave.ife.core.BrandingHelper;

public class DrawerMenu extends FrameLayout {

    /**
     * Top-level clicks arrive through onItemClick with the row position. Sub-menu clicks arrive
     * through onSubItemClick, with the owning Section's index as groupIndex.
     */
    public interface DrawerMenuListener {
        void onSubItemClick(int groupIndex, MenuItem2 item, int index);
        void onItemClick(MenuItem2 item, int index);
    }

    public interface DrawerMenuStateListener {
        void onMenuStateChanged(boolean opened);
    }

    /**
     * index is reported back as groupIndex for clicks inside the group. A Section with index -1
     * would therefore have its clicks reported as top-level.
     */
    public static class Section {
        public MenuItem2[] items;
        public int index;

        public Section(MenuItem2[] items, int index) {
            this.items = items;
            this.index = index;
        }
    }

    public static class MenuItem2 {
        /**
         * Used both as the RecyclerView view type and as the layout resource inflated for the row,
         * so it must be a layout id.
         */
        public int kind;
        public boolean selected;
        /**
         * -1 means no icon; the row keeps the icon's space but hides it.
         */
        public int iconRes = -1;
        public String title;
        public String subtitle;
        public Section subMenu;

        public MenuItem2(int kind, int iconRes, String title) {
            this(kind, iconRes, title, null, null);
        }

        public MenuItem2(int kind, int iconRes, String title, String subtitle) {
            this(kind, iconRes, title, subtitle, null);
        }

        public MenuItem2(
                int kind,
                int iconRes,
                String title,
                String subtitle,
                Section subMenu
        ) {
            this.title = title;
            this.subtitle = subtitle;
            this.iconRes = iconRes;
            this.kind = kind;
            this.subMenu = subMenu;
        }


    }

    /**
     * Set through setItems, but it reaches the main list only when open passes it to the main
     * adapter.
     */
    private MenuItem2[] items = null;
    private DrawerMenuListener listener;
    private DrawerMenuStateListener stateListener;
    private boolean opened = false;

    private MenuAdapter mainAdapter;
    private MenuAdapter subAdapter;

    private RecyclerView subList;

    public DrawerMenu(Context context) {
        super(context);

        setupUi(context);
    }

    public DrawerMenu(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupUi(context);
    }

    public DrawerMenu(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setupUi(context);
    }

    /**
     * Aligns the sub-list with the clicked row by pushing it down one row height per index plus a
     * fixed offset. With 48 px rows, an 8 px offset and index 2, topMargin is 2 * 48 + 8 = 104 px.
     * The section's index becomes the sub adapter's selectedIndex, which bindItem passes on as
     * groupIndex.
     */
    private void showSubMenu(Section section, int index) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) subList.getLayoutParams();

        int offset = getResources().getDimensionPixelOffset(R.dimen.ra_drawer_menu_item_height);
        int subOffset = getResources().getDimensionPixelOffset(R.dimen.ra_drawer_menu_sub_offset);

        params.topMargin = offset * index + subOffset;

        subList.setLayoutParams(params);

        subAdapter.setItems(section.items, section.index);
        subList.setVisibility(View.VISIBLE);

        refreshAdapters();
    }

    private void refreshAdapters() {
        mainAdapter.notifyDataSetChanged();
        subAdapter.notifyDataSetChanged();
    }

    /**
     * Only the top-level items are cleared; selected flags inside sub-menus are left as they are.
     */
    private void clearSelection() {
        if (items != null) {
            for (MenuItem2 item : items) {
                item.selected = false;
            }
        }
    }

    /**
     * Emptying the sub adapter as well as hiding the list means no stale rows appear when another
     * section opens.
     */
    private void hideSubMenu() {
        subList.setVisibility(View.GONE);
        subAdapter.setItems(null);

        refreshAdapters();
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder {
        private final ImageView icon;
        private final RaveTextView mainText;
        private final RaveTextView subText;
        private final View splitter;

        ItemViewHolder(View itemView) {
            super(itemView);

            icon = (ImageView) itemView.findViewById(R.id.ra_menu_item_icon);
            mainText = (RaveTextView) itemView.findViewById(R.id.ra_menu_item_main_text);
            subText = (RaveTextView) itemView.findViewById(R.id.ra_menu_item_sub_text);
            splitter = itemView.findViewById(R.id.ra_menu_item_splitter);

            splitter.setBackgroundColor(
                    BrandingHelper.resolveColor(
                            getContext(),
                            ColorToken.DIVIDER_COLOR
                    )
            );
        }
    }

    private class ItemClickListener implements OnClickListener {
        private MenuItem2 item;
        private int groupIndex;
        private int index;

        ItemClickListener(int groupIndex, MenuItem2 item, int index) {
            this.groupIndex = groupIndex;
            this.item = item;
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            if (item.subMenu != null && item.subMenu.items.length > 0) {
                // The toggle checks the sub-list's visibility, not which item opened it. While a
                // sub-menu is shown, tapping any parent item closes it and clears selection
                // instead of opening the new one.
                if (subList.getVisibility() == View.VISIBLE) {
                    clearSelection();
                    hideSubMenu();
                } else {
                    item.selected = true;
                    showSubMenu(item.subMenu, index);
                }

            } else if (listener != null) {
                // Leaf clicks report and close only when a listener is set; without one the tap
                // does nothing. groupIndex is -1 for every main-list row, because the main adapter
                // is filled through setItems(items), which passes -1.
                if (groupIndex == -1) {
                    listener.onItemClick(item, index);
                } else {
                    listener.onSubItemClick(groupIndex, item, index);
                }

                close();
            }
        }
    }

    /**
     * One adapter class serves both lists. isSubMenu switches the colour scheme and the divider
     * rule, and selectedIndex is the group index reported for its rows.
     */
    private class MenuAdapter extends RecyclerView.Adapter {
        private MenuItem2[] items;
        private int selectedIndex;
        private final boolean isSubMenu;

        MenuAdapter(boolean isSubMenu) {
            this.isSubMenu = isSubMenu;
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.length;
        }

        @Override
        public int getItemViewType(int position) {
            return  items == null ? 0 : items[position].kind;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemViewHolder)holder, position);
        }

        /**
         * Resolves every branding colour afresh on each bind and resets the row's background,
         * visibility, text, tint and divider, so a recycled holder shows nothing of its previous
         * row. A null entry is left unbound.
         */
        public void bindItem(ItemViewHolder holder, int position) {
            MenuItem2 item = items[position];

            if (item != null) {
                int primaryButtonBackground = BrandingHelper.resolveColor(getContext(),
                        ColorToken.PRIMARY_BUTTON);
                int primaryButtonForeground = BrandingHelper.resolveColor(getContext(),
                        ColorToken.PRIMARY_BUTTON_TEXT);
                int secondaryTextColor = BrandingHelper.resolveColor(getContext(),
                        ColorToken.ACTIVE_TEXT);
                int secondaryIconColor = BrandingHelper.resolveColor(getContext(),
                        ColorToken.SECONDARY_ICON);
                int activeIconColor = BrandingHelper.resolveColor(getContext(),
                        ColorToken.ACTIVE_ICON);
                int primaryIconColor = BrandingHelper.resolveColor(getContext(),
                        ColorToken.PRIMARY_ICON);
                int primaryTextColor = BrandingHelper.resolveColor(getContext(),
                        ColorToken.PRIMARY_TEXT);
                int transparent = ResourcesCompat.getColor(getResources(), android.R.color.transparent, null);

                holder.itemView.setOnClickListener(
                        new ItemClickListener(selectedIndex, item, position)
                );

                // Only selected main-list rows get the primary button background. Sub-menu rows
                // stay transparent and mark selection through text and icon colour instead.
                holder.itemView.setBackgroundColor(
                        item.selected && !isSubMenu ?
                                primaryButtonBackground :
                                transparent
                );

                if (holder.mainText != null) {
                    if (isSubMenu) {
                        holder.mainText.setTextColor(
                                item.selected ?
                                        secondaryTextColor
                                        : primaryTextColor
                        );
                    } else {
                        holder.mainText.setTextColor(
                                item.selected ?
                                        primaryButtonForeground :
                                        primaryTextColor
                        );
                    }

                    if (TextUtils.isEmpty(item.title)) {
                        holder.mainText.setVisibility(View.GONE);
                        holder.mainText.setText("");
                    } else {
                        holder.mainText.setVisibility(View.VISIBLE);
                        holder.mainText.setText(item.title);
                    }
                }

                if (holder.subText != null) {
                    if (TextUtils.isEmpty(item.subtitle)) {
                        holder.subText.setVisibility(View.GONE);
                        holder.subText.setText("");
                    } else {
                        holder.subText.setVisibility(View.VISIBLE);
                        holder.subText.setText(item.subtitle);
                    }
                }

                if (holder.icon != null) {
                    // INVISIBLE rather than GONE keeps titles aligned whether or not a row has an
                    // icon.
                    if (item.iconRes != -1) {
                        holder.icon.setVisibility(View.VISIBLE);
                        holder.icon.setImageResource(item.iconRes);
                    } else {
                        holder.icon.setVisibility(View.INVISIBLE);
                    }

                    if (isSubMenu) {
                        holder.icon.setColorFilter(item.selected ? activeIconColor : primaryIconColor);
                    } else {
                        // Selected main rows get a fully transparent filter in place of the
                        // primary tint, while unselected rows and the sub-list use the branded
                        // icon colours.
                        holder.icon.setColorFilter(item.selected ? Color.TRANSPARENT : primaryIconColor);
                    }
                }

                // && binds tighter than ||, so the divider hides for the last sub-menu row, or for
                // a main row that is selected or sits just above a selected row. With main row 3
                // selected, rows 2 and 3 hide their dividers. The length check keeps the last row
                // from reading past the array.
                boolean nextSelected = items.length > position + 1 && items[position + 1].selected;
                boolean hideDivider = isSubMenu && position == getItemCount() - 1 ||
                        !isSubMenu && (item.selected || nextSelected);

                holder.splitter.setVisibility(hideDivider ? View.GONE : View.VISIBLE);
            }
        }


        /**
         * Without a selectedIndex, rows report groupIndex -1, which ItemClickListener treats as
         * top-level.
         */
        void setItems(MenuItem2[] items) {
            setItems(items, -1);
        }
        void setItems(MenuItem2[] items, int selectedIndex) {
            this.items = items;
            this.selectedIndex = selectedIndex;
        }

        public ItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);

            return new ItemViewHolder(view);
        }
    }

    /**
     * Builds three stacked children of this FrameLayout: a strip behind the top bar, the
     * horizontal container for the lists below it, and a line along the top bar's lower edge. The
     * line is added last so it draws over the container. Inside the container a weighted spacer
     * fills the left, then comes the sub-list, then the main list at the right edge.
     */
    private void setupUi(Context context) {
        removeAllViews();

        LinearLayout container = new LinearLayout(getContext());

        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setGravity(Gravity.END);

        int topBarHeight = getResources().getDimensionPixelOffset(R.dimen.ra_top_bar_height);
        int drawerWidth = getResources().getDimensionPixelOffset(R.dimen.ra_drawer_menu_width);

        // On phones the drawer takes half the screen width instead of the fixed tablet dimension,
        // and the sub-list uses the same width.
        if (!DeviceUtils.isTablet(context)) {
            drawerWidth = context.getResources().getDisplayMetrics().widthPixels / 2;
        }
        int mainListSeparatorWidth = getResources().getDimensionPixelOffset(
                R.dimen.ra_drawer_menu_divider_size
        );
        int backgroundColor = BrandingHelper.resolveColor(
                getContext(),
                ColorToken.NAV_PANEL_BACKGROUND
        );
        int lineColor = BrandingHelper.resolveColor(
                getContext(),
                ColorToken.DIVIDER_COLOR
        );

        LayoutParams lp;

        // container
        lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        lp.topMargin = topBarHeight;

        container.setLayoutParams(lp);

        // background view
        View backgroundView = new View(getContext());

        backgroundView.setBackgroundColor(backgroundColor);
        lp = new LayoutParams(drawerWidth, topBarHeight);
        lp.gravity = Gravity.END;

        backgroundView.setLayoutParams(lp);

        // separator
        View separator = new View(getContext());
        separator.setBackgroundColor(lineColor);

        lp = new LayoutParams(drawerWidth, mainListSeparatorWidth);
        lp.gravity = Gravity.END;
        lp.topMargin = topBarHeight;
        separator.setLayoutParams(lp);

        int dimmerColor = ResourcesCompat.getColor(getResources(), R.color.ra_dimmer, null);

        // The dimmer colour fills the FrameLayout itself, so everything outside the lists is
        // shaded.
        setBackgroundColor(dimmerColor);

        RecyclerView mainList = new RecyclerView(getContext());
        mainList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        mainList.setLayoutParams(new LinearLayout.LayoutParams(drawerWidth, ViewGroup.LayoutParams.MATCH_PARENT));

        mainAdapter = new MenuAdapter(false);

        mainList.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        mainList.setAdapter(mainAdapter);
        mainList.setBackgroundColor(backgroundColor);

        subList = new RecyclerView(getContext());
        subList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        LinearLayout.LayoutParams subListParams = new LinearLayout.LayoutParams(drawerWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        subList.setLayoutParams(subListParams);

        subAdapter = new MenuAdapter(true);

        subList.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
        subList.setAdapter(subAdapter);
        subList.setBackgroundColor(backgroundColor);

        // Width 0 with weight 1 lets the spacer take whatever width the two lists leave, pushing
        // them to the right.
        LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);

        View spacer = new View(getContext());
        spacer.setLayoutParams(spacerParams);

        container.addView(spacer);
        container.addView(subList);
        container.addView(mainList);

        addView(backgroundView);
        addView(container);
        addView(separator);

        refreshAdapters();
    }

    /**
     * Rebinds both lists, so changes made directly to items' fields show up.
     */
    public void refresh() {
        refreshAdapters();
    }

    public void setItems(MenuItem2[] items) {
        this.items = items;

        refreshAdapters();
    }

    public boolean isOpen() {
        return opened;
    }

    /**
     * Emptying both adapters drops the rows, so the next open rebuilds them from the current
     * items.
     */
    public void close() {
        opened = false;

        mainAdapter.setItems(null);
        subAdapter.setItems(null);

        refreshAdapters();
        setVisibility(View.GONE);

        if (stateListener != null) {
            stateListener.onMenuStateChanged(false);
        }
    }

    /**
     * The main adapter gets the items before hideSubMenu, whose refresh then binds them with
     * selection already cleared.
     */
    public void open() {
        opened = true;

        mainAdapter.setItems(items);
        setVisibility(View.VISIBLE);

        clearSelection();
        hideSubMenu();

        // Taps on the dimmed area outside the rows reach this view and close the menu; row taps
        // are handled by their own listeners.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        if (stateListener != null) {
            stateListener.onMenuStateChanged(true);
        }
    }

    public void setDrawerMenuListener(DrawerMenuListener listener) {
        this.listener = listener;
    }

    public void setDrawerMenuStateListener(DrawerMenuStateListener listener) {
        this.stateListener = listener;
    }
}
