/*
 * Shows a bar of category buttons in a RecyclerView grid of 120 spans and reports taps and bar
 * height to a BottomBarListener. On phones it switches between a minimized single row, whose fifth
 * cell becomes a dots cell when there are more than five items, and an expanded grid of four per
 * row, whose incomplete last row is centered with spacer cells. On tablets it shows one row of up
 * to six, with scroll buttons. setMenuItems and setMinimized both end in updateLayout, which
 * rebuilds the spacer maps before the adapter rebinds. Binding and clicks share minimized,
 * scrolled, selectedPosition and clickedPosition.
 */
package com.zenritec.rave.ife.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.minoza.axdroid.library.util.DeviceUtils;
import com.minoza.axdroid.library.util.TimeFormatter;
import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.constants.ColorToken;
import com.zenritec.rave.ife.constants.PageType;
import com.zenritec.rave.ife.core.BrandingHelper;
import com.zenritec.rave.ife.core.PairingManager;
import com.zenritec.rave.ife.glide.ImageLoader;
import com.zenritec.rave.ife.model.BrandingView;
import com.zenritec.rave.ife.model.Category;

import timber.log.Timber;

/**
 * Listens to its own bar layout for size changes. Each constructor runs setupLayout, so the view
 * starts minimized with an empty adapter until setMenuItems is called.
 */
public class BottomBarView extends FrameLayout implements View.OnLayoutChangeListener
{
    /**
     * Receives the bar height from onLayoutChange and the item the user picked from
     * ItemClickListener.
     */
    public interface BottomBarListener
    {
        /**
         * Gets bottom minus top of the bar layout on each layout change of that view; a bar laid
         * out from 0 to 140 reports 140.
         */
        void onLayoutHeightChanged(int newHeight);
        /**
         * Called after the bar has been set back to minimized. It is never called for the dots
         * cell or for a tap on the position that is already selected.
         */
        void onItemSelected(MenuItem menuItem);
    }

    /**
     * Number of cells in the minimized phone row. With more items than this, the last of the five
     * cells becomes the dots cell, so only four real items show. It is static, so every instance
     * shares it.
     */
    private static int maxItemsMinimized = 5;

    /**
     * Wraps a Category with flags that are derived once from its type; a null category leaves both
     * type flags false.
     */
    public static class MenuItem
    {
        public final Category category;
        /**
         * Set on the first item by setMenuItems and moved by selectCategory on tablets; binding
         * reads it only on tablets.
         */
        private boolean selected;
        /**
         * True only for moreItem, whose cell draws the dots icon instead of a category icon.
         */
        private boolean showsDotsIcon;

        /**
         * Makes bindItem point timeTextView and mapImage at this cell's views.
         */
        private boolean isDestinations;
        /**
         * Lets a minimized cell show the seat id badge while PairingManager reports a pairing.
         */
        private boolean isRemoteControl;

        //Overriding sizes
        public int imageSizeRes = -1;
        /**
         * Dimension resource ids; -1 keeps the default imageSize and a zero right margin. bindItem
         * applies them only when minimized, applies marginRes only on phones, and skips the margin
         * when the destinations time is hidden.
         */
        public int marginRes    = -1;

        public MenuItem(final Category category)
        {
            this.category = category;
            isDestinations = (category != null) && (PageType.DESTINATIONS.equals(category.getType()));
            isRemoteControl = (category != null) && (PageType.REMOTE_CONTROL.equals(category.getType()));
        }
    }

    /**
     * Maps adapter positions to MenuItems using the enclosing view's fields, so its item count and
     * bindings change with minimized, scrolled and the spacer maps.
     */
    private class MenuAdapter extends RecyclerView.Adapter<ItemViewHolder>
    {
        /**
         * Starts one icon animation. It is posted to the icon view, so the start happens after the
         * current bind has finished and the drawable has been set.
         */
        class IconAnimationRunnable implements Runnable {
            private final AnimationDrawable animation;

            IconAnimationRunnable(final AnimationDrawable animation) {
                this.animation = animation;
            }

            @Override
            public void run()
            {
                // Null when the icon at that position is not an AnimationDrawable.
                if (animation != null) {
                    animation.start();
                }
            }
        }

