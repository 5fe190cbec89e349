/*
 * Top bar whose child views are switched on and off according to a TextStyle mode, and whose
 * clicks are routed to a ToolBarListener. configure stores the mode, title and back-button
 * visibility and calls refresh, which recomputes the child visibilities, the title text and the
 * menu icon tint from those fields. When a DrawerMenu is set, the bar registers itself as the
 * drawer's state listener, so opening or closing the drawer re-tints the menu button. Click
 * listeners and the drawer registration are attached in onAttachedToWindow and released in
 * onDetachedFromWindow.
 */
package com.zenritec.rave.ife.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.constants.ColorToken;
import com.zenritec.rave.ife.constants.TextStyle;
import com.zenritec.rave.ife.core.BrandingHelper;

public class ToolBarView extends LinearLayout implements DrawerMenu.DrawerMenuStateListener {

    private RaveTextView titleView;
    private View logoView;
    private RaveColoredImageView menuButton;
    private View backButton;
    private View backButtonImage;
    private RaveColoredImageView closeButton;
    private View clickableArea;
    private RaveColoredImageView menuArrow;

    private DrawerMenu drawer;
    private ToolBarListener listener;

    /**
     * Kept in a field so each refresh re-applies it, whether it came from configure or from
     * setBackButtonVisibility.
     */
    private int backButtonVisibility = VISIBLE;
    private TextStyle menuType = TextStyle.LOGO_MENU;
    private String title;

    /**
     * Updated by the drawer through onMenuStateChanged; it only affects the menu button tint.
     */
    private boolean drawerOpen = false;


    public ToolBarView(Context context) {
        super(context);
        setupLayout(context);
    }

