package com.zenritec.rave.ife.application;

import android.content.Context;
import android.text.TextUtils;

import com.lufthansa.secondscreen.R;
import com.minoza.axdroid.library.util.DeviceUtils;
import com.minoza.axdroid.library.util.PreferenceUtils;
import com.zenritec.rave.ife.config.ServerConfig;
import com.zenritec.rave.ife.constants.LanguageCode;
import com.zenritec.rave.ife.core.ApiClient;
import com.zenritec.rave.ife.core.AudioSession;
import com.zenritec.rave.ife.core.BrandingHelper;
import com.zenritec.rave.ife.core.PairingManager;
import com.zenritec.rave.ife.core.PlaybackManager;
import com.zenritec.rave.ife.core.SessionState;
import com.zenritec.rave.ife.glide.RaveGlideModule;
import com.zenritec.rave.ife.model.BrandingView;
import com.zenritec.rave.ife.model.ConfigurationModel;
import com.zenritec.rave.ife.model.Detail;
import com.zenritec.rave.ife.model.Language;
import com.zenritec.rave.ife.model.SplashScreenModel;
import com.zenritec.rave.ife.model.SubviewItem;
import com.zenritec.rave.ife.model.SubviewItemModel;
import com.zenritec.rave.ife.model.TtdModel;
import com.zenritec.rave.ife.model.VideoPlaybackState;
import com.zenritec.rave.ife.model.ViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * App-wide mutable state; fields start from the constructor defaults, and reset reloads the
 * session part.
 */
public class AppState {
    private final Context context;
    private boolean dataReady  = true;
    private Language language;
    private SplashScreenModel splashScreen;
    private long pauseTimestamp;
    private boolean splashShown;
    private int currentIndex;
    private HashMap<String, VideoPlaybackState> videoPlaybackStates;
    private boolean tablet;
    private boolean splashEnabled;
    private TtdModel ttdModel;
    private ConfigurationModel configuration;
    private boolean sessionLocked;
    private String menuTitle;
    private boolean entertainmentOn;
    public ArrayList<String> playData;
    public boolean stopped;

    private HashMap<String, BrandingView> brandingViews;
    private long splashTimeout;

    AppState(Context context){
        this.context = context;
        // Default splash timeout in ms; MainScreenActivity lowers it by the time spent paused.
        splashTimeout = 5000L;
        pauseTimestamp = 0;
        splashShown = false;
        tablet = DeviceUtils.isTablet(context);
        language = detectLanguage();
        splashEnabled = true;
        sessionLocked = false;
        entertainmentOn = true;
        ttdModel = new TtdModel();
        videoPlaybackStates = new HashMap<>();
        currentIndex = 0;
        menuTitle = "";
        playData = new ArrayList<>();
        stopped = true;
        brandingViews = new HashMap<>();
    }

    /**
     * Sets a new subview item from a model to the branding view
     */
    private void applySubviewItem(BrandingView brandingView, String key, SubviewItemModel subviewModel) {
        // Replaces any existing item under key, so values absent or empty in the model fall back
        // to SubviewItem defaults, not to earlier values.
        brandingView.subviewItems.put(key, new SubviewItem(key));
        SubviewItem subviewItem = brandingView.subviewItems.get(key);
        if (!TextUtils.isEmpty(subviewModel.background)) {
            subviewItem.masterBackground = subviewModel.background;
        }
        if (!TextUtils.isEmpty(subviewModel.primaryTextColor)) {
            subviewItem.primaryTextColor = subviewModel.primaryTextColor;
        }
        if (!TextUtils.isEmpty(subviewModel.secondaryTextColor)) {
            subviewItem.secondaryTextColor = subviewModel.secondaryTextColor;
        }

        // The detail is set only when the model has one; otherwise the new item keeps its default
        // detail.
        if (subviewModel.detail != null) {
            Detail detail = new Detail();

            if (!TextUtils.isEmpty(subviewModel.detail.background)) {
                detail.background = subviewModel.detail.background;
            }
            if (!TextUtils.isEmpty(subviewModel.detail.primaryTextColor)) {
                detail.primaryTextColor = subviewModel.detail.primaryTextColor;
            }
            if (!TextUtils.isEmpty(subviewModel.detail.secondaryTextColor)) {
                detail.secondaryTextColor = subviewModel.detail.secondaryTextColor;
            }
            subviewItem.detail = detail;
        }
    }