        /**
         * Picks one of three paths. Minimized uses a plain tinted resource icon, or that icon as
         * the placeholder for a branded image. Expanded with a branded icon loads the bitmap
         * through Glide into the circle template. Otherwise the resource icon goes into the circle
         * template.
         */
        private void loadIcon(final Boolean minimizedParam, final MenuItem item, final boolean selected,
                              final int position, final ItemViewHolder holder)
        {
            // Null when the category has no branding entry; then the resource icon is used.
            BrandingView brandingView = BrandingHelper.findBrandingView(item.category);

            if (minimizedParam) {
                // Minimized icons are tinted directly and get no circle template.
                Drawable icon = getTintedIcon(item.category.getIconForType(minimized), selected);
                // When DeviceUtils.isTablet(getContext()) is true the tint follows MenuItem.selected instead of
                // the position-based flag.
                if (DeviceUtils.isTablet(getContext())) {
                    icon = getTintedIcon(item.category.getIconForType(minimized), item.selected);
                }
                // iconAnimations was sized by setMenuItems; at a position past its end the
                // minimized path sets no icon at all.
                if (position < iconAnimations.length) {
                    if (icon instanceof AnimationDrawable) {
                        Timber.d("#### icon instanceof AnimationDrawable");
                        // Stored so animationRunnable can start it again when the window regains
                        // focus.
                        iconAnimations[position] = (AnimationDrawable) icon;
                    } else {
                        iconAnimations[position] = null;
                    }
                    if (iconAnimations[position] != null) {
                        Timber.d("#### icon instanceof AnimationDrawable something else");
                    }

                    // Posted rather than started now; the runnable skips a null animation, so
                    // static icons post a no-op.
                    final IconAnimationRunnable runnable = new IconAnimationRunnable(iconAnimations[position]);
                    holder.iconView.post(runnable);

                    // With a branded icon name and a loaded configuration, the tinted resource
                    // icon is shown as the placeholder while the branded image loads.
                    if (brandingView != null && brandingView.menuItemIcon != null
                                && !brandingView.menuItemIcon.isEmpty()
                                && App.getAppState().getConfiguration() != null) {
                        ImageLoader.loadPlaceholderImage(
                                holder.iconView, icon,
                                App.getAppState().getConfiguration().
                                        getBrandingImageUrl(brandingView.menuItemIcon),
                                null
                        );
                    } else {
                        holder.iconView.setImageDrawable(icon);
                    }
                }
            } else if (brandingView != null && brandingView.menuItemIcon != null
                    && !brandingView.menuItemIcon.isEmpty()) {
                // The bitmap is cached from the source download. The callbacks set the icon on
                // this holder later, with the selected value captured at bind time.
                Glide.with(getContext())
                        .load(App.getAppState().getConfiguration().
                                getBrandingImageUrl(brandingView.menuItemIcon))
                        .asBitmap().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(
                        new SimpleTarget<Bitmap>() {
                            @Override
                            public void onLoadFailed(Exception exception, Drawable errorDrawable) {
                                // Falls back to the category's resource icon inside the circle
                                // template when the download fails.
                                final Drawable icon = createIcon(item.category.
                                                getIconForType(minimized), null,
                                        selected);
                                holder.iconView.setImageDrawable(icon);
                            }

                            @Override
                            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                final Drawable bitmap =
                                        new BitmapDrawable(getResources(), resource);
                                // iconRes 0 is not read, because createIcon loads a resource only
                                // when it is given no drawable.
                                final Drawable icon = createIcon(0, bitmap, selected);
                                holder.iconView.setImageDrawable(icon);
                            }
                        }
                );
            } else {
                // No branding: the category's resource icon goes into the circle template.
                final Drawable icon = createIcon(item.category.getIconForType(minimized),
                        null, selected);
                holder.iconView.setImageDrawable(icon);
            }
        }

        /**
         * Spacer-map entries win over menuItems, and positions past the array give null. With six
         * items expanded, the map holds 4 spacer, 5 menuItems[4], 6 menuItems[5] and 7 spacer, so
         * position 2 gives menuItems[2] and position 7 gives the spacer.
         */
        private MenuItem getItem(final int position) {
            return (itemsByPosition.get(position) != null) ? itemsByPosition.get(position) :
                    (menuItems != null && menuItems.length != 0 &&
                            position < menuItems.length) ?
                            menuItems[position] : null;
        }

        /**
         * True when the items do not fit one row: more than five when minimized, more than four
         * when expanded. Five items overflow only when expanded.
         */
        private boolean hasOverflow() {
            return menuItems != null && (menuItems.length > (minimized ? maxItemsMinimized : 4));
        }

        @Override
        public int getItemCount()
        {
            // Minimized with overflow, exactly maxItemsMinimized cells show and the last is the
            // dots cell. Expanded with overflow, all items plus spacers show. Otherwise, or when
            // DeviceUtils.isTablet(getContext()) is true, only the first row shows.
            return hasOverflow() &&
                    !DeviceUtils.isTablet(getContext()) ?
                    (minimized ? maxItemsMinimized : getItemsCountWithExtra()) :
                    getItemsInFirstRow();
        }

        @Override
        public ItemViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(final ItemViewHolder holder, final int position) {
            bindItem(holder, position);
        }

