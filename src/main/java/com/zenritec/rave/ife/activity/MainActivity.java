/*
 * Hosts the main screen: a branded background, a main fragment area, a bottom bar that shares a
 * container with the audio-player holder, a top tool bar with a drawer menu, an in-layout dialog
 * and, on tablets, a details overlay. Input from the bars, the drawer and the fragments arrives
 * through the listener interfaces the class implements. It ends in addFragment calls, tagged
 * network loads of collection items, or calls into the shared PlaybackManager, PairingManager and
 * AudioSession singletons. A remote-control tab or pairing-bound media chosen while unpaired is
 * parked in pendingBottomItem or pendingMedia and the pairing screen opens; onPairingComplete or
 * openNextScreen later picks the parked choice up again. Most views are looked up in onPostCreate,
 * listeners are attached in onResume and detached in onPause, and the visibility setters tolerate
 * views that are not found yet.
 */
package com.zenritec.rave.ife.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.minoza.axdroid.library.util.PreferenceUtils;
import com.minoza.axdroid.library.util.DeviceUtils;
import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.activity.base.NavigationActivity;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.constants.ColorToken;
import com.zenritec.rave.ife.constants.ErrorType;
import com.zenritec.rave.ife.constants.PageType;
import com.zenritec.rave.ife.constants.PairingState;
import com.zenritec.rave.ife.constants.TextStyle;
import com.zenritec.rave.ife.core.ApiClient;
import com.zenritec.rave.ife.core.AudioSession;
import com.zenritec.rave.ife.core.BrandingHelper;
import com.zenritec.rave.ife.core.PairingManager;
import com.zenritec.rave.ife.core.PlaybackManager;
import com.zenritec.rave.ife.details.AudioDetailsFragment;
import com.zenritec.rave.ife.details.ControlContainerFragment;
import com.zenritec.rave.ife.details.DetailsTvFragment;
import com.zenritec.rave.ife.details.DetailsVideoFragment;
import com.zenritec.rave.ife.details.EbookCollectionFragment;
import com.zenritec.rave.ife.details.EbookDetailsFragment;
import com.zenritec.rave.ife.details.EntertainmentFragment;
import com.zenritec.rave.ife.details.HomeFragment;
import com.zenritec.rave.ife.details.MapFragment;
import com.zenritec.rave.ife.details.MiniAudioPlayerFragment;
import com.zenritec.rave.ife.details.NormalAudioPlayerFragment;
import com.zenritec.rave.ife.details.PairingFragment;
import com.zenritec.rave.ife.details.ProfileFragment;
import com.zenritec.rave.ife.details.SurveyFragment;
import com.zenritec.rave.ife.details.VideoCollectionFragment;
import com.zenritec.rave.ife.ui.fragment.AudioPlayerFragment;
import com.zenritec.rave.ife.ui.fragment.CategoryFragment;
import com.zenritec.rave.ife.ui.fragment.ContainerFragment;
import com.zenritec.rave.ife.ui.fragment.PlaybackFragment;
import com.zenritec.rave.ife.dialog.ConnectionDialog;
import com.zenritec.rave.ife.view.CollectionView;
import com.zenritec.rave.ife.view.VisibilityListener;
import com.zenritec.rave.ife.model.AudioOverlayInfo;
import com.zenritec.rave.ife.model.AudioPlaybackState;
import com.zenritec.rave.ife.model.BaseMedia;
import com.zenritec.rave.ife.model.Category;
import com.zenritec.rave.ife.model.CollectionItem;
import com.zenritec.rave.ife.model.ImageWidgetPage;
import com.zenritec.rave.ife.model.Language;
import com.zenritec.rave.ife.model.Media;
import com.zenritec.rave.ife.model.MediaAsset;
import com.zenritec.rave.ife.model.SeriesCollectionMedia;
import com.zenritec.rave.ife.model.TokenModel;
import com.zenritec.rave.ife.loaders.MediaRequest;
import com.zenritec.rave.ife.loaders.SeriesCollectionMediaRequest;
import com.zenritec.rave.ife.service.AudioPlayerService;
import com.zenritec.rave.ife.util.CompatUtils;
import com.zenritec.rave.ife.util.KeyboardUtils;
import com.zenritec.rave.ife.util.LicenseUtils;
import com.zenritec.rave.ife.view.BottomBarView;
import com.zenritec.rave.ife.view.Dialog;
import com.zenritec.rave.ife.view.DrawerMenu;
import com.zenritec.rave.ife.view.RaveColoredImageView;
import com.zenritec.rave.ife.view.ToolBarView;
import com.zenritec.rave.ife.view.widget.BaseWidget;
import com.zenritec.rave.ife.view.widget.ImageDetailsWidget;

import java.util.ArrayList;

import com.zenritec.rave.ife.logging.Logger;