    /**
     * Applies pairing setting as defined in the resources.
     */
    private void applyPairingSetting() {
        boolean isEnabled = context.getResources().getBoolean(R.bool.ra_pairing_functionality_enabled);
        PairingManager.getInstance().setActive(isEnabled);
    }

    /**
     * Pairing is applied after reset, so the resource value is the last one set on PairingManager
     * here.
     */
    void initialize() {
        reset();
        applyPairingSetting();
    }

    /**
     * Sets the current index.
     * @param currentIndex Current index
     */
    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    /**
     * Sets the splash timeout.
     * @param splashTimeout Timeout in ms
     */
    public void setSplashTimeout(long splashTimeout) {
        this.splashTimeout = splashTimeout;
    }

    /**
     * Sets the configuration, updates the TtdModel and passes the configuration to the ApiClient.
     * @param configuration Configuration
     */
    public void setConfiguration(ConfigurationModel configuration) {
        this.configuration = configuration;

        // A null configuration leaves the TTD values untouched but is still passed on to
        // ApiClient.
        if ( this.configuration != null ) {
            ttdModel.timeToDestination = this.configuration.timeToDestination;
            ttdModel.distanceToDestination = this.configuration.distanceToDestination;
            ttdModel.cityPairDistance = this.configuration.cityPairDistance;
            ttdModel.destinationAirportCity = this.configuration.destinationAirportCity;
            ttdModel.destinationAirportCode = this.configuration.destinationAirportCode;
            ttdModel.departureAirportCode = this.configuration.departureAirportCode;
        }

        ApiClient.peekInstance().setConfiguration(configuration);
    }

    /**
     * Sets the language
     * @param language Language
     */
    public void setLanguage(Language language) {
        this.language = language;
    }

    /**
     * Sets the data ready flag
     * @param dataReady Data ready flag
     */
    public void setDataReady(boolean dataReady) {
        this.dataReady = dataReady;
    }

    /**
     * Applies the shuffle property to the PlaybackManager or AudioSession.
     * @param shuffle Shuffle flag
     * @param toAudioSession true to apply it to the AudioSession, false to apply it to the PlaybackManager
     */
    public void applyShuffle(boolean shuffle, boolean toAudioSession) {
        if(toAudioSession) {
            AudioSession.getInstance().getPlaybackState().setShuffle(shuffle);
        } else {
            PlaybackManager.getInstance().setShuffled(context, shuffle);
        }
    }

    /**
     * Keeps the locale's own ISO 639-2 code and display name when LanguageCode.fromGuiCode returns
     * null; a German locale gives "deu".
     */
    public Language detectLanguage() {
        Locale defaultLocale = Locale.getDefault();
        Language defaultLanguage = new Language();
        defaultLanguage.guiLanguage = defaultLocale.getISO3Language();
        defaultLanguage.apiLanguage = defaultLocale.getISO3Language();
        defaultLanguage.title = defaultLocale.getDisplayName();

        LanguageCode languageCode = LanguageCode.fromGuiCode(defaultLocale.getISO3Language());
        if ( languageCode != null ) {
            defaultLanguage.apiLanguage = languageCode.name();
            defaultLanguage.guiLanguage = languageCode.guiLanguage;
            defaultLanguage.title = languageCode.title;
        }

        return defaultLanguage;
    }

    /**
     * Sets the splash screen.
     * @param splashScreen Splash screen
     */
    public void setSplashScreen(SplashScreenModel splashScreen) {
        this.splashScreen = splashScreen;
    }

    /**
     * Sets the TtdModel.
     * @param ttdModel TtdModel
     */
    public void setTtdModel(TtdModel ttdModel) {
        this.ttdModel = ttdModel;
    }