        /**
         * Called for every visible cell, including after each notifyDataSetChanged from
         * updateLayout or refresh.
         */
        public void bindItem(final ItemViewHolder holder, final int position) {
            // In the expanded phone grid, a selectedPosition past the fourth cell is replaced by
            // the last clicked position, so this changes the field itself during binding.
            if (!minimized && !DeviceUtils.isTablet(getContext())) {
                if (selectedPosition > 3) {
                    selectedPosition = clickedPosition;
                }
            }

            boolean selected = (position == selectedPosition);

            // The dots cell is the last cell of the minimized phone row when there are more than
            // five items; with seven items this is position 4.
            boolean hasOverflow = (menuItems != null) &&
                    ((menuItems.length > maxItemsMinimized) &&
                            minimized && (position == getItemsInFirstRow() - 1) &&
                            (getItemCount() > 0));

            hasOverflow = DeviceUtils.isTablet(getContext()) ?
                    false : hasOverflow;

            MenuItem item;
            if (hasOverflow) {
                item = moreItem;
                // The dots cell is highlighted when the selection is at index 4 or later, that is,
                // hidden behind it.
                selected = selectedPosition >= (maxItemsMinimized - 1);
            } else if (scrolled) {
                // On a scrolled tablet the cells shift by scrollOffset; with eight items the
                // offset is 2, so position 0 shows menuItems[2].
                item = getItem(scrollOffset + position);
            } else {
                item = getItem(position);
            }

            if (item != null) {
                boolean showTimeToDestination = false;
                boolean showPairingInfo = false;

                // Each binding of a destinations cell moves the shared timeTextView and mapImage
                // to this holder, so later updateTimeToDestination calls update this cell; the
                // current value is applied at once.
                if (item.isDestinations) {
                    timeTextView = holder.extraInfoView;
                    mapImage = holder.iconView;
                    updateTimeToDestination(App.getAppState().getTtdModel().getTimeToDestination());
                }

                showPairingInfo = (item.isRemoteControl) && PairingManager.getInstance().isPaired();

                // A negative time counts as unknown and keeps the badge hidden.
                showTimeToDestination = item.isDestinations && (App.getAppState().getTtdModel().timeToDestination >= 0.0f);

                // The time or seat badge appears only in minimized mode.
                final boolean showExtraInfo = minimized && (showTimeToDestination || showPairingInfo);

                holder.extraInfoView.setVisibility(showExtraInfo ? View.VISIBLE : View.GONE);

                if (showPairingInfo) {
                    holder.extraInfoView.setText(PairingManager.getInstance().getSeatId());
                }

                if (holder.textView != null) {
                    // A new listener is made on each bind, so it holds this item and adapter
                    // position.
                    holder.textView.setOnClickListener(new ItemClickListener(item, position));
                    // On phones, labels show only in expanded mode; the text is cleared otherwise
                    // so a recycled view does not keep an old label.
                    if (!minimized && item.category != null && !TextUtils.isEmpty(item.category.text)) {
                        holder.textView.setVisibility(View.VISIBLE);
                        holder.textView.setText(item.category.text);
                    } else {
                        holder.textView.setVisibility(View.GONE);
                        holder.textView.setText("");
                    }

                    if (DeviceUtils.isTablet(getContext()) && item.category != null && !TextUtils.isEmpty(item.category.text)) {
                        holder.textView.setVisibility(View.VISIBLE);
                        holder.textView.setText(item.category.text);
                    }
                    // When DeviceUtils.isTablet(getContext()) is true the highlight follows MenuItem.selected,
                    // which selectCategory moves; otherwise it follows selectedPosition. The icon
                    // and background below follow the same rule.
                    if (DeviceUtils.isTablet(getContext())) {
                        holder.textView.setTextColor(item.selected ? getSelectedTextColor() : getNormalTextColor());
                    } else {
                        holder.textView.setTextColor(selected ? getSelectedTextColor() : getNormalTextColor());
                    }
                }

                if (holder.iconView != null) {
                    holder.iconView.setOnClickListener(new ItemClickListener(item, position));

                    // The dots icon is tinted directly, without the circle template.
                    if (item.showsDotsIcon) {
                        holder.iconView.setVisibility(View.VISIBLE);
                        holder.iconView.setImageDrawable(getTintedIcon(R.drawable.ra_ic_dots, selected));
                    } else if ((item.category != null) &&
                            (item.category.getIconForType(minimized) != -1)) {
                        holder.iconView.setVisibility(View.VISIBLE);
                        loadIcon(minimized, item, selected, position, holder);
                        // Default size from R.dimen.ra_bottom_bar_image_size, read in setupLayout.
                        int iconSize = imageSize;

                        // A destinations cell without a time gets no right margin, since no badge
                        // sits beside it.
                        boolean hidesTime = item.isDestinations && !showTimeToDestination;

                        if (minimized && item.imageSizeRes != -1) {
                            iconSize = getContext().getResources().
                                    getDimensionPixelSize(item.imageSizeRes);
                        }

                        // Tablet cells keep their layout size. Phone cells cast the params to
                        // LinearLayout.LayoutParams, so the icon's parent in
                        // ra_item_view_bottom_bar must be a LinearLayout.
                        if (!DeviceUtils.isTablet(getContext())) {
                            int marginRight = (minimized && item.marginRes != -1 &&
                                    !hidesTime) ?
                                    getContext().getResources().
                                            getDimensionPixelSize(item.marginRes) : 0;

                            LinearLayout.LayoutParams params =
                                    (LinearLayout.LayoutParams) holder.iconView.getLayoutParams();
                            params.rightMargin = marginRight;
                            params.width = iconSize;
                            params.height = iconSize;
                            holder.iconView.setLayoutParams(params);
                        }
                    } else {
                        holder.iconView.setVisibility(View.GONE);
                    }

                }

                // itemContainer is looked up only on tablets, where the whole cell is clickable
                // and its background follows MenuItem.selected.
                if (holder.itemContainer != null) {
                    if (!DeviceUtils.isTablet(getContext())) {
                        holder.itemContainer.setBackgroundColor(selected ? getSelectedItemBgColor() :
                                getNormalItemBgColor());
                    } else {
                        holder.itemContainer.setOnClickListener(
                                new ItemClickListener(item, position)
                        );
                        holder.itemContainer.setBackgroundColor(item.selected ? getSelectedItemBgColor() :
                                getNormalItemBgColor());
                    }
                }
            }
        }