public class MainActivity extends NavigationActivity
        implements View.OnLayoutChangeListener, PlaybackFragment.PlaybackListener, EntertainmentFragment.EntertainmentNavigator,
        HomeFragment.HomeNavigator, PairingFragment.PairingListener, ProfileFragment.ProfileListener, CollectionView,
        PlaybackManager.PlaybackListener, BottomBarView.BottomBarListener, DrawerMenu.DrawerMenuListener, ToolBarView.ToolBarListener {
    /**
     * Also the tag for every request this activity queues, so ApiClient.cancelAll(TAG) drops its
     * earlier loads before a new one starts.
     */
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Bundle key written by saveVisibility and read back in onPostCreate; the next key works the
     * same way.
     */
    private static final String KEY_TOOL_BAR_VISIBLE = "KEY_TOOL_BAR_VISIBLE";
    private static final String KEY_BOTTOM_BAR_VISIBLE = "KEY_BOTTOM_BAR_VISIBLE";
    /**
     * Id given to the language section of the drawer; onSubItemClick compares the incoming item id
     * with it to tell that the click came from the language list.
     */
    private static final int LANGUAGE_SUBMENU_ID = 100;
    /**
     * Request code for the video player activity; onActivityResult handles a result only when this
     * code comes back with RESULT_OK.
     */
    public static final int DIVX_PLAYER_REQUEST_CODE = 5;

    /**
     * Container whose layout changes drive onLayoutChange; setBottomBarVisible hides and shows it
     * together with the bar.
     */
    private LinearLayout audioAndBottomBarLayout;
    private BottomBarView bottomBar;
    /**
     * Spacer whose height several methods set: a measured or dimension-based bar height minus a
     * margin while the bar is shown, and 0 while it is hidden.
     */
    private View bottomBarSpaceHolder;
    /**
     * Tap backdrop shown while the bar is expanded; onLayoutChange sizes it and gives it the click
     * listener that minimizes the bar.
     */
    private FrameLayout bottomBarBg;
    private ToolBarView toolBar;
    private DrawerMenu drawerMenu;
    /**
     * In-layout dialog view used by showDialog; while it is shown, a back press goes to its
     * onNegative and playTrack starts nothing.
     */
    private Dialog dialog;
    private View fragmentHolder;
    /**
     * Stays null until showAudioPlayer first runs; onPlaybackStopped does nothing while it is
     * null.
     */
    private View audioFragmentHolder;
    private View toolbarCover;
    private RaveColoredImageView detailsOverlayClose;
    /**
     * Looked up only on tablets, like the overlay text views below, so on phones these fields stay
     * null.
     */
    private View detailsOverlay;
    private View imageDetailsPopup;
    private TextView overlayArtists, overlayTitle, overlayYearDuration, overlayGenres, overlaySynopsis;
    private ImageView masterBackground;

    /**
     * Remembered even while the views are missing, so onPostCreate and onResume can apply them
     * later; both flags are saved in saveVisibility.
     */
    private boolean toolBarVisible = true;
    private boolean bottomBarVisible = true;
    /**
     * Cover shown behind the full tablet player; onResume reads its visibility to keep the main
     * content hidden.
     */
    private View audioBgCover;

    /**
     * Last clicked collection item; createMediaFragment gives its category to non-audio detail
     * screens.
     */
    private CollectionItem selectedCollectionItem;

    /**
     * Bottom tab waiting for pairing to finish. onItemSelected clears it when a tab finishes
     * opening, and onPairingComplete skips its own media start while it is set.
     */
    private BottomBarView.MenuItem pendingBottomItem = null;
    /**
     * First drawer entry; onItemClick matches it by identity and onUserLoggedIn updates its title.
     */
    private DrawerMenu.MenuItem2 userMenuItem;

    /**
     * Media held back until pairing completes; set by openMediaOrPlay, replayed and cleared by
     * onPairingComplete.
     */
    private Media pendingMedia = null;


    /**
     * Sets the layout and the branded background; the other view lookups wait until onPostCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ra_activity_main);

        masterBackground = (ImageView) findViewById(R.id.ra_master_background);
        fragmentHolder = findViewById(R.id.ra_fragment_holder);

        BrandingHelper.applyMasterBackground(masterBackground);
    }

    /**
     * Registered only on the audio-and-bar container in onPostCreate, and the id check ignores any
     * other view. Every layout pass re-syncs the backdrop and spacer with the bar's minimized
     * state.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (v.getId() == R.id.ra_audio_fragment_and_bottom_bar_layout) {
            // When the bar is minimized, the tap backdrop is removed. The space holder then
            // follows the container height minus the margin; for example, a 200 px container with
            // a 16 px margin gives 184 px. The height is kept in bottomBarSpaceHeight for
            // hideLoading and onDetailsViewCreated.
            if ((bottomBarSpaceHolder != null) && (bottomBar.getMinimized())) {
                bottomBarBg.setVisibility(View.GONE);
                bottomBarBg.setOnClickListener(null);
                ViewGroup.LayoutParams params = bottomBarSpaceHolder.getLayoutParams();
                bottomBarSpaceHeight = (bottom - top);
                params.height = (int) (bottomBarSpaceHeight - getResources().getDimension(R.dimen.ra_bottom_bar_space_holder_margin));
                bottomBarSpaceHolder.setLayoutParams(params);
            } else if ((bottomBarSpaceHolder != null) && (!bottomBar.getMinimized())) {
                // Expanded: the backdrop's height becomes the container's top offset in its
                // parent; a container whose top is at 1500 px gives a 1500 px backdrop, and a tap
                // on it minimizes the bar.
                ViewGroup.LayoutParams params = bottomBarBg.getLayoutParams();
                params.height = top;
                bottomBarBg.setLayoutParams(params);
                bottomBarBg.setVisibility(View.VISIBLE);
                bottomBarBg.setOnClickListener(new MinimizeBottomBarClickListener());
            }
        }
    }

    /**
     * Undoes what onResume attached, so a paused activity gets no bar, drawer or playback
     * callbacks, and each resume adds exactly one PlaybackManager registration.
     */
    @Override
    protected void onPause() {
        super.onPause();

        toolBar.setToolBarListener(null);
        drawerMenu.setDrawerMenuListener(null);
        bottomBar.setBottomBarListener(null);

        toolbarCover.setOnClickListener(null);

        PlaybackManager.getInstance().removeListener(this);

        // The close button exists only on tablets, where onPostCreate finds it.
        if (DeviceUtils.isTablet(getApplicationContext())) {
            detailsOverlayClose.setOnClickListener(null);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // A missing key restores false, not the field's initial true.
        if (savedInstanceState != null) {
            toolBarVisible = savedInstanceState.getBoolean(KEY_TOOL_BAR_VISIBLE, false);
            bottomBarVisible = savedInstanceState.getBoolean(KEY_BOTTOM_BAR_VISIBLE, false);
        }

        // Removing first keeps this activity registered on the container once.
        audioAndBottomBarLayout = (LinearLayout) findViewById(R.id.ra_audio_fragment_and_bottom_bar_layout);
        audioAndBottomBarLayout.removeOnLayoutChangeListener(this);
        audioAndBottomBarLayout.addOnLayoutChangeListener(this);
        bottomBar = (BottomBarView) findViewById(R.id.ra_bottom_bar);
        bottomBarSpaceHolder = findViewById(R.id.ra_bottom_bar_space_holder);
        bottomBarBg = (FrameLayout) findViewById(R.id.ra_bottom_bar_bg);

        toolBar = (ToolBarView) findViewById(R.id.ra_top_bar_tool_bar);
        drawerMenu = (DrawerMenu) findViewById(R.id.ra_drawer_menu);
        dialog = (Dialog) findViewById(R.id.ra_dialog);
        toolbarCover = findViewById(R.id.ra_toolbar_cover);
        audioBgCover = findViewById(R.id.ra_audioplayer_bg_cover);
        imageDetailsPopup = findViewById(R.id.ra_image_details_widget_popup_container);

        // The overlay and its text views are used only on tablets; phones leave these fields null.
        if (DeviceUtils.isTablet(getApplicationContext())) {
            detailsOverlay = findViewById(R.id.ra_details_overlay);
            detailsOverlayClose = (RaveColoredImageView) findViewById(R.id.ra_details_overlay_close);
            detailsOverlay.setBackgroundColor(BrandingHelper.resolveColor(getApplicationContext(), ColorToken.NAV_PANEL_BACKGROUND));
            overlayArtists = (TextView) findViewById(R.id.ra_details_overlay_artists);
            overlayTitle = (TextView) findViewById(R.id.ra_details_overlay_title);
            overlayYearDuration = (TextView) findViewById(R.id.ra_details_year_duration);
            overlayGenres = (TextView) findViewById(R.id.ra_details_genres_multiple);
            overlaySynopsis = (TextView) findViewById(R.id.ra_details_synopsis);
        }

        // Both menus read the app configuration and need drawerMenu and bottomBar found above.
        buildDrawerMenu();
        buildBottomMenu();

        toolBar.setBackButtonVisibility(View.GONE);
        toolBar.setDrawer(drawerMenu);

        // Applies the restored or default flags to the freshly found views.
        setToolBarVisible(toolBarVisible);
        setBottomBarVisible(bottomBarVisible);

        // Brings back a player for a session that is playing or paused; showAudioPlayer(true)
        // gives the mini player on tablets and the full player on phones.
        if (AudioSession.getInstance().getPlaybackState().isPlaying() || AudioSession.getInstance().getPlaybackState().isPaused()) {
            showAudioPlayer(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The full tablet player hides the main content while its cover is visible; this keeps
        // that state after returning to the screen.
        if (DeviceUtils.isTablet(getApplicationContext()) && audioBgCover.getVisibility() == View.VISIBLE) {
            fragmentHolder.setVisibility(View.GONE);
        }

        setToolBarVisible(toolBarVisible);
        setBottomBarVisible(bottomBarVisible);

        toolBar.setToolBarListener(this);
        drawerMenu.setDrawerMenuListener(this);
        bottomBar.setBottomBarListener(this);

        PlaybackManager.getInstance().addListener(this);

        if (DeviceUtils.isTablet(getApplicationContext())) {
            detailsOverlayClose.setOnClickListener(new HideOverlayClickListener());

            // A full player that is still present on a tablet is shown again through
            // showAudioPlayer(false), which re-applies its margin, cover and bar state with a new
            // fragment.
            Fragment audioFragment = getAudioFragment();
            if (audioFragment != null && audioFragment instanceof NormalAudioPlayerFragment) {
                showAudioPlayer(false);
            }
        }
    }

    @Override
    public void onMenuClick() {
        Logger.debug("onToolBarMenuPressed, is opened: %b", drawerMenu.isOpen());
        if (drawerMenu.isOpen()) {
            drawerMenu.close();
        } else {
            drawerMenu.open();
        }

        // A ContainerFragment on top hears onChildShown whether the drawer just opened or closed.
        Fragment fragment = getMainFragment();
        if (fragment instanceof ContainerFragment) {
            ((ContainerFragment) fragment).onChildShown();
        }
    }

    @Override
    protected void onFlightInfoChanged() {
        super.onFlightInfoChanged();

        // Time to destination and home flight info are refreshed when the flight info changes.
        if (bottomBar != null) {
            bottomBar.updateTimeToDestination(App.getAppState().getTtdModel().getTimeToDestination());
        }

        Fragment fragment = getMainFragment();
        if (fragment != null && fragment instanceof HomeFragment) {
            ((HomeFragment) fragment).refreshFlightInfo();
        }
    }

    /**
     * Forwards the title tap to a ContainerFragment on top; other fragments ignore it.
     */
    @Override
    public void onTitleClick() {
        Fragment fragment = getMainFragment();
        if (fragment instanceof ContainerFragment) {
            ((ContainerFragment) fragment).onChildHidden();
        }
    }

    @Override
    public void onCloseClick() {
        onBackPressed();
        // Cleared after going back so that onPairingComplete or openNextScreen cannot start the
        // media that was just closed.
        PlaybackManager.getInstance().setSelectedMedia(null);
    }

    @Override
    public void onDropdownClick() {
        Fragment fragment = getMainFragment();
        if (fragment instanceof ContainerFragment) {
            ((ContainerFragment) fragment).onDropdownClicked();
        }
    }

    /**
     * Hides the progress indicator and replaces the main content with an animated home screen.
     */
    @Override
    public void showLoading() {
        setProgressVisible(false);
        showHomeScreen(true);
    }

    @Override
    public void hideLoading() {
        // Reuses the height last stored by onLayoutChange, which starts at 0 until the minimized
        // bar has been laid out.
        if (bottomBarSpaceHolder != null) {
            ViewGroup.LayoutParams params = bottomBarSpaceHolder.getLayoutParams();
            params.height = (int) (bottomBarSpaceHeight - getResources().getDimension(R.dimen.ra_bottom_bar_space_holder_margin));
            bottomBarSpaceHolder.setLayoutParams(params);
        }
    }

    @Override
    protected void saveVisibility(Bundle savedInstanceState) {
        super.saveVisibility(savedInstanceState);
        // Read back in onPostCreate on recreation.
        savedInstanceState.putBoolean(KEY_TOOL_BAR_VISIBLE, toolBarVisible);
        savedInstanceState.putBoolean(KEY_BOTTOM_BAR_VISIBLE, bottomBarVisible);
    }

    @Override
    public void onPositiveClick(DialogFragment dialogFragment) {
        dialogFragment.dismiss();

        // Every dialog is dismissed first; only a ConnectionDialog also leaves for the on-ground
        // activity.
        if (dialogFragment instanceof ConnectionDialog) {
            goToOnGroundActivity();
        }
    }

    /**
     * The listener hears onPositive or onNegative; a back press while the dialog is shown calls
     * onNegative.
     */
    @Override
    public void showDialog(ErrorType errorType, VisibilityListener listener) {
        dialog.show(errorType, listener);
    }

    @Override
    public void setLocked(boolean locked) {
        App.getAppState().setSessionLocked(locked);
    }

    @Override
    public void showLoading(boolean visible) {
        setProgressVisible(visible);
    }

    /**
     * Also the license-failure handler in openMediaOrPlay.
     */
    public void showVideoError() {
        showDialog(ErrorType.VIDEO_NOT_AVAILABLE, null);
    }

    @Override
    public void configureToolBar(TextStyle menuType, String title, int backButtonVisibility) {
        toolBar.configure(menuType, title, backButtonVisibility);
    }

    /**
     * Renders each field as HTML when present and blanks it otherwise, so text from a previous
     * item never stays on screen; genres also collapse when empty. Uses the tablet-only overlay
     * views.
     */
    @Override
    public void showAudioOverlay(AudioOverlayInfo model) {
        if (!TextUtils.isEmpty(model.artists)) {
            overlayArtists.setText(CompatUtils.fromHtmlText(model.artists));
        } else {
            overlayArtists.setText("");
        }

        if (!TextUtils.isEmpty(model.title)) {
            overlayTitle.setText(CompatUtils.fromHtmlText(model.title));
        } else {
            overlayTitle.setText("");
        }

        if (!TextUtils.isEmpty(model.yearDuration)) {
            overlayYearDuration.setText(CompatUtils.fromHtmlText(model.yearDuration));
        } else {
            overlayYearDuration.setText("");
        }

        if (!TextUtils.isEmpty(model.genres)) {
            overlayGenres.setText(CompatUtils.fromHtmlText(model.genres));
            overlayGenres.setVisibility(View.VISIBLE);
        } else {
            overlayGenres.setText("");
            overlayGenres.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(model.synopsis)) {
            overlaySynopsis.setText(CompatUtils.fromHtmlText(model.synopsis));
        } else {
            overlaySynopsis.setText("");
        }

        // The close button and a back press later set it to INVISIBLE, and onBackPressed checks
        // for VISIBLE.
        detailsOverlay.setVisibility(View.VISIBLE);
    }

    private class HideOverlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            detailsOverlay.setVisibility(View.INVISIBLE);
        }
    }

    protected void openMedia(BaseMedia media) {
        // Clears the progress indicator that the collection loads turned on before pushing the
        // details screen.
        setProgressVisible(false);
        PlaybackFragment fragment = createMediaFragment(media);
        addFragment(fragment, true, true);
    }

    /**
     * Chooses the details screen by media type: audio, then series, then e-reader, and any other
     * type falls through to the video screen.
     */
    private PlaybackFragment createMediaFragment(BaseMedia media) {
        PlaybackFragment fragment;

        String type = media.type;
        Logger.debug("Selected item type is: %s", type);

        final PageType pageType;
        if (BaseMedia.isAudio(type)) {
            fragment = new AudioDetailsFragment();
            pageType = PageType.AUDIO;
        } else if (BaseMedia.isSeries(type)) {
            fragment = new DetailsTvFragment();
            pageType = PageType.TV;
        } else if (BaseMedia.isEreader(type)) {
            fragment = new EbookDetailsFragment();
            pageType = PageType.EREADER;
        } else {
            fragment = new DetailsVideoFragment();
            pageType = PageType.VIDEO;
        }

        fragment.setBaseMedia(media);

        // The clicked item's category wins for non-audio screens; audio details and items without
        // a category get the configured category for the page type. A movie clicked in a category
        // keeps that category, while audio details use the AUDIO category.
        if (selectedCollectionItem != null && selectedCollectionItem.category != null && !(fragment instanceof AudioDetailsFragment)) {
            fragment.setCategory(selectedCollectionItem.category);
        } else {
            fragment.setCategory(App.getAppState().getConfiguration().getCategoryByType(pageType));
        }

        // The listener has to be set before notifyListener is called.
        fragment.setListener(this);
        fragment.notifyListener();

        return fragment;
    }

    /**
     * Any category's "see all" opens a video collection screen for that category.
     */
    @Override
    public void onCategorySeeAll(Category category) {
        Logger.debug("Selected category: %s", category.text);

        VideoCollectionFragment fragment;
        fragment = new VideoCollectionFragment();
        fragment.setCategory(category);
        fragment.setListener(this);

        addFragment(fragment, true, true);
    }

    @Override
    public void onCollectionSelected(CollectionItem item) {
        // A null item is the featured widget's "pair" action.
        if (item != null) {
            onItemClicked(item);
        } else if (PairingManager.getInstance().isVisible()) {
            // With pairing not offered, a null item does nothing.
            onPairingRequired();
        }
    }

    /**
     * The passed category is unused; selectedCollectionItem carries the item's own category into
     * createMediaFragment.
     */
    @Override
    public void onCollectionItemSelected(CollectionItem item, Category category) {
        onItemClicked(item);
    }

    @Override
    public void onItemClicked(CollectionItem item) {
        Logger.debug("Selected collection item: %s", item.title);

        // Stored before the load starts, so the response builds the details screen with this
        // item's category.
        selectedCollectionItem = item;

        // Series use their own request type and response model; all other types go through
        // loadCollectionItem.
        if (BaseMedia.isSeries(item.type)) {
            loadCollectionSeries(item);
        } else {
            loadCollectionItem(item);
        }
    }

    @Override
    public void onCategoryChanged(Category category) {
        // The two category callbacks differ only in the last flag given to applyBranding.
        BrandingHelper.applyBranding(masterBackground, category, false);
    }

    @Override
    public void onCategorySelected(Category category) {
        BrandingHelper.applyBranding(masterBackground, category, true);
    }

    /**
     * Stores the flag even before onPostCreate finds toolBar, so it is applied once the view
     * exists.
     */
    protected void setToolBarVisible(final boolean visible) {
        toolBarVisible = visible;
        if (toolBar != null) {
            toolBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Each back press takes the first step that applies: close the tablet overlay, minimize the
     * full tablet player, ignore the press during progress, cancel the dialog, close the drawer,
     * minimize the bar, let a ContainerFragment consume it, and only then pop the fragment stack.
     */
    @Override
    public void onBackPressed() {
        if (detailsOverlay != null && detailsOverlay.getVisibility() == View.VISIBLE) {
            detailsOverlay.setVisibility(View.INVISIBLE);
        } else {
            Fragment audioFragment = getAudioFragment();

            // On tablets the stack is popped and then the full player is swapped for the mini
            // player.
            if (audioFragment != null && audioFragment instanceof NormalAudioPlayerFragment && DeviceUtils.isTablet(getApplicationContext())) {
                super.onBackPressed();
                minimizePlayer();
            } else {
                KeyboardUtils.hideKeyboard(this);

                // A press is ignored while progress is visible, so a pending load cannot land on a
                // screen the user already left.
                if (isProgressVisible()) {
                    return;
                } else if (dialog.isShown()) {
                    dialog.onNegative();
                    return;
                } else if (drawerMenu != null && drawerMenu.isOpen()) {
                    Logger.log("DrawerMenu is opened. Now closing.");
                    drawerMenu.close();
                } else if ((bottomBar != null) && (!bottomBar.getMinimized())) {
                    Logger.log("BottomBar is opened. Now closing.");
                    bottomBar.setMinimized(true);
                } else if (getMainFragment() instanceof ContainerFragment && ((ContainerFragment) getMainFragment()).handlesBackPress()) {
                    // The fragment used the press itself, for example to close its filter menu.
                } else {
                    // After the pop, the bar visibility follows the fragment now on top.
                    super.onBackPressed();
                    updateBottomBarForFragment(getMainFragment());

                    // An empty tool-bar title selects the first configured menu item; otherwise
                    // the tab is chosen from the new top fragment's category, for example the
                    // entertainment tab for any non-ebook details screen.
                    if ("".equals(toolBar.getTitle()) && App.getAppState().getConfiguration() != null && App.getAppState().getConfiguration().menuItems != null) {
                        bottomBar.selectCategory(App.getAppState().getConfiguration().menuItems[0]);
                    } else {
                        bottomBar.selectCategory(getFragmentCategory(getMainFragment()));
                    }

                    // Shows the audio holder again when it holds a player, since showProfileScreen
                    // hid it.
                    if (getSupportFragmentManager().findFragmentById(R.id.ra_audio_fragment_holder) != null) {
                        findViewById(R.id.ra_audio_fragment_holder).setVisibility(View.VISIBLE);
                    }

                    hideCovers();
                }
            }
        }
    }

    private void updateBottomBarForFragment(final Fragment fragment) {
        if (fragment != null) {
            Fragment audioFragment = getSupportFragmentManager().findFragmentById(R.id.ra_audio_fragment_holder);
            Category category = getFragmentCategory(fragment);
            // No category means visible; a remote-control category hides the bar, and the next
            // check hides it for the pairing and profile screens too.
            boolean isVisible = category == null ? true : !category.getType().equals(PageType.REMOTE_CONTROL);

            if (fragment instanceof PairingFragment || (fragment instanceof ProfileFragment)) {
                isVisible = false;
            }

            // On larger screens a full audio player in the audio holder, when it is visible,
            // passes, keeps the bar hidden whatever the top fragment is.
            if (DeviceUtils.isTablet(getApplicationContext()) && audioFragment != null && audioFragment instanceof NormalAudioPlayerFragment && audioFragment.isVisible()) {
                setBottomBarVisible(false);
            } else {
                setBottomBarVisible(isVisible);
            }

            updateBottomMenuState(fragment);
        }
    }

    private void updateBottomMenuState(final Fragment fragment) {
        Category category = getFragmentCategory(fragment);
        // A remote-control screen left on top while pairing is offered but UNPAIRED is replaced by
        // home, with the home tab selected.
        boolean hideHomeFragment = category != null && PairingManager.getInstance().isVisible()
                && PairingManager.getInstance().getState() == PairingState.UNPAIRED && category.getType().equals(PageType.REMOTE_CONTROL);

        if (hideHomeFragment) {
            // runOnUiThread runs the change at once on the UI thread and posts it otherwise, so a
            // call from updatePlaybackService is also handled.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showHomeScreen(true);
                    bottomBar.selectCategory(App.getAppState().getConfiguration().getHomeCategory());
                }
            });
        }
    }

    private Category getFragmentCategory(Fragment fragment) {
        Category category = null;

        // A CategoryFragment reports its own category; a PlaybackFragment maps to the ereader
        // category for ebook details and to entertainment for the rest; any other fragment gives
        // null.
        if (fragment instanceof CategoryFragment) {
            category = ((CategoryFragment) fragment).getCategory();
        } else if ((fragment instanceof PlaybackFragment) && App.getAppState().getConfiguration() != null) {
            if (fragment instanceof EbookDetailsFragment) {
                category = App.getAppState().getConfiguration().getEreaderCategory();
            } else {
                category = App.getAppState().getConfiguration().getEntertainmentCategory();
            }
        }

        return category;
    }

    /**
     * The user entry always comes first; one language entry with a submenu follows only when the
     * configuration lists languages.
     */
    private void buildDrawerMenu() {
        ArrayList<DrawerMenu.MenuItem2> list = new ArrayList<>();

        userMenuItem = new DrawerMenu.MenuItem2(R.layout.ra_item_view_menu_two_colums, R.drawable.ra_ic_user,
                getDisplayUserName(), null);
        list.add(userMenuItem);

        int languageCount;
        if (App.getAppState().getConfiguration() != null && App.getAppState().getConfiguration().availableLanguages != null) {
            languageCount = App.getAppState().getConfiguration().availableLanguages.length;
        } else {
            languageCount = 0;
        }

        DrawerMenu.Section languageSubMenu;
        // The submenu keeps the configuration's order, so a click's position is the index into
        // availableLanguages that onSubItemClick reads.
        if (languageCount > 0) {
            Language currentLanguage = App.getAppState().getLanguage();
            DrawerMenu.MenuItem2[] languageItems = new DrawerMenu.MenuItem2[languageCount];

            for (int i = 0; i < languageCount; i++) {
                Language language = App.getAppState().getConfiguration().availableLanguages[i];
                // Only the current language gets the check icon and the selected flag; the others
                // get -1. With two languages and the second current, item 1 is checked.
                boolean selected = currentLanguage.guiLanguage.equals(language.guiLanguage);
                languageItems[i] = new DrawerMenu.MenuItem2(R.layout.ra_item_view_menu_language,
                        selected ? R.drawable.ra_ic_check : -1, language.title);
                languageItems[i].selected = selected;
            }

            languageSubMenu = new DrawerMenu.Section(languageItems, LANGUAGE_SUBMENU_ID);
        } else {
            languageSubMenu = null;
        }

        if (languageSubMenu != null) {
            list.add(new DrawerMenu.MenuItem2(R.layout.ra_item_view_menu_default, R.drawable.ra_ic_back,
                    App.getAppState().getLanguage().title, null, languageSubMenu));
        }

        DrawerMenu.MenuItem2[] items = new DrawerMenu.MenuItem2[list.size()];
        list.toArray(items);
        drawerMenu.setItems(items);
    }

    /**
     * Turns the configured menu categories into bar items in their order, giving each type its
     * image size. A remote-control tab is dropped while pairing is not offered. Every media-guide
     * category is folded into one synthetic Entertainment item, placed where the first one
     * appears.
     */
    private void buildBottomMenu() {
        Category[] bottomMenuCategories = null;

        if (App.getAppState().getConfiguration() != null) {
            bottomMenuCategories = App.getAppState().getConfiguration().menuItems;
        }

        ArrayList<BottomBarView.MenuItem> list = new ArrayList<>();
        boolean entertainmentAdded = false;

        if (bottomMenuCategories != null) {
            for (Category menuCategory : bottomMenuCategories) {

                BottomBarView.MenuItem itemNew = new BottomBarView.MenuItem(menuCategory);

                // The branch order matters: a type matched by an earlier equals test never reaches
                // the isMediaGuide check.
                if (PageType.HOME_SCREEN.equals(menuCategory.getType())) {
                    homeBottomItem = itemNew;
                    itemNew.imageSizeRes = R.dimen.ra_bottom_bar_image_size_small;
                } else if (PageType.DESTINATIONS.equals(menuCategory.getType())) {
                    itemNew.imageSizeRes = R.dimen.ra_bottom_bar_image_size_small;
                    itemNew.marginRes = R.dimen.ra_bottom_bar_map_margin;
                } else if (PageType.ENTERTAINMENT.equals(menuCategory.getType())) {
                    itemNew.imageSizeRes = R.dimen.ra_bottom_bar_image_size_medium;
                } else if (PageType.REMOTE_CONTROL.equals(menuCategory.getType())) {
                    itemNew.imageSizeRes = R.dimen.ra_bottom_bar_image_size_medium;

                    // Skipped before the add below, so the bar has no remote-control tab while
                    // pairing is not offered.
                    if (!PairingManager.getInstance().isVisible()) {
                        continue;
                    }
                } else if (PageType.SURVEY_WEB_VIEW.equals(menuCategory.getType())) {
                    itemNew.imageSizeRes = R.dimen.ra_bottom_bar_survey_image_size;
                } else if (PageType.EREADER.equals(menuCategory.getType())) {
                    itemNew.imageSizeRes = R.dimen.ra_bottom_bar_image_size_small;
                } else if (PageType.EXTERNAL_WEB_PAGE.equals(menuCategory.getType())) {
                    itemNew.imageSizeRes = R.dimen.ra_bottom_bar_image_size_small;
                } else if (menuCategory.getType().isMediaGuide()) {
                    if (entertainmentAdded) {
                        continue;
                    }

                    entertainmentAdded = true;

                    Category category = new Category();
                    category.text = "Entertainment";
                    category.type = PageType.ENTERTAINMENT.getPageName();

                    itemNew = new BottomBarView.MenuItem(category);
                    itemNew.imageSizeRes = R.dimen.ra_bottom_bar_image_size_medium;
                }

                // External pages are added only when the configuration's connectivity-portal value
                // is 1; every other type is added.
                if (!PageType.EXTERNAL_WEB_PAGE.equals(menuCategory.getType())
                        || (PageType.EXTERNAL_WEB_PAGE.equals(menuCategory.getType()) && App.getAppState().getConfiguration().hasConnectivityPortal() == 1)) {
                    list.add(itemNew);
                }
            }
        }

        BottomBarView.MenuItem[] items = new BottomBarView.MenuItem[list.size()];
        list.toArray(items);

        // An empty list leaves the bar's existing items untouched.
        if (items.length > 0) {
            bottomBar.setMenuItems(items);
        }
    }

    /**
     * Each case either sets a fragment to add, adds its own screen, or returns early. Only cases
     * that reach the end select the tab and clear pendingBottomItem.
     */
    @Override
    public void onItemSelected(BottomBarView.MenuItem item) {
        Logger.debug("onBottomMenuItemSelected() called with: category = [%s]", item.category.type);

        CategoryFragment fragment = null;

        switch (item.category.getType()) {
            case DESTINATIONS:
                fragment = new MapFragment();
                fragment.setCategory(item.category);
                break;
            case ENTERTAINMENT:
                fragment = new EntertainmentFragment();
                fragment.setCategory(App.getAppState().getConfiguration().getEntertainmentCategory());
                break;
            case REMOTE_CONTROL:
                // With pairing visible but not paired, the tab is parked in pendingBottomItem and
                // the pairing screen opens. openNextScreen replays it later.
                if (PairingManager.getInstance().isVisible()) {
                    if (!PairingManager.getInstance().isPaired()) {
                        pendingBottomItem = item;
                        showPairingScreen();
                        return;
                    }

                    fragment = new ControlContainerFragment();
                    fragment.setCategory(App.getAppState().getConfiguration().getRemoteControlCategory());
                } else {
                    // With pairing not offered, the tab does nothing.
                    return;
                }

                break;

            case SURVEY_WEB_VIEW:
                fragment = new SurveyFragment();
                fragment.setCategory(item.category);
                break;

            // Opens the page URL through ACTION_VIEW; with no app to handle it the exception is
            // only printed, and the bar selection does not change.
            case EXTERNAL_WEB_PAGE:
                if (item.category.additionalData != null) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.category.additionalData)));
                    } catch (ActivityNotFoundException ex) {
                        ex.printStackTrace();
                    }
                }
                return;

            // Adds its screen directly and leaves fragment null, so only the tab selection and the
            // clearing run below.
            case EREADER:
                EbookCollectionFragment collectionFragment = new EbookCollectionFragment();
                collectionFragment.setCategory(item.category);
                collectionFragment.setListener(this);

                addFragment(collectionFragment, true, true);
                break;

            // Home and any other type reset to a fresh home screen with the home tab selected, and
            // pendingBottomItem is left as it is.
            default:
                showHomeScreen(true);
                bottomBar.selectCategory(App.getAppState().getConfiguration().getHomeCategory());
                return;
        }

        bottomBar.selectCategory(item.category);
        pendingBottomItem = null;

        if (fragment != null) {
            addFragment(fragment, true, true);
        }
    }

    public void onBackgroundReset() {
        BrandingHelper.applyMasterBackground(masterBackground);
    }

    @Override
    public void onFlightInfoTapped() {
        // Nothing happens when the configuration has no destinations category; otherwise the map
        // opens and its tab is highlighted.
        Category category = App.getAppState().getConfiguration().getDestinationsCategory();
        if (category != null) {
            CategoryFragment fragment = new MapFragment();
            fragment.setCategory(category);
            addFragment(fragment, true, true);
            bottomBar.selectCategory(category);
        }
    }

    @Override
    public void onItemClick(DrawerMenu.MenuItem2 item, int position) {
        Logger.debug("onMenuItemSelected() called with: item = [%s] in position [%d]", item, position);

        // Only the user entry reacts; the language entry opens its submenu in the drawer itself.
        if (item == userMenuItem) {
            showProfileScreen();
        }
    }

    @Override
    public void onSubItemClick(int itemId, DrawerMenu.MenuItem2 item, int position) {
        Logger.debug("onSubMenuItemSelected() called with: id = [%d] item = [%s] in position [%d]", itemId, item, position);

        if (itemId == LANGUAGE_SUBMENU_ID) {
            Logger.log("New language selected!");
            // Position indexes availableLanguages because buildDrawerMenu built the submenu in
            // that order.
            Language currentLanguage = App.getAppState().getConfiguration().availableLanguages[position];

            // Choosing the language already in use does nothing; any other choice is stored and
            // the UI is reset for it.
            if (!App.getAppState().getLanguage().guiLanguage.equals(currentLanguage.guiLanguage)) {
                Logger.debug("New current language = %s", currentLanguage.guiLanguage);
                App.getAppState().setLanguage(currentLanguage);
                resetToNewLanguage();
            }
        }
    }

    @Override
    public void onImageSelected(BaseWidget widget, int position) {
        // A position beyond the widget's pages is ignored. The widget is cast to
        // ImageDetailsWidget to show the popup in the shared container.
        if (position < widget.getWidgetModel().brandingModel.pages.length) {
            Logger.log("Image to load: "
                    + widget.getWidgetModel().brandingModel.pages[position].getImageDetails(App.getAppState().getLanguage().apiLanguage));
            ((ImageDetailsWidget) widget).showDetails(imageDetailsPopup, position);
        }
    }

    @Override
    public void onLinkSelected(BaseWidget widget, int position) {
        if (position < widget.getWidgetModel().brandingModel.pages.length) {
            ImageWidgetPage page = widget.getWidgetModel().brandingModel.pages[position];
            Logger.log("Url clicked: " + page.url);
            // A page without a URL is ignored; with no app for ACTION_VIEW the exception is only
            // printed.
            if (page.url != null) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(page.url)));
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onError(String command, int status, String message) {
        // Only status 3 turns into a dialog, and only for the two play commands: ("play_audio", 3)
        // shows AUDIO_NOT_AVAILABLE, while ("play_video", 2) just refreshes the bar like every
        // other error.
        if (status == 3) {
            ErrorType errorType;
            if ("play_video".equals(command)) {
                errorType = ErrorType.VIDEO_NOT_AVAILABLE;
            } else if ("play_audio".equals(command)) {
                errorType = ErrorType.AUDIO_NOT_AVAILABLE;
            } else {
                errorType = null;
            }

            if (errorType != null) {
                showDialog(errorType, null);
            }
        }

        if (bottomBar != null) {
            bottomBar.refresh();
        }
    }

    private class MinimizeBottomBarClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            // Only an expanded bar is minimized; the next layout pass then hides this backdrop.
            if ((bottomBar != null) && (!bottomBar.getMinimized())) {
                bottomBar.setMinimized(true);
            }
        }
    }

    private void showProfileScreen() {
        ProfileFragment fragment = new ProfileFragment();
        addFragment(fragment, true, true);

        // The profile screen hides the bar and the audio holder; onBackPressed shows the holder
        // again if it still holds a player.
        setBottomBarVisible(false);
        findViewById(R.id.ra_audio_fragment_holder).setVisibility(View.GONE);
    }

    private void showPairingScreen() {
        PairingFragment fragment = new PairingFragment();
        // Opens in unpair mode when a pairing already exists.
        fragment.setUnpairMode(PairingManager.getInstance().isPaired());
        addFragment(fragment, true, true);
    }

    private void showRemoteControlScreen() {
        ControlContainerFragment fragment = new ControlContainerFragment();
        fragment.setCategory(App.getAppState().getConfiguration().getRemoteControlCategory());
        addFragment(fragment, true, true);
    }

    private void showHomeScreen(final boolean animate) {
        HomeFragment fragment = new HomeFragment();
        // Passes false as the second addFragment flag, where the other screens pass true.
        fragment.setCategory(App.getAppState().getConfiguration().getHomeCategory());
        addFragment(fragment, false, animate);
    }

    private void showFragment(Fragment fragment, final int idToShow, final boolean animate) {
        // The holder is made visible before the replace, so a holder hidden earlier shows the new
        // fragment; replace removes whatever that holder held.
        findViewById(idToShow).setVisibility(View.VISIBLE);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (animate) {
            transaction.setCustomAnimations(R.anim.ra_slide_in_bottom, R.anim.ra_slide_out_top);
        }
        transaction.replace(idToShow, fragment).commit();
    }

    private boolean removeFragment(final int idToHide, final boolean animate) {
        // Reports whether a fragment was found; callers ignore the result, and an empty holder is
        // a no-op.
        boolean hidden = false;

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment foundFragment = fragmentManager.findFragmentById(idToHide);
        if (foundFragment != null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            if (animate) {
                transaction.setCustomAnimations(R.anim.ra_slide_in_bottom, R.anim.ra_slide_out_top);
            }
            transaction.remove(foundFragment).commit();
            hidden = true;
        }

        return hidden;
    }

    @Override
    public void maximizePlayer() {
        // The current player fragment is removed before the full one is shown in the same holder.
        removeFragment(R.id.ra_audio_fragment_holder, true);
        showAudioPlayer(false);
    }

    @Override
    public void minimizePlayer() {
        // Also clears the covers the full tablet player left behind, then shows the mini player on
        // tablets (the full player on phones).
        removeFragment(R.id.ra_audio_fragment_holder, true);
        hideCovers();
        showAudioPlayer(true);
    }

    @Override
    public void onPairingRequired() {
        Logger.log("---- onPairingRequired()");
        showPairingScreen();
    }

    @Override
    public void onStateChanged() {
        if (bottomBar != null) {
            bottomBar.refresh();
        }
    }

    @Override
    public void onPositionChanged() {
    }

    @Override
    public void onResumeSaved() {
    }

    @Override
    public void onPlaybackStopped() {
        // Skipped until a player has been shown once; otherwise hides and empties the holder,
        // restores the bar and main content, and clears the covers.
        if (audioFragmentHolder != null) {
            audioFragmentHolder.setVisibility(View.GONE);
            removeFragment(R.id.ra_audio_fragment_holder, false);
            setBottomBarVisible(true);
            fragmentHolder.setVisibility(View.VISIBLE);

            hideCovers();
        }
    }

    @Override
    public void onDetailsViewCreated() {
        // Same spacer sizing as hideLoading, from the last measured bar height.
        if (bottomBarSpaceHolder != null) {
            ViewGroup.LayoutParams params = bottomBarSpaceHolder.getLayoutParams();
            params.height = (int) (bottomBarSpaceHeight - getResources().getDimension(R.dimen.ra_bottom_bar_space_holder_margin));
            bottomBarSpaceHolder.setLayoutParams(params);
        }
    }

    public void showProgressFrame() {
        findViewById(R.id.ra_progress_frame).setVisibility(View.VISIBLE);
    }

    public void hideProgressFrame() {
        findViewById(R.id.ra_progress_frame).setVisibility(View.GONE);
    }

    public void showToolbarCover() {
        toolbarCover.setVisibility(View.VISIBLE);
    }

    public void hideToolbarCover() {
        toolbarCover.setVisibility(View.GONE);
    }

    /**
     * Lets fragments attach their own handlers to the cover; onPause clears its click listener.
     */
    public View getToolbarCover() {
        return toolbarCover;
    }

    @Override
    public void onUnpaired() {
        // Leaves the pairing screen once unpairing is done.
        onBackPressed();
    }

    @Override
    public void onPairingComplete() {
        // Read before the branches, so the check below sees the selection made before pairing
        // started.
        Media media = PlaybackManager.getInstance().getSelectedMedia();

        // Parked media wins: the pairing screen skips its intro and the media goes through
        // openMediaOrPlay without switching to remote controls.
        if (pendingMedia != null) {
            Fragment frag = getMainFragment();
            if (frag instanceof PairingFragment) {
                ((PairingFragment) frag).skipIntro = true;
            }

            openMediaOrPlay(pendingMedia, false);
        } else if (pendingBottomItem == null && media != null && !BaseMedia.isAudio(PlaybackManager.getInstance().getSelectedMedia().type)) {
            Fragment frag = getMainFragment();
            if (frag instanceof PairingFragment) {
                ((PairingFragment) frag).skipIntro = true;
            }

            // Non-audio media selected while no tab is parked starts right away with the saved
            // autoplay flag and the API language for both tracks; the remote-control screen is not
            // opened (last argument false), and the selection is then cleared. Audio selections
            // are left to openNextScreen.
            boolean autoPlay = PlaybackManager.getInstance().isAutoPlay();
            String apiLanguage = App.getAppState().getLanguage().apiLanguage;
            startMediaSession(media, autoPlay, apiLanguage, apiLanguage, false);

            PlaybackManager.getInstance().setSelectedMedia(null);
            PlaybackManager.getInstance().setAutoPlay(false);
        }

        // Cleared on every branch, so parked media is replayed at most once.
        pendingMedia = null;
    }

    /**
     * Pauses through the application context; the passed context is not used, and closeAudioPlayer
     * does the same.
     */
    @Override
    public void pausePlayback(Context context) {
        PlaybackManager.getInstance().pause(getApplicationContext());
    }

    @Override
    public void closeAudioPlayer(Context context) {
        PlaybackManager.getInstance().stop(getApplicationContext());
        showRemoteControlScreen();
    }

    @Override
    public void onUserLoggedIn(String firstName, String lastName) {
        App.getAppState().setFirstName(firstName);
        App.getAppState().setLastName(lastName);

        userMenuItem.title = getDisplayUserName();
        drawerMenu.refresh();
    }

    private String getDisplayUserName() {
        // Joins and trims the names: only a first name set leaves just that name, and two empty
        // names trim to an empty string, which shows the anonymous label.
        String userName = (App.getAppState().getFirstName() + " " + App.getAppState().getLastName()).trim();
        return userName.isEmpty() ? getResources().getString(R.string.profile_anonymous) : userName;
    }

    @Override
    protected void onFragmentShown(Fragment fragment) {
        super.onFragmentShown(fragment);
        // Every newly shown fragment re-syncs bar visibility and the pairing-based redirect.
        updateBottomBarForFragment(fragment);
    }

    @Override
    protected void onFragmentsReady() {
        super.onFragmentsReady();
        // With no fragment restored, home is shown without animation; otherwise the bar is synced
        // to the restored top fragment.
        if (getMainFragment() == null) {
            showHomeScreen(false);
        } else {
            updateBottomBarForFragment(getMainFragment());
        }
    }

    @Override
    public void onOpenDetails(BaseMedia media) {
        // The player is turned back into the mini player before the details screen is pushed.
        removeFragment(R.id.ra_audio_fragment_holder, true);
        showAudioPlayer(true);
        addFragment(createMediaFragment(media), true, true);
        hideCovers();
    }

    protected void loadCollectionItem(CollectionItem item) {
        setProgressVisible(true);
        // Cancels this activity's earlier loads so only the latest click opens a screen.
        ApiClient.cancelAll(TAG);
        // On success the details screen opens and the media is handed to PlaybackManager as the
        // one to play; a failure goes to onLoadError.
        ApiClient.enqueueTagged(new MediaRequest(item.getLinkHref(), new Response.Listener<Media>() {
            @Override
            public void onResponse(Media media) {
                openMedia(media);
                PlaybackManager.getInstance().setMediaToPlay(media);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onLoadError(error);
            }
        }), TAG);
    }

    private void loadCollectionSeries(CollectionItem item) {
        setProgressVisible(true);
        ApiClient.cancelAll(TAG);
        ApiClient.enqueueTagged(new SeriesCollectionMediaRequest(item.getLinkHref(), new Response.Listener<SeriesCollectionMedia>() {
            @Override
            public void onResponse(SeriesCollectionMedia mediaResponse) {
                // A series response opens its details screen through openMedia, like any other
                // selected media.
                openMedia(mediaResponse);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onLoadError(error);
            }
        }), TAG);
    }

    public void onLoadError(VolleyError error) {
        setProgressVisible(false);
        // The error is passed to ApiClient, and a ContainerFragment on top is told it is no longer
        // resuming.
        ApiClient.peekInstance().onRequestError(error);

        Fragment currentMainFragment = getMainFragment();
        if ((currentMainFragment != null) && (currentMainFragment instanceof ContainerFragment)) {
            ((ContainerFragment) currentMainFragment).setResuming(false);
        }
    }

    @Override
    public void onMediaSelected(Media media) {
        // Selection from a list plays remotely, so paired platform media also switches to the
        // remote-control screen.
        openMediaOrPlay(media, true);
    }

    @Override
    public void playTrack(final Media media, final int trackIndex, final boolean playRemotely) {
        SharedPreferences preferences = PreferenceUtils.getPreferences(this);
        final String HEADPHONES_DIALOG_KEY = "PREF_HEADPHONES_DIALOG_ID";
        // Preference holding the user id that last saw the headphones notice.
        String dialogUserId = preferences.getString(HEADPHONES_DIALOG_KEY, "");
        String apiUserId = ApiClient.peekInstance().getOpaqueUserId();

        boolean showHeadphonesNotice = false;

        // The notice appears for remote playback with pairing offered when the stored id is empty,
        // the API id is empty, or they differ. Starting with nothing stored, the first call shows
        // it and stores the current id; the next call with the same non-empty id skips it.
        if (playRemotely && PairingManager.getInstance().isVisible() && (TextUtils.isEmpty(dialogUserId) || TextUtils.isEmpty(apiUserId) || !dialogUserId.equals(apiUserId))) {
            showHeadphonesNotice = true;
            PreferenceUtils.putString(this, HEADPHONES_DIALOG_KEY, apiUserId);
        }

        // On the notice path, remote playback starts only from onPositive. onNegative does nothing,
        // so playback waits for the notice to be confirmed.
        if (showHeadphonesNotice) {
            showDialog(ErrorType.HEADPHONES, new VisibilityListener() {
                @Override
                public void onPositive() {
                    PlaybackManager.getInstance().playMedia(MainActivity.this, media, trackIndex);
                    showRemoteControlScreen();
                }

                @Override
                public void onNegative() {
                }
            });
        } else {
            // While the in-layout dialog is shown, the request is dropped; otherwise local play
            // uses the audio service, and remote play goes through PlaybackManager and the
            // remote-control screen.
            if (!dialog.isShown()) {
                if (!playRemotely) {
                    startMediaPlayback(media, trackIndex);
                } else {
                    PlaybackManager.getInstance().playMedia(this, media, trackIndex);
                    showRemoteControlScreen();
                }
            }
        }
    }

    @Override
    public void onPlayMedia(Media media, boolean autoplay, String on_ground_audio_subtitle_language, String remote_audio_subtitle_language) {
        // Starting from a details screen also switches to the remote-control screen.
        startMediaSession(media, autoplay, on_ground_audio_subtitle_language, remote_audio_subtitle_language, true);
    }

    public void startMediaSession(Media media, boolean autoplay, String on_ground_audio_subtitle_language, String remote_audio_subtitle_language, boolean selectRemoteControls) {
        PlaybackManager.getInstance().play(this, media, autoplay, on_ground_audio_subtitle_language, remote_audio_subtitle_language);

        // onPairingComplete passes false here to stay on the current screen.
        if (selectRemoteControls) {
            showRemoteControlScreen();
        }
    }

    @Override
    protected void updatePlaybackService() {
        super.updatePlaybackService();

        // Only while pairing is offered does a playback-service change refresh the bar and
        // re-check the remote-control redirect.
        if (PairingManager.getInstance().isVisible()) {

            if (bottomBar != null) {
                bottomBar.refresh();
            }

            updateBottomMenuState(getMainFragment());
        }
    }

    public void openMediaOrPlay(final Media media, boolean playRemotely) {
        final PlaybackManager playbackManager = PlaybackManager.getInstance();

        // Checked in this order: unpaired with pairing offered parks the media and opens pairing,
        // paired plays on the seat side, and media of the other platform literal is played locally
        // through a license. Null media or any other platform does nothing.
        if (PairingManager.getInstance().isVisible() && !PairingManager.getInstance().isPaired() && media != null && "CENTRIC".equals(media.platform)) {
            pendingMedia = media;
            showPairingScreen();
        } else if (PairingManager.getInstance().isPaired() && (media != null) && ("CENTRIC".equals(media.platform))) {
            // Resumes the media through PlaybackManager; playRemotely only controls whether the
            // remote-control screen follows.
            playbackManager.resumePlayback(this, media);
            if (playRemotely) {
                showRemoteControlScreen();
            }
        } else if (media != null && "WIRELESS".equals(media.platform)) {
            // The resume state and the media list are prepared before the movie asset is read.
            PlaybackManager.getInstance().loadResumeState();

            media.createMediasList();

            final MediaAsset movieAsset = media.getMovieAsset();

            // Media without a movie asset does nothing.
            if (movieAsset != null) {
                PlaybackManager.getInstance().setMediaToPlay(media);

                // The player starts only after a token arrives; a license failure shows the
                // video-not-available dialog.
                LicenseUtils.requestLicenseToken(movieAsset, null, new LicenseUtils.OnTokenReceivedListener() {
                    @Override
                    public void onTokenReceived(TokenModel token) {
                        startVideoPlayer(token, movieAsset.trailer, media.title, movieAsset.assetId, null, null);
                    }
                }, new LicenseUtils.OnLicenseFailureListener() {
                    @Override
                    public void onFailure() {
                        showVideoError();
                    }
                });
            }
        }
    }

    protected void startVideoPlayer(final TokenModel token, final boolean isTrailer, final String movieTitle,
                                    final String assetId, final String episodeTitle, final String seasonTitle) {
        final Activity activity = this;
        if (activity != null) {
            // Local audio is paused before the video player launches.
            AudioPlayerService.pause(getApplicationContext());
            playerIntent = new Intent(this, DivXPlayerActivity.class);
            playerIntent.putExtra("KEY_INTENT_MOVIE_ID", assetId);
            playerIntent.putExtra("KEY_INTENT_MOVIE_TOKEN", token.token);
            playerIntent.putExtra("KEY_INTENT_MOVIE_TICKET", token.ticket);

            // The server URL and the titles are added only when present, so the player sees
            // missing extras rather than empty ones.
            if (token.getServerUrl() != null) {
                playerIntent.putExtra("KEY_INTENT_MOVIE_SERVER", token.getServerUrl());
            }

            if (!TextUtils.isEmpty(movieTitle)) {
                playerIntent.putExtra("KEY_INTENT_MOVIE_TITLE", movieTitle);
            }

            if (!TextUtils.isEmpty(episodeTitle)) {
                playerIntent.putExtra("KEY_INTENT_MOVIE_EPISODE", episodeTitle);
            }

            if (!TextUtils.isEmpty(seasonTitle)) {
                playerIntent.putExtra("KEY_INTENT_MOVIE_SEASON", seasonTitle);
            }

            playerIntent.putExtra("KEY_INTENT_IS_TRAILER", isTrailer);
            // The episode flag is true for any non-null episode title, even an empty one that was
            // not added above.
            playerIntent.putExtra("KEY_INTENT_IS_EPISODE", episodeTitle != null);

            // Tears down the audio player UI before the video activity covers this one.
            onPlaybackStopped();
            startActivityForResult(playerIntent, DIVX_PLAYER_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return from the video player notifies a PlaybackFragment on top; all
        // other results, including this request code with a non-OK result, go to the superclass.
        if ((requestCode == DIVX_PLAYER_REQUEST_CODE) && (resultCode == Activity.RESULT_OK)) {
            final Fragment mainFragment = getMainFragment();

            if (mainFragment instanceof PlaybackFragment) {
                ((PlaybackFragment) mainFragment).onPlaybackFinished();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onLayoutHeightChanged(int height) {
        if (bottomBarSpaceHolder != null) {
            ViewGroup.LayoutParams params = bottomBarSpaceHolder.getLayoutParams();
            // The bar's height minus the margin; for example, 300 − 16 gives 284 px.
            params.height = (int) (height - getResources().getDimension(R.dimen.ra_bottom_bar_space_holder_margin));
            bottomBarSpaceHolder.setLayoutParams(params);
        }
    }

    /**
     * Stores the flag for saving and later reapplying, then hides or shows the bar, its container
     * and the spacer together.
     */
    protected void setBottomBarVisible(boolean visible) {
        bottomBarVisible = visible;
        if (bottomBar != null) {
            bottomBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (audioAndBottomBarLayout != null) {
            audioAndBottomBarLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (bottomBarSpaceHolder != null) {
            ViewGroup.LayoutParams params = bottomBarSpaceHolder.getLayoutParams();
            // The spacer height is computed from dimensions rather than measured: the menu item
            // height on phones, and on tablets the image size plus twice the padding. With image
            // 48, padding 8 and margin 16, that is 48 + 16 − 16 = 48.
            int smallScreenPortrait = (!DeviceUtils.isTablet(getApplicationContext())) ? getResources().getDimensionPixelSize(R.dimen.ra_bottom_menu_item_height) : getResources().getDimensionPixelSize(R.dimen.ra_bottom_bar_image_size) + getResources().getDimensionPixelSize(R.dimen.ra_default_padding) * 2;
            int extraHeight = (int) (smallScreenPortrait - getResources().getDimension(R.dimen.ra_bottom_bar_space_holder_margin));
            // A hidden bar leaves no gap.
            params.height = visible ? extraHeight : 0;
            bottomBarSpaceHolder.setLayoutParams(params);
        }
    }

    /**
     * Created with the activity on the main thread, so delayed runnables run there.
     */
    private Handler handler = new Handler();
    /**
     * Intent for the video player, rebuilt on every startVideoPlayer call.
     */
    private Intent playerIntent;
    /**
     * Container height from the last minimized layout pass; 0 until then.
     */
    private int bottomBarSpaceHeight = 0;

    /**
     * Loads the new media and track into the shared playback state, stops a session that is still
     * playing, resets the new track's progress to 0, and then starts the audio service.
     */
    private void startMediaPlayback(Media media, int trackIndex) {
        AudioPlaybackState playbackState = AudioSession.getInstance().getPlaybackState();

        playbackState.setNewMedia(media, trackIndex);

        if (playbackState.isPlaying()) {
            AudioPlayerService.stop(getApplicationContext());
        }

        if (playbackState.getCurrentTrack() != null) {
            playbackState.updateProgress(playbackState.getCurrentTrack().assetId, 0, 0);
        }

        final Fragment fragment = getAudioFragment();

        // With a player fragment already present, playback starts at once.
        if (fragment != null && (fragment instanceof NormalAudioPlayerFragment || fragment instanceof MiniAudioPlayerFragment)) {
            AudioPlayerService.play(getApplicationContext());
        } else {
            showAudioPlayer(true);
            // Otherwise the player is shown first and play is delayed until its slide-in ends:
            // with a 400 ms medium animation time, play fires 800 ms later.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AudioPlayerService.play(MainActivity.this.getApplicationContext());
                }
            }, getResources().getInteger(android.R.integer.config_mediumAnimTime) + 400);
        }
    }

    /**
     * The flag picks the mini player only on tablets; phones always get the full player. The new
     * fragment replaces whatever the audio holder held.
     */
    private void showAudioPlayer(final boolean autoPlay) {
        audioFragmentHolder = findViewById(R.id.ra_audio_fragment_holder);
        boolean isMiniPlayer = (!DeviceUtils.isTablet(getApplicationContext())) ? false : autoPlay;
        AudioPlayerFragment frag;

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) audioFragmentHolder.getLayoutParams();
        // The mini player wraps its content with no margins and keeps the bar and main content
        // visible.
        if (isMiniPlayer) {
            frag = new MiniAudioPlayerFragment();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            if (DeviceUtils.isTablet(getApplicationContext())) {
                params.setMargins(0, 0, 0, 0);
            }

            setBottomBarVisible(true);
            fragmentHolder.setVisibility(View.VISIBLE);

        } else {
            frag = new NormalAudioPlayerFragment();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            // The full player on larger screens sits below the top bar at full height. It hides
            // the main content behind the audio cover, and onPlaybackStopped and hideCovers undo
            // this.
            if (DeviceUtils.isTablet(getApplicationContext())) {
                params.setMargins(0, (int) getResources().getDimension(R.dimen.ra_top_bar_height), 0, 0);
                audioBgCover.setVisibility(View.VISIBLE);
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                fragmentHolder.setVisibility(View.GONE);
                setBottomBarVisible(true);
            }
        }

        // The layout params are set before the fragment goes in, so it appears at the chosen size
        // and offset.
        audioFragmentHolder.setLayoutParams(params);
        frag.setListener(this);
        frag.setCategory(App.getAppState().getConfiguration().getCategoryByType(PageType.AUDIO));
        showFragment(frag, R.id.ra_audio_fragment_holder, true);
    }


    private void hideCovers() {
        // Hides both covers; callers run it whenever the full tablet player goes away.
        toolbarCover.setVisibility(View.GONE);
        audioBgCover.setVisibility(View.GONE);
    }

    @Override
    public void openNextScreen(boolean granted) {
        // Leaves the pairing screen before deciding what opens next.
        onBackPressed();

        final Media media = PlaybackManager.getInstance().getSelectedMedia();
        // Checked in this order: granted opens remote controls, a parked tab is replayed, and
        // selected audio starts remote playback.
        if (granted) {
            showRemoteControlScreen();
        } else if (pendingBottomItem != null) {
            // The replay now passes the pairing check and opens the tab, which clears
            // pendingBottomItem; if still unpaired, it is parked again and pairing reopens.
            onItemSelected(pendingBottomItem);
        } else if ((media != null) && BaseMedia.isAudio(PlaybackManager.getInstance().getSelectedMedia().type)) {
            // Plays the saved track remotely, which may show the headphones notice first, then
            // clears the selection and autoplay flag.
            playTrack(media, PlaybackManager.getInstance().getTrackIndex(), true);

            PlaybackManager.getInstance().setSelectedMedia(null);
            PlaybackManager.getInstance().setAutoPlay(false);
        }
    }

    /**
     * Set by buildBottomMenu to the item for the home-screen category.
     */
    private BottomBarView.MenuItem homeBottomItem;

    @Override
    public void openAudioPlayer(Context context) {
        // Same mapping as elsewhere: the mini player on tablets, the full player on phones.
        showAudioPlayer(true);
    }

    @Override
    public void onMediaSelected(Media selectedMedia, int position, boolean removeFirst) {
    }

    @Override
    public void onPlaybackClosed() {
    }

    @Override
    public void onQueueFinished() {
    }

    @Override
    public void onAudioStopped() {
    }

    @Override
    public void onPlayerStarting() {
        // The video player replaces the audio player, as in startVideoPlayer.
        onPlaybackStopped();
    }

    /**
     * This and the next two playback callbacks all route to the remote-control screen.
     */
    @Override
    public void openRemoteControl(Context context) {
        showRemoteControlScreen();
    }

    @Override
    public void onRemotePlaybackActive(Context context) {
        showRemoteControlScreen();
    }

    @Override
    public void onCurrentTrackSelected(Context context) {
        showRemoteControlScreen();
    }

    @Override
    public void onPlaybackFinished() {
        onPlaybackStopped();
    }
}