    /**
     * Applies the branding information to the specified view name. Also creates the new subview items.
     */
    public void applyBranding(String viewName, ViewModel viewModel) {
        // The view is created once and later calls merge into it: empty model fields keep the
        // values from earlier calls.
        if ( !brandingViews.containsKey(viewName) || brandingViews.get(viewName) == null ) {
            brandingViews.put(viewName, new BrandingView(viewName));
        }
        BrandingView brandingView = brandingViews.get(viewName);

        // Set the default style properties
        if (!TextUtils.isEmpty(viewModel.background)) {
            brandingView.masterBackground = viewModel.background;
        }
        if (!TextUtils.isEmpty(viewModel.icon)) {
            brandingView.menuItemIcon = viewModel.icon;
        }
        if (!TextUtils.isEmpty(viewModel.primaryTextColor)) {
            brandingView.primaryTextColor = viewModel.primaryTextColor;
        }
        if (!TextUtils.isEmpty(viewModel.secondaryTextColor)) {
            brandingView.secondaryTextColor = viewModel.secondaryTextColor;
        }

        // Set the detail properties
        if (viewModel.detail != null) {
            // Replaced as a whole when present, so earlier detail fields not set in this model do
            // not carry over.
            Detail detail = new Detail();

            if (!TextUtils.isEmpty(viewModel.detail.background)) {
                detail.background = viewModel.detail.background;
            }
            if (!TextUtils.isEmpty(viewModel.detail.primaryTextColor)) {
                detail.primaryTextColor = viewModel.detail.primaryTextColor;
            }
            if (!TextUtils.isEmpty(viewModel.detail.secondaryTextColor)) {
                detail.secondaryTextColor = viewModel.detail.secondaryTextColor;
            }

            brandingView.detail = detail;
        }

        // Set the subview items
        if (viewModel.subviewItems != null) {
            // Keys missing from the model keep their earlier items; listed keys are rebuilt from
            // scratch.
            for (Map.Entry<String, SubviewItemModel> entry : viewModel.subviewItems.entrySet()) {
                applySubviewItem(brandingView, entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Sets the timestamp the app is paused.
     * @param pauseTimestamp pause timestamp
     */
    public void setPauseTimestamp(long pauseTimestamp) {
        this.pauseTimestamp = pauseTimestamp;
    }

    /**
     * Saves the first name to preferences.
     * @param firstName
     */
    public void setFirstName(String firstName) {
        // trim throws NullPointerException for a null name; apply writes to disk asynchronously.
        PreferenceUtils.getEditor(context).putString("PREF_FIRSTNAME", firstName.trim()).apply();
    }

    /**
     * Saves the last name to preferences.
     * @param lastName
     */
    public void setLastName(String lastName) {
        PreferenceUtils.getEditor(context).putString("PREF_LASTNAME", lastName.trim()).apply();
    }

    /**
     * Sets the session locked state.
     * @param isLocked
     */
    public void setSessionLocked(boolean isLocked) {
        this.sessionLocked = isLocked;
    }

    /**
     * Sets the splash shown state.
     * @param shown
     */
    public void setSplashShown(boolean shown) {
        this.splashShown = shown;
    }

    /**
     * Returns the VideoPlaybackState for the respective movie.
     * @param movieId
     */
    public VideoPlaybackState getVideoPlaybackState(String movieId) {
        // The first request for an id creates its state and seeds the position, cast to int, from
        // PlaybackManager's resume model when one exists; later calls return the stored state.
        VideoPlaybackState videoPlaybackState;
        if (videoPlaybackStates.containsKey(movieId)) {
            videoPlaybackState = videoPlaybackStates.get(movieId);
        } else {
            videoPlaybackStates.put(movieId, new VideoPlaybackState(movieId));
            if (PlaybackManager.getInstance().getResumeModel() != null) {
                videoPlaybackStates.get(movieId).position = (int) PlaybackManager.getInstance().getResumeModel().position;
            }
            videoPlaybackState = videoPlaybackStates.get(movieId);
        }

        return videoPlaybackState;
    }

    /**
     * Resets the application state and all internal data.
     */
    public void reset() {
        // Re-read from resources on every reset.
        splashEnabled = context.getResources().getBoolean(R.bool.ra_splash_screen_enabled);

        // Clear session data.
        BrandingHelper.clearTheme();
        // Replaced with a fresh model, so holders of the old instance no longer see updates.
        ttdModel = new TtdModel();
        PairingManager.getInstance().reset();
        SessionState.getInstance().reset();
        ApiClient.peekInstance().clearOpaqueUserId();
        PlaybackManager.getInstance().reset();
        clearSession();
    }

    /**
     * Sets whether the entertainment service is on.
     * @param entertainmentOn
     */
    public void setEntertainmentOn(boolean entertainmentOn) {
        this.entertainmentOn = entertainmentOn;
    }

    /**
     * Clears the session.
     */
    public void clearSession() {
        ServerConfig.reset();
        ApiClient.peekInstance().setApiVersion("2.1");
        // Clearing the configuration keeps the current TTD values; reset replaces the TTD model
        // separately.
        setConfiguration(null);
        splashShown = false;
        splashScreen = null;
        RaveGlideModule.initialize(context);
    }

    /**
     * No-op for an unknown id.
     */
    public void removeVideoPlaybackState(String movieId) {
        if (videoPlaybackStates.containsKey(movieId)) {
            videoPlaybackStates.remove(movieId);
        }
    }

    /**
     * Sets the title that the details screens show in the menu.
     * @param menuTitle
     */
    public void setMenuTitle(String menuTitle) {
        this.menuTitle = menuTitle;
    }

    /**
     * Sets the login shown state.
     * @param show
     */
    public void setLoginShown(boolean show) {
        PreferenceUtils.getEditor(context).putBoolean("PREF_LOGIN_WAS_SHOWN", show).apply();
    }

    /**
     * Returns the BrandingView for the specified name or null if it does not exist.
     */
    public BrandingView getBrandingView(String viewName) {
        // Null for an empty or null name, or for one applyBranding never created.
        return !TextUtils.isEmpty(viewName) && brandingViews.containsKey(viewName) ? brandingViews.get(viewName) : null;
    }

    public boolean isDataReady() {
        return dataReady;
    }

    public Language getLanguage() {
        return language;
    }

    public long getSplashTimeout() {
        return splashTimeout;
    }

    public boolean isSplashShown() {
        return splashShown;
    }

    public long getPauseTimestamp() {
        return pauseTimestamp;
    }

    public boolean isSessionLocked() {
        return sessionLocked;
    }

    public boolean isEntertainmentOn() {
        return entertainmentOn;
    }

    public TtdModel getTtdModel() {
        return ttdModel;
    }

    public ConfigurationModel getConfiguration() {
        return configuration;
    }

    /**
     * Returns the stored first name from the preferences or an empty string.
     */
    public String getFirstName() {
        return PreferenceUtils.getPreferences(context).getString("PREF_FIRSTNAME", "");
    }

    /**
     * Returns the stored last name from the preferences or an empty string.
     */
    public String getLastName() {
        return PreferenceUtils.getPreferences(context).getString("PREF_LASTNAME", "");
    }

    /**
     * Returns whether the login has been shown already.
     */
    public boolean wasLoginShown() {
        return PreferenceUtils.getPreferences(context).getBoolean("PREF_LOGIN_WAS_SHOWN", false);
    }

    public boolean isSplashEnabled() {
        return splashEnabled;
    }

    public int getSplashDuration() {
        // Defaults to 5 when no splash screen has been set.
        return (splashScreen != null ? splashScreen.duration : 5);
    }

    public SplashScreenModel getSplashScreen() {
        return splashScreen;
    }

    public boolean isTablet() {
        return tablet;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public String getPdfDirectory() {
        // Internal storage path with a trailing slash, so file names can be appended directly.
        return context.getFilesDir().getPath() + "/pdf/";
    }

    public String getMenuTitle() {
        return menuTitle;
    }

    public boolean hasMenuTitle() {
        // menuTitle starts empty; passing null to setMenuTitle makes this throw
        // NullPointerException.
        return !menuTitle.isEmpty();
    }

    private boolean flightInfoEnabled;
    private boolean apkCheckRequired = true;
    private boolean brandingDisabled;
    private boolean seekingEnabled = true;
    private boolean autoplayEnabled = true;
    private boolean playbackStarted;
    private boolean wirelessPlayback;
    private int panelHeight;

    public boolean isFlightInfoEnabled() {
        return flightInfoEnabled;
    }

    public void setFlightInfoEnabled(boolean flightInfoEnabled) {
        this.flightInfoEnabled = flightInfoEnabled;
    }

    public boolean shouldCheckApkVersion() {
        return apkCheckRequired;
    }

    public void setApkCheckRequired(boolean apkCheckRequired) {
        this.apkCheckRequired = apkCheckRequired;
    }

    public boolean isBrandingDisabled() {
        return brandingDisabled;
    }

    public boolean isSeekingEnabled() {
        return seekingEnabled;
    }

    public boolean isAutoplayEnabled() {
        return autoplayEnabled;
    }

    /**
     * Sets the playback started state and whether the playback is a wireless one.
     */
    public void setPlaybackStarted(boolean started, boolean wireless) {
        this.playbackStarted = started;
        this.wirelessPlayback = wireless;
    }

    public int getPanelHeight() {
        return panelHeight;
    }

    public void setPanelHeight(int panelHeight) {
        this.panelHeight = panelHeight;
    }
}