        /**
         * On tablets each new holder sets the listeners on the same two scroll buttons again, so
         * the latest pair replaces the earlier ones.
         */
        public ItemViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.ra_item_view_bottom_bar, parent, false);
            if (DeviceUtils.isTablet(getContext())) {
                // Scrolling right makes binding add scrollOffset, then updateLayout rebinds the
                // row.
                scrollRightButton.
                        setOnClickListener(
                                new OnClickListener() {
                                    @Override
                                    public void onClick(final View view) {
                                        scrollRightButton.setVisibility(GONE);
                                        scrollLeftButton.setVisibility(VISIBLE);
                                        scrolled = true;
                                        updateLayout();
                                    }
                                }
                        );
                scrollLeftButton.
                        setOnClickListener(
                                new OnClickListener() {
                                    @Override
                                    public void onClick(final View view) {
                                        scrollLeftButton.setVisibility(GONE);
                                        scrollRightButton.setVisibility(VISIBLE);
                                        // Returns the grid to its first cell before the row is
                                        // rebound without the offset.
                                        recyclerView.getLayoutManager().scrollToPosition(0);
                                        scrolled = false;
                                        updateLayout();
                                    }
                                }
                        );
            }
            return new ItemViewHolder(view);
        }
    }

    /**
     * Looks up the cell views from ra_item_view_bottom_bar once per holder.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder
    {
        private final ImageView iconView;
        private final RaveTextView textView;
        private final RaveTextView extraInfoView;
        private View itemContainer = null;

        ItemViewHolder(final View itemView) {
            super(itemView);

            iconView = (ImageView) itemView.findViewById(R.id.ra_bottom_bar_item_image);
            textView = (RaveTextView) itemView.findViewById(R.id.ra_bottom_bar_item_text);
            extraInfoView = (RaveTextView) itemView.findViewById(R.id.ra_bottom_bar_extra_info);
            // SRC_ATOP keeps the badge background's shape and paints it in the selected icon
            // color.
            final Drawable background = extraInfoView.getBackground();
            background.setColorFilter(getSelectedColor(), PorterDuff.Mode.SRC_ATOP);
            extraInfoView.setBackground(background);

            // The container and right divider are looked up only on tablets, which is why
            // itemContainer can stay null.
            if (DeviceUtils.isTablet(getContext())) {
                itemContainer = itemView.findViewById(R.id.item_container);
                itemView.findViewById(R.id.bottom_menu_item_divider_right).setBackgroundColor(
                        BrandingHelper.resolveColor(getContext(), ColorToken.DIVIDER_COLOR));
            }
        }
    }

    /**
     * Holds the item and adapter position it was bound with.
     */
    private class ItemClickListener implements OnClickListener
    {
        private MenuItem item;
        private int position;

        ItemClickListener(MenuItem item, int position) {
            this.item = item;
            this.position = position;
        }

        @Override
        public void onClick(final View view)
        {
            // On phones, a tap on the last minimized cell while moreItem exists expands the bar.
            // Any other tap on a new position records clickedPosition, minimizes and notifies; a
            // tap on the current selection does nothing.
            if (!DeviceUtils.isTablet(getContext())) {
                if ((moreItem != null) && minimized &&
                        (position == getItemsInFirstRow() - 1)) {
                    setMinimized(false);
                } else if ((bottomBarListener != null) && (position != selectedPosition)) {
                    clickedPosition = position;
                    setMinimized(true);
                    bottomBarListener.onItemSelected(item);
                }
            } else if (bottomBarListener != null &&
                    (scrolled ? scrollOffset + position : position) != selectedPosition) {
                clickedPosition = position;
                setMinimized(true);
                bottomBarListener.onItemSelected(item);
            }
        }
    }

    /**
     * Splits the 120 spans. First-row cells share the row evenly and later cells use itemSpans
     * when set. With five items expanded, cells 0–3 get 30 each, the spacers at 4 and 6 get 45
     * each and item 5 gets 30.
     */
    private class BottomBarSpanSizeLookup extends GridLayoutManager.SpanSizeLookup
    {
        @Override
        public int getSpanSize(int position)
        {
            if (menuItems == null || menuItems.length == 0) {
                // With no items, any cell takes the whole row.
                return 120;
            }
            return position < getItemsPerRow() ?
                    120 / getItemsInFirstRow() :
                    (itemSpans.get(position) != 0 ?
                            itemSpans.get(position) :
                            120 / getItemsPerRow());
        }
    }

    /**
     * Collapses the expanded bar when the close image is tapped; only phones have that image.
     */
    private class CloseClickListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            if (!DeviceUtils.isTablet(getContext())) {
                if (view.getId() == closeImage.getId()) {
                    setMinimized(true);
                }
            }
        }
    }

    /**
     * Point at the views of whichever destinations cell was bound last; null until one is bound.
     */
    private RaveTextView    timeTextView;
    private ImageView mapImage;

    /**
     * closeImage is found only on phones and the scroll buttons only on tablets, so each is null
     * on the other device type.
     */
    private RaveColoredImageView    closeImage;
    private View                    backgroundView;

    private RaveImageButton scrollLeftButton;
    private RaveImageButton scrollRightButton;

    /**
     * Tablet-only; set by the right scroll button and cleared by the left one.
     */
    private boolean scrolled;

    private MenuItem[] menuItems = null;
    /**
     * Index into menuItems set by selectCategory; clickedPosition is the adapter position of the
     * last tap that selected an item.
     */
    private int selectedPosition = 0;
    private int clickedPosition = 0;
    /**
     * Created by setMenuItems on phones when there are more than five items; it is not cleared
     * afterwards.
     */
    private MenuItem moreItem;
    /**
     * The tablet item whose selected flag selectCategory clears before marking the new one.
     */
    private MenuItem selectedItem;
    /**
     * Empty-category item placed in the spacer cells of the expanded grid by updateSpacing.
     */
    private MenuItem spacerItem;

    private RecyclerView        recyclerView;
    private GridLayoutManager layoutManager;

    /**
     * On tablets with more than six items, menuItems.length - 6, so the scrolled row shows the
     * last six.
     */
    private int scrollOffset = 0;

    /**
     * Index of the last item flagged as destinations, since the loop in setMenuItems overwrites
     * it.
     */
    private int destinationsIndex;

    private int imageSize;
    private boolean minimized = false;

    private MenuAdapter     adapter;

    private BottomBarListener bottomBarListener;

    /**
     * Keyed by adapter position and replaced with new empty maps on every updateSpacing call.
     */
    private SparseArray<MenuItem> itemsByPosition;
    private SparseIntArray itemSpans;

    /**
     * Animated icon per minimized position, sized in setMenuItems.
     */
    private AnimationDrawable[] iconAnimations;

    /**
     * Starts every stored icon animation; posted when the window gains focus.
     */
    private Runnable animationRunnable = new Runnable() {
        @Override
        public void run() {
            if (iconAnimations != null) {
                for (AnimationDrawable animation : iconAnimations) {
                    if (animation != null) {
                        animation.start();
                    }
                }
            }
        }
    };

    /**
     * Every constructor runs setupLayout, so layout, colors and adapter are ready before any
     * setter runs.
     */
    public BottomBarView(final Context context) {
        super(context);
        setupLayout(context);
    }

    public BottomBarView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
        setupLayout(context);
    }

    public BottomBarView(final Context context, final AttributeSet attrs, final int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        setupLayout(context);
    }

    /**
     * The four-argument FrameLayout constructor exists only from API level 21, hence the lint
     * suppression.
     */
    @SuppressLint("NewApi")
    public BottomBarView(final Context context, final AttributeSet attrs, final int defStyleAttr,
                         final int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupLayout(context);
    }

    /**
     * Places a tinted icon over a tinted circle in the ra_bottom_bar_icon_template layer list,
     * both in the same state color. It loads iconRes only when no drawable is passed, and returns
     * null if the template cannot be loaded.
     */
    private Drawable createIcon(final int iconRes, Drawable icon, final boolean selected)
    {
        if (icon == null) {
            icon = ResourcesCompat.getDrawable(getResources(), iconRes, null);
        }

        Drawable backgroundCircle = ResourcesCompat.getDrawable(getResources(), R.drawable.ra_ic_background_circle, null);

        final int normalColor = getNormalColor();
        final int selectedColor = getSelectedColor();

        if (icon != null) {
            // mutate gives this drawable its own state, so the color filter does not spread to
            // other drawables from the same resource.
            icon = icon.mutate();
            icon.setColorFilter(selected ? selectedColor : normalColor, PorterDuff.Mode.SRC_ATOP);
        }
        if (backgroundCircle != null) {
            backgroundCircle = backgroundCircle.mutate();
            backgroundCircle.setColorFilter(!selected ? normalColor : selectedColor, PorterDuff.Mode.SRC_ATOP);
        }

        final LayerDrawable template = (LayerDrawable)ResourcesCompat.getDrawable(getResources(),
                R.drawable.ra_bottom_bar_icon_template, null);
        if (template != null) {
            // Replaces the template layers by id; the icon layer may be set to null if the
            // resource was missing.
            template.setDrawableByLayerId(R.id.ra_bottom_bar_circle, backgroundCircle);
            template.setDrawableByLayerId(R.id.ra_bottom_bar_icon, icon);
        }

        return template;
    }

    /**
     * Returns the resource drawable tinted for the state, or null when the resource cannot be
     * loaded.
     */
    private Drawable getTintedIcon(final int iconRes, final boolean selected)
    {
        Drawable icon = ResourcesCompat.getDrawable(getResources(), iconRes, null);

        if (icon != null) {
            icon = icon.mutate();
            icon.setColorFilter(selected ? getSelectedColor() :
                    getNormalColor(), PorterDuff.Mode.SRC_ATOP);
        }

        return icon;
    }

    /**
     * Spacing must be rebuilt before notifying so rebinding reads the new spacer maps. closeImage
     * exists only when DeviceUtils.isTablet(getContext()) is false, hence the guard.
     */
    private void updateLayout()
    {
        if (!DeviceUtils.isTablet(getContext())) {
            closeImage.setVisibility(minimized ? GONE : VISIBLE);
        }
        updateSpacing();
        adapter.notifyDataSetChanged();
    }

    /**
     * Only the expanded grid gets spacers. In minimized mode, or with fewer than four items, the
     * maps stay empty and getItem reads menuItems directly.
     */
    private void updateSpacing() {
        itemsByPosition = new SparseArray<>();
        itemSpans = new SparseIntArray();

        if (minimized ||
                menuItems == null ||
                menuItems.length < (maxItemsMinimized - 1)) {
            return;
        }

        // An incomplete last row is centered between two spacer items
        int perLine = getItemsPerRow();
        // With six items and four per row, two items remain for the last row; a full last row
        // needs no spacers.
        int extraItems = menuItems.length % perLine;
        int spaces = extraItems > 0 ? 2 : 0;

        // Half of the row width left over by the extra items: with two extra, (120 - 30 * 2) / 2 =
        // 30 for each spacer.
        int spanOnCenter = (120 - (120 / getItemsPerRow()) * extraItems) / 2;

        if (spaces > 0) {
            // The first position of the last row gets the leading spacer, and the real items move
            // one position right, hence menuItems[i - 1].
            int spaceIndex = menuItems.length - extraItems;

            itemSpans.put(spaceIndex, spanOnCenter);
            itemsByPosition.put(spaceIndex, spacerItem);

            for (int i = spaceIndex + 1; i < spaceIndex + 1 + extraItems; i++) {
                int span = 120 / getItemsPerRow();

                itemSpans.put(i, span);
                itemsByPosition.put(i, menuItems[i - 1]);
            }

            // The closing spacer sits after the shifted items, at menuItems.length + 1.
            itemSpans.put(menuItems.length + 1, spanOnCenter);
            itemsByPosition.put(menuItems.length + 1, spacerItem);
        }
    }

    /**
     * Item count plus two spacers when the last row is incomplete: six items give 8 and eight
     * items give 8.
     */
    private int getItemsCountWithExtra() {
        int currentSpaces = 0;

        if (menuItems == null || menuItems.length == 0) {
            return currentSpaces;
        }
        int perLine = getItemsPerRow();
        int extraItems = menuItems.length % perLine;
        int spaces = extraItems > 0 ? 2 : currentSpaces;

        return menuItems.length + spaces;
    }

    /**
     * Width of the first row: a full row when DeviceUtils.isTablet(getContext()) is true; when minimized 5, or
     * fewer for a shorter list, and 5 when menuItems is null; when expanded 4 or fewer.
     */
    private int getItemsInFirstRow()
    {
        if (DeviceUtils.isTablet(getContext())) {
            return getItemsPerRow();
        }
        if (minimized) {
            return (menuItems == null || menuItems.length > maxItemsMinimized) ?
                    maxItemsMinimized : menuItems.length;
        }

        return (menuItems != null && menuItems.length < 4) ? menuItems.length : 4;
    }

    /**
     * When DeviceUtils.isTablet(getContext()) is true a row holds up to six items, fewer for a shorter list;
     * otherwise 5 when minimized and 4 when expanded.
     */
    private int getItemsPerRow() {
        // The tablet branch reads menuItems.length with no null check; the span lookup checks for
        // null before calling this.
        int itemsPerRow = 6;
        if (DeviceUtils.isTablet(getContext())) {
            itemsPerRow = (menuItems.length > itemsPerRow) ?
                    itemsPerRow : menuItems.length;
        } else {
            itemsPerRow = minimized ? maxItemsMinimized : 4;
        }
        return itemsPerRow;
    }

    /**
     * Each color getter resolves its branding token on every call; nothing is cached.
     */
    private int getNormalColor()
    {
        return BrandingHelper.resolveColor(getContext(), ColorToken.PRIMARY_ICON);
    }

    private int getNormalItemBgColor()
    {
        return BrandingHelper.resolveColor(getContext(), ColorToken.NAV_PANEL_BACKGROUND);
    }

    private int getNormalTextColor()
    {
        return BrandingHelper.resolveColor(getContext(), ColorToken.PRIMARY_TEXT);
    }

    private int getSelectedColor()
    {
        return BrandingHelper.resolveColor(getContext(), ColorToken.ACTIVE_ICON);
    }

    private int getSelectedItemBgColor()
    {
        return BrandingHelper.resolveColor(getContext(), ColorToken.NAV_PANEL_BACKGROUND_ACTIVE);
    }

    private int getSelectedTextColor()
    {
        return BrandingHelper.resolveColor(getContext(), ColorToken.ACTIVE_TEXT);
    }

    /**
     * Later steps need earlier ones: closeImage and the adapter must exist before
     * setMinimized(true) calls updateLayout.
     */
    private void setupLayout(final Context context)
    {
        imageSize = context.getResources().getDimensionPixelSize(R.dimen.ra_bottom_bar_image_size);

        final LayoutInflater inflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.ra_view_bottom_bar, this, true);

        backgroundView = findViewById(R.id.ra_bottom_bar_background);

        spacerItem = new MenuItem(new Category());

        findViewById(R.id.ra_bottom_bar_layout)
                .setBackgroundColor(BrandingHelper.resolveColor(getContext(),
                        ColorToken.NAV_PANEL_BACKGROUND));
        // Removing first keeps the listener registered once if setup runs again on the same
        // layout.
        findViewById(R.id.ra_bottom_bar_layout).removeOnLayoutChangeListener(this);
        findViewById(R.id.ra_bottom_bar_layout).addOnLayoutChangeListener(this);
        findViewById(R.id.ra_bottom_bar_splitter)
                .setBackgroundColor(
                        BrandingHelper.resolveColor(getContext(), ColorToken.DIVIDER_COLOR));
        recyclerView = (RecyclerView)findViewById(R.id.ra_bottom_bar_recycler_view);
        // 120 spans divide evenly into rows of 4, 5 or 6 items
        layoutManager = new GridLayoutManager(getContext(), 120, GridLayoutManager.VERTICAL, false);

        if (!DeviceUtils.isTablet(getContext())) {
            closeImage = (RaveColoredImageView) findViewById(R.id.ra_bottom_bar_close_image);
        } else {
            scrollLeftButton = (RaveImageButton) findViewById(R.id.button_scroll_left);
            scrollRightButton = (RaveImageButton) findViewById(R.id.button_scroll_right);
            // Mirrors the right button horizontally.
            scrollRightButton.setRotationY(180);
            findViewById(R.id.bottom_menu_item_divider_left).setBackgroundColor(
                    BrandingHelper.resolveColor(getContext(), ColorToken.DIVIDER_COLOR));
        }

        recyclerView.setLayoutManager(layoutManager);
        
        adapter = new MenuAdapter();
        recyclerView.setAdapter(adapter);

        setMinimized(true);
    }

    /**
     * Rebinds the cells without rebuilding the spacer maps.
     */
    public void refresh()
    {
        adapter.notifyDataSetChanged();
    }

    /**
     * Writes the time as "-" plus the capped minutes into the last bound destinations cell. The
     * text is set even when the badge is hidden.
     */
    public void updateTimeToDestination(final int timeToDestination)
    {
        if(timeTextView != null) {
            if (DeviceUtils.isTablet(getContext())) {
                // When DeviceUtils.isTablet(getContext()) is true the time hides while scrolled if the
                // destinations item sits among the first six.
                timeTextView.setVisibility((destinationsIndex < 6 && scrolled) ?
                        View.GONE : View.VISIBLE);
            } else {
                // On phones the badge shows only while minimized and the time is not negative.
                timeTextView.setVisibility((timeToDestination >= 0) && minimized ?
                        View.VISIBLE : View.GONE);
            }
            timeTextView.setText(String.format("-%s",
                    TimeFormatter.formatCappedMinutes(timeToDestination)));
        }

        // On minimized phones, the map icon gets a right margin only when a time is known, making
        // room for the badge.
        if (mapImage != null && minimized && !DeviceUtils.isTablet(getContext())) {
            final int marginRight = (timeToDestination >= 0) ?
                    getContext().getResources().getDimensionPixelSize(
                            R.dimen.ra_bottom_bar_map_margin) : 0;
            final LinearLayout.LayoutParams params =
                    (LinearLayout.LayoutParams) mapImage.getLayoutParams();
            params.rightMargin = marginRight;
            mapImage.setLayoutParams(params);
        }
    }

    /**
     * Selects the first item whose type matches; an entertainment item also matches video, TV and
     * audio. If nothing matches, nothing changes; null input only logs.
     */
    public void selectCategory(final Category category)
    {
        if (menuItems != null && category != null) {
            for (int index = 0; index < menuItems.length; index++) {
                final MenuItem item = menuItems[index];
                if (item.category.getType().equals(category.getType()) ||
                            (item.category.getType().equals(PageType.ENTERTAINMENT) &&
                             (category.getType().equals(PageType.VIDEO) ||
                              category.getType().equals(PageType.TV) ||
                              category.getType().equals(PageType.AUDIO)))) {
                    selectedPosition = index;
                    // On tablets the highlight follows the flags, so the old item is cleared
                    // before the new one is marked.
                    if (DeviceUtils.isTablet(getContext())) {
                        selectedItem.selected = false;
                        item.selected = true;
                        selectedItem = item;
                    }
                    updateLayout();
                    break;
                }
            }
        } else {
            Timber.e("Cannot select item. mMenuItems = %s and category = %s", menuItems, category);
        }
    }

    /**
     * Stores the list, preselects the first item and sets up overflow or scrolling for the device
     * type, then rebuilds the layout.
     */
    public void setMenuItems(final MenuItem[] menuItems)
    {
        this.menuItems = menuItems;
        // Sized from the adapter count for the current mode: seven items on a minimized phone give
        // 5.
        this.iconAnimations = new AnimationDrawable[adapter.getItemCount()];

        if (menuItems.length > 0) {
            this.menuItems[0].selected = true;
            selectedItem = menuItems[0];
        }

        if (!DeviceUtils.isTablet(getContext())) {
            if (menuItems.length > maxItemsMinimized) {
                moreItem = new MenuItem(new Category());
                moreItem.showsDotsIcon = true;
            }
        } else {
            if (menuItems.length > 6) {
                scrollRightButton.setVisibility(VISIBLE);
                // Ten items give an offset of 4, so the scrolled row shows items 4 to 9.
                scrollOffset = menuItems.length - 6;
            }
            for (int i = 0; i < menuItems.length; i++) {
                if (menuItems[i].isDestinations) {
                    destinationsIndex = i;
                }
            }
        }

        updateLayout();
    }

    public boolean getMinimized()
    {
        return minimized;
    }


    /**
     * The span lookup is installed here, so before attachment the grid gives every cell one span.
     */
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        final CloseClickListener clickListener = new CloseClickListener();
        if (!DeviceUtils.isTablet(getContext())) {
            closeImage.setOnClickListener(clickListener);
        }
        layoutManager.setSpanSizeLookup(new BottomBarSpanSizeLookup());
    }

    /**
     * On phones the span lookup is also removed; onAttachedToWindow installs a new one.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        setOnClickListener(null);
        if (!DeviceUtils.isTablet(getContext())) {
            closeImage.setOnClickListener(null);
            layoutManager.setSpanSizeLookup(null);
        }

        backgroundView.setOnClickListener(null);
    }

    /**
     * Reports only changes of the bar layout, which setupLayout registered this listener on.
     */
    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom)
    {
        if ((view.getId() == R.id.ra_bottom_bar_layout) && (bottomBarListener != null)) {
            bottomBarListener.onLayoutHeightChanged(bottom - top);
        }
    }

    /**
     * Starts the stored icon animations again each time the window regains focus.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus)
    {
        super.onWindowFocusChanged(hasWindowFocus);

        if(hasWindowFocus) {
            post(animationRunnable);
        }
    }

    public void setBottomBarListener(final BottomBarListener listener)
    {
        bottomBarListener = listener;
    }

    /**
     * Rebuilds spacing and rebinds even when the value does not change; on phones it also shows
     * the close image while expanded.
     */
    public void setMinimized(boolean minimized) {
        this.minimized = minimized;
        updateLayout();
    }
}