    public ToolBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupLayout(context);
    }

    public ToolBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupLayout(context);
    }

    @SuppressLint("NewApi")
    public ToolBarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupLayout(context);
    }

    private void setupLayout(Context context){
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.ra_view_tool_bar, this, true);

        menuArrow = (RaveColoredImageView) findViewById(R.id.ra_top_bar_menu_arrow);
        titleView = (RaveTextView) findViewById(R.id.ra_top_bar_text);
        logoView = findViewById(R.id.ra_top_bar_logo);
        menuButton = (RaveColoredImageView) findViewById(R.id.ra_top_bar_menu_button);
        backButton = findViewById(R.id.ra_top_bar_back_button);
        backButtonImage = findViewById(R.id.ra_top_bar_back_button_image);
        closeButton = (RaveColoredImageView) findViewById(R.id.ra_top_bar_close_button);
        clickableArea = findViewById(R.id.ra_top_bar_clickable);
    }

    /**
     * Derives the whole bar from menuType. For TEXT_MENU_DROPDOWN the logo and close button are
     * hidden, while the arrow, clickable area, menu button and title are shown. For TEXT_CLOSE the
     * logo, arrow and menu button are hidden, while the clickable area, close button and title are
     * shown. For LOGO_MENU only the logo and menu button show among these views. menuType must not
     * be null, since equals is called on it.
     */
    public void refresh() {
        setBackButtonVisibility(backButtonVisibility);

        logoView.setVisibility(menuType.equals(TextStyle.LOGO_MENU) ? VISIBLE : GONE);
        menuArrow.setVisibility(menuType.equals(TextStyle.TEXT_MENU_DROPDOWN) ? VISIBLE : GONE);
        clickableArea.setVisibility(menuType.equals(TextStyle.LOGO_MENU) ? GONE : VISIBLE);
        closeButton.setVisibility(menuType.equals(TextStyle.TEXT_CLOSE) ? VISIBLE : GONE);

        boolean showMenuButton = menuType.equals(TextStyle.LOGO_MENU)
                || menuType.equals(TextStyle.TEXT_MENU)
                || menuType.equals(TextStyle.TEXT_MENU_DROPDOWN);

        menuButton.setVisibility(showMenuButton ? View.VISIBLE : View.GONE);

        titleView.setVisibility(menuType.equals(TextStyle.LOGO_MENU) ? GONE : VISIBLE);
        // A null title is shown as empty text.
        titleView.setText(title == null ? "" : title);

        int iconColorActive = BrandingHelper.resolveColor(getContext(), ColorToken.ACTIVE_ICON);
        int iconColor = BrandingHelper.resolveColor(getContext(), ColorToken.PRIMARY_ICON);

        // Uses the active icon colour while the drawer is open and the primary icon colour
        // otherwise.
        menuButton.setColorFilter(drawerOpen ? iconColorActive : iconColor);
    }

    public void configure(TextStyle menuType, String title, int backButtonVisibility) {
        this.menuType = menuType;
        this.backButtonVisibility = backButtonVisibility;
        this.title = title;
        refresh();
    }

    @Override
    public void onMenuStateChanged(boolean open) {
        this.drawerOpen = open;
        refresh();
    }

    public String getTitle(){
        return title;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // One handler serves all six views and tells them apart by id.
        final ClickHandler clickHandler = new ClickHandler();

        titleView.setOnClickListener(clickHandler);
        menuButton.setOnClickListener(clickHandler);
        backButton.setOnClickListener(clickHandler);
        backButtonImage.setOnClickListener(clickHandler);
        closeButton.setOnClickListener(clickHandler);
        clickableArea.setOnClickListener(clickHandler);

        // Restores the registration that onDetachedFromWindow clears, so a bar that is detached
        // and attached again still follows the drawer.
        if (drawer != null) {
            drawer.setDrawerMenuStateListener(this);
        }

        // Re-applies the stored state so the tint and visibilities match any changes made while
        // detached.
        refresh();
    }

    @Override
    protected void onDetachedFromWindow() {

        titleView.setOnClickListener(null);
        menuButton.setOnClickListener(null);
        backButton.setOnClickListener(null);
        backButtonImage.setOnClickListener(null);
        closeButton.setOnClickListener(null);
        clickableArea.setOnClickListener(null);

        if (drawer != null) {
            drawer.setDrawerMenuStateListener(null);
        }

        super.onDetachedFromWindow();
    }

    public void setBackButtonVisibility(int visibility){
        this.backButtonVisibility = visibility;
        if (backButton != null){
            backButton.setVisibility(visibility);
        }
    }

    public void setDrawer(DrawerMenu drawer) {
        this.drawer = drawer;
        if (this.drawer != null) {
            // Registers at once, so drawer state changes reach the bar even before it is attached;
            // onDetachedFromWindow undoes this.
            this.drawer.setDrawerMenuStateListener(this);
        }
    }

    public void setToolBarListener(ToolBarListener listener) {
        this.listener = listener;
    }


    private class ClickHandler implements OnClickListener {

        @Override
        public void onClick(View v) {
            // Branches are tried in order, so a title click under TEXT_MENU_DROPDOWN becomes
            // onDropdownClick and falls to onTitleClick only in other modes. The back button and
            // its image both report onCloseClick. The close button reports onCloseClick only in
            // TEXT_CLOSE mode. Clicks on the clickable area in other modes do nothing.
            if (v.getId() == menuButton.getId()) {
                if (listener != null) {
                    listener.onMenuClick();
                }

            } else if (v.getId() == backButton.getId() || v.getId() == backButtonImage.getId()) {

                if (listener != null) {
                    listener.onCloseClick();
                }

            } else if ((v.getId() == clickableArea.getId() || v.getId() == titleView.getId()) && menuType == TextStyle.TEXT_MENU_DROPDOWN) {
                if (listener != null) {
                    listener.onDropdownClick();
                }

            } else if (v.getId() == closeButton.getId() && menuType == TextStyle.TEXT_CLOSE) {
                if (listener != null) {
                    listener.onCloseClick();
                }

            } else if (v.getId() == titleView.getId()) {
                if (listener != null) {
                    listener.onTitleClick();
                }
            }
        }
    }

    public interface ToolBarListener {
        void onMenuClick();

        void onTitleClick();

        void onCloseClick();

        void onDropdownClick();

    }

}
