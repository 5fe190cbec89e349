/*
 * Runs the startup chain that gathers what the main screen needs and then decides where the user
 * goes. Loading starts when the network is connected or permissions are granted online.
 * startLoading may check the server API version first, then fetches or reuses the configuration.
 * After that it may check for a newer app, reports the language to the server, loads the theme,
 * widgets and splash manifest and image, and finally opens login, splash or the main screen. Most
 * steps start the next one from both their success and error callbacks, so a failure there is
 * logged and skipped. A non-READY configuration, an unsupported API or an unreachable server
 * instead sends the user to goToOnGroundActivity. Every request carries TAG, so cancelAll(TAG)
 * drops this screen's pending requests before several steps and on Back.
 */
package com.zenritec.rave.ife.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.minoza.axdroid.library.util.DeviceUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.activity.base.StartupActivity;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.config.ServerConfig;
import com.zenritec.rave.ife.constants.LanguageCode;
import com.zenritec.rave.ife.constants.PageType;
import com.zenritec.rave.ife.constants.ReadinessState;
import com.zenritec.rave.ife.core.ApiClient;
import com.zenritec.rave.ife.core.BrandingHelper;
import com.zenritec.rave.ife.core.PairingManager;
import com.zenritec.rave.ife.core.SessionState;
import com.zenritec.rave.ife.dialog.UpdateDialog;
import com.zenritec.rave.ife.model.Category;
import com.zenritec.rave.ife.model.ConfigurationModel;
import com.zenritec.rave.ife.model.HomeWidget;
import com.zenritec.rave.ife.model.Language;
import com.zenritec.rave.ife.model.SplashScreenModel;
import com.zenritec.rave.ife.model.ThemeModel;
import com.zenritec.rave.ife.model.VersionsModel;
import com.zenritec.rave.ife.model.WidgetsModel;
import com.zenritec.rave.ife.loaders.ConfigurationRequest;
import com.zenritec.rave.ife.loaders.LanguageRequest;
import com.zenritec.rave.ife.loaders.SplashScreenRequest;
import com.zenritec.rave.ife.loaders.ThemeRequest;
import com.zenritec.rave.ife.loaders.VersionCheckRequest;
import com.zenritec.rave.ife.loaders.VersionsLoader;
import com.zenritec.rave.ife.loaders.WidgetsLoader;
import com.zenritec.rave.ife.util.FontHelper;
import com.zenritec.rave.ife.util.RequestBodies;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.CrashManagerListener;
import timber.log.Timber;

public class LoadingActivity extends StartupActivity
{
    /**
     * Doubles as the Volley request tag, so ApiClient.cancelAll(TAG) cancels the requests this
     * screen queued.
     */
    private final static String TAG = LoadingActivity.class.getSimpleName();
    /**
     * Bundle keys under which the two flags survive activity recreation; see onSaveInstanceState
     * and onCreate.
     */
    private static final String KEY_CONFIGURATION_REQUEST_IN_PROGRESS = "ConfigurationRequestInProgress";
    private static final String KEY_SHOULD_CHECK_VERSIONS = "ShouldCheckVersions";

    private ProgressBar progressBar;

    /**
     * Chooses the first step in startLoading: true runs the API version check first, false goes
     * straight to the configuration.
     */
    private boolean shouldCheckVersions = false;
    /**
     * Glide needs a target for into(); this one ignores the bitmap because the request listener
     * returns true and drives the flow itself.
     */
    private SimpleTarget bitmapTarget = new SimpleTarget<Bitmap>()
    {
        @Override
        public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation)
        {
            //Not used
        }
    };


    /**
     * Cancels pending requests and sends the current apiLanguage to the server. Success and error
     * both continue to onLanguageChanged, so a rejected language change does not block startup.
     */
    private void changeLanguage()
    {
        Timber.d("Make language change request");

        ApiClient.cancelAll(TAG);

        ApiClient.enqueueTagged(new LanguageRequest(ServerConfig.getLanguageChangeUrl(), App.getAppState().getLanguage().apiLanguage, new Response.Listener<Boolean>()
        {
            @Override
            public void onResponse(Boolean aBoolean)
            {
                Timber.d("language change accepted by server");
                LoadingActivity.this.onLanguageChanged();
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError volleyError)
            {
                Timber.e("language change not accepted by server");
                LoadingActivity.this.onLanguageChanged();
            }
        }), TAG);
    }

    private void onLanguageChanged()
    {
        loadThemeIfNeeded();
    }

    /**
     * Skips the download when BrandingHelper already has a theme. Otherwise it fetches the
     * branding manifest named in the configuration. An empty URL, a failed request and a
     * successful one all move on to the widgets step, and only success calls
     * BrandingHelper.registerViews.
     */
    private void loadThemeIfNeeded()
    {
        Timber.d("loadThemeIfNeeded, loaded = %b", BrandingHelper.isThemeSet());


        if (BrandingHelper.isThemeSet())
        {
            logAndLoadWidgets("Theme already loaded. Skip theme loading.");
            return;
        }

        setProgressVisible(true);
        Timber.d("Start loading theme file.");
        // Clears leftovers from earlier steps so that only this chain's current request remains
        // under TAG.
        ApiClient.cancelAll(TAG);

        String themeUrl = App.getAppState().getConfiguration().getBrandingManifestUrl();
        if (!TextUtils.isEmpty(themeUrl))
        {
            ApiClient.enqueueTagged(new ThemeRequest(themeUrl, new Response.Listener<ThemeModel>()
            {
                @Override
                public void onResponse(ThemeModel themeModel)
                {
                    BrandingHelper.registerViews();
                    logAndLoadWidgets("Theme successfully downloaded and parsed");
                }
            }, new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError volleyError)
                {
                    logAndLoadWidgets("Theme was not received nor processed.");
                }
            }), TAG);
        } else
        {
            logAndLoadWidgets("Theme url is not available. Skip theme loading.");
        }
    }

    /**
     * Shared exit of every theme branch: it logs why theme loading ended and continues with
     * widgets.
     */
    private void logAndLoadWidgets(String msg)
    {
        Timber.d(msg);
        loadWidgetsIfNeeded();
    }

    /**
     * Requests the widgets manifest only when the configuration lists at least one widget and has
     * a non-empty manifest URL. A null or empty widget array or an empty URL goes straight to the
     * splash step, and the parsed WidgetsModel is not used here.
     */
    private void loadWidgetsIfNeeded()
    {
        HomeWidget[] widgets = App.getAppState().getConfiguration().widgets;
        if (widgets != null && widgets.length != 0)
        {
            String widgetsUrl = App.getAppState().getConfiguration().getWidgetsManifestUrl();
            if (!TextUtils.isEmpty(widgetsUrl))
            {
                ApiClient.enqueueTagged(new WidgetsLoader(widgetsUrl, new Response.Listener<WidgetsModel>()
                {
                    @Override
                    public void onResponse(WidgetsModel widgetsModel)
                    {
                        LoadingActivity.this.onWidgetsLoaded();
                    }
                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError volleyError)
                    {
                        LoadingActivity.this.onWidgetsLoaded();
                    }
                }), TAG);
            } else
            {
                onWidgetsLoaded();
            }
        } else
        {
            onWidgetsLoaded();
        }
    }

    private void onWidgetsLoaded()
    {
        loadSplashScreenIfNeeded();
    }

    /**
     * Fetches the splash manifest only when splash is enabled, no splash model is held yet and the
     * URL is non-empty; otherwise routing happens at once. A manifest error also goes straight to
     * routing, and success continues with the image download.
     */
    private void loadSplashScreenIfNeeded()
    {
        String url = App.getAppState().getConfiguration().getSplashScreenManifestUrl();
        if (App.getAppState().isSplashEnabled() &&
                App.getAppState().getSplashScreen() == null &&
                !TextUtils.isEmpty(url))
        {
            ApiClient.enqueueTagged(new SplashScreenRequest(url, new Response.Listener<SplashScreenModel>()
            {
                @Override
                public void onResponse(SplashScreenModel splashScreenModel)
                {
                    downloadSplashImage();
                }
            }, new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError volleyError)
                {
                    onSplashLoaded();
                }
            }), TAG);
        } else
        {
            onSplashLoaded();
        }
    }

    private void downloadSplashImage()
    {
        Timber.d("image download started");
        // The image URL is chosen by the current apiLanguage, so each language can have its own
        // splash picture.
        Uri uri = Uri.parse(App.getAppState().getSplashScreen().getImage(App.getAppState().getLanguage().apiLanguage));
        // DiskCacheStrategy.SOURCE keeps the downloaded original data in Glide's disk cache.
        Glide.with(this).load(uri)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .listener(new RequestListener<Uri, Bitmap>()
                {
                    @Override
                    public boolean onResourceReady(Bitmap resource, Uri model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource)
                    {
                        Timber.d("IMAGE_LOAD: onResourceReady called fromCache[%s] bitmap[%s] isFirst[%s]", isFromMemoryCache, resource, isFirstResource);
                        onSplashLoaded();
                        // Returning true marks the event as handled, so Glide does not hand the
                        // bitmap to bitmapTarget; only the callback matters here.
                        return true;
                    }

                    @Override
                    public boolean onException(Exception e, Uri model, Target<Bitmap> target, boolean isFirstResource)
                    {
                        Timber.d("IMAGE_LOAD: onException called %s", isFirstResource);
                        // Clearing the splash model makes routeToNextScreen see null and open the
                        // main screen instead of SplashActivity.
                        App.getAppState().setSplashScreen(null);
                        onSplashLoaded();
                        return true;
                    }
                })
                .into(bitmapTarget);
    }

    private void onSplashLoaded()
    {
        routeToNextScreen();
    }

    /**
     * Login not yet shown leads to LoginActivity, whatever the splash state. Otherwise
     * SplashActivity opens when splash is enabled and a model is held, for example after a
     * successful image download. In every other case the screen waits for the data and then opens
     * MainActivity.
     */
    private void routeToNextScreen()
    {
        if (App.getAppState().wasLoginShown())
        {
            if (App.getAppState().isSplashEnabled() && App.getAppState().getSplashScreen() != null)
                openSplashActivity();
            else
                openMainActivityWhenReady();
        } else
        {
            openLoginActivity();
        }
    }

    private void openSplashActivity()
    {
        startActivity(new Intent(LoadingActivity.this, SplashActivity.class));
        finish();
        overridePendingTransition(0, R.anim.ra_anim_activity_change);
    }

    private void openLoginActivity()
    {
        startActivity(new Intent(LoadingActivity.this, LoginActivity.class));
        finish();
        overridePendingTransition(0, R.anim.ra_anim_activity_change);
    }

    private void openMainActivityWhenReady()
    {
        // Kept so that the Runnable below can pass the activity to the Intent, since this inside
        // the Runnable refers to the Runnable.
        final LoadingActivity activity = this;

        // Checks once per second until the app is ready for the main screen
        final Handler handler = new Handler();
        // The first check runs at once, then every 1000 ms until the data is ready or the screen
        // is finishing.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (isFinishing())
                    return;
                if (App.getAppState().isDataReady())
                {
                    Intent intent = new Intent(activity, MainActivity.class);
                    startActivity(intent);
                    finish();
                    overridePendingTransition(0, R.anim.ra_anim_activity_change);
                } else
                    handler.postDelayed(this, 1000);
            }
        });
    }

    /**
     * Stores the configuration and clears the in-progress flag before anything else, so an early
     * return leaves the flag clear. A status other than READY sends the user to the on-ground
     * screen and ends the chain.
     */
    private void processConfigurationResponse(ConfigurationModel response)
    {
        App.getAppState().setConfiguration(response);
        configurationRequestInProgress = false;

        Timber.d("processConfigurationResponse");
        Timber.d("password hash is empty = %b", TextUtils.isEmpty(response.passwordHash));
        Timber.d("response.status = %s", response.status);

        if (response.status != ReadinessState.READY)
        {
            goToOnGroundActivity();
            setProgressVisible(false);
            return;
        }
        // A READY configuration means entertainment is on, also after a restart that switched it off.
        App.getAppState().setEntertainmentOn(true);

        // For each offered language, a match with currentLanguage is stored; on a mismatch, while
        // the stored language still differs from currentLanguage, a detected language is stored.
        // With [en, de], currentLanguage de and stored en: en calls detectLanguage, then de
        // matches and is stored. A listed currentLanguage therefore wins when it comes last or is
        // already stored.
        if (response.availableLanguages != null && response.availableLanguages.length > 0)
        {
            for (Language language : response.availableLanguages)
            {
                LanguageCode.applyLanguage(language);
                if (language.apiLanguage.equals(response.currentLanguage))
                    App.getAppState().setLanguage(language);
                else if (!App.getAppState().getLanguage().apiLanguage.equals(response.currentLanguage))
                    App.getAppState().setLanguage(App.getAppState().detectLanguage());
            }
        } else
        {
            // With no languages offered, the detected one is used and becomes a one-entry list, so
            // later readers of availableLanguages never see null or empty.
            App.getAppState().setLanguage(App.getAppState().detectLanguage());
            response.availableLanguages = new Language[]{App.getAppState().getLanguage()};
        }

        // Flight info is enabled exactly when the configuration names a flight info topic.
        App.getAppState().setFlightInfoEnabled(!TextUtils.isEmpty(response.flightInfoTopic));
        SessionState.getInstance().setDecompressionTopic(response.decompressionTopic);
        SessionState.getInstance().setPaZonesTopic(response.paZonesTopic);
        SessionState.getInstance().setServiceInterruptionTopic(response.serviceInterruptionTopic);
        continueAfterConfiguration();
    }


    /**
     * Stops requestConfigurationIfNeeded from starting a second fetch while one is running, for
     * example when setOnlineMode fires again. It is set before fetching or processing and cleared
     * in processConfigurationResponse and onServerUnavailable.
     */
    private boolean configurationRequestInProgress;

    @Override
    protected void setOnlineMode(boolean isNetworkConnected)
    {
        super.setOnlineMode(isNetworkConnected);
        // Each change to connected restarts loading; the in-progress flag keeps the configuration
        // from being fetched twice.
        if (isNetworkConnected)
            startLoading();
    }

    @Override
    protected void showOfflineState(boolean isPermissionsGranted)
    {
        // Offline always leads to the on-ground screen, whether or not permissions were granted.
        goToOnGroundActivity();
    }

    @Override
    protected void onPermissionsGrantedOnline()
    {
        super.onPermissionsGrantedOnline();
        startLoading();
    }

    @Override
    public void onBackPressed()
    {
        // Cancelling first means no callback of this screen runs after the user leaves.
        ApiClient.cancelAll(TAG);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ra_activity_loading);

        progressBar = (ProgressBar) findViewById(R.id.ra_progress);

        // Restores both flags after recreation, so a fetch in flight is not started again and the
        // version step choice is kept.
        if (savedInstanceState != null)
        {
            configurationRequestInProgress = savedInstanceState.getBoolean(KEY_CONFIGURATION_REQUEST_IN_PROGRESS);
            shouldCheckVersions = savedInstanceState.getBoolean(KEY_SHOULD_CHECK_VERSIONS);
        }
    }

    private void setProgressVisible(boolean isVisible)
    {
        // findViewById returns null when the layout lacks the id, so the check keeps the progress
        // calls from failing.
        if (progressBar != null)
            progressBar.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Registers HockeyApp crash reporting with the listener on each resume when
     * ServerConfig.isDebugMode() is true.
     */
    private void registerCrashManager()
    {
        CrashManagerListener listener = new CrashManagerListener()
        {
            @Override
            public boolean ignoreDefaultHandler()
            {
                return true;
            }
        };

        if ("release".equals("release") && ServerConfig.isDebugMode())
        {
            CrashManager.register(this, "YOUR_HOCKEYAPP_APP_ID", listener);
        }

    }

    @Override
    protected void onPause()
    {
        // Before pausing, it registers again without the listener under the same condition;
        // onResume then adds the listener back.
        if ("release".equals("release") && ServerConfig.isDebugMode())
            CrashManager.register(this, "YOUR_HOCKEYAPP_APP_ID", null);

        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        registerCrashManager();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Saves both flags under the keys that onCreate reads back.
        outState.putBoolean(KEY_CONFIGURATION_REQUEST_IN_PROGRESS, configurationRequestInProgress);
        outState.putBoolean(KEY_SHOULD_CHECK_VERSIONS, shouldCheckVersions);
        super.onSaveInstanceState(outState);
    }

    /**
     * Pairing becomes visible when any menu item of the configuration is a REMOTE_CONTROL page.
     * The scan stops at the first match, and a missing configuration, a null menu or no match only
     * logs, because visibility is never set to false here.
     */
    private void updatePairingVisibility()
    {
        Category[] menuItems = null;

        if (App.getAppState().getConfiguration() != null)
            menuItems = App.getAppState().getConfiguration().menuItems;

        if (menuItems != null)
            for (Category item : menuItems)
                if (PageType.REMOTE_CONTROL.equals(item.getType()))
                {
                    PairingManager.getInstance().setVisible(true);
                    Timber.d("Pairing is supported");
                    return;
                }

        Timber.d("Pairing is not supported");
    }

    /**
     * Shows progress and loads fonts, then starts with either the version check or the
     * configuration, depending on shouldCheckVersions.
     */
    private void startLoading()
    {
        Timber.d("Checking available server, server url [%s], should check version file [%b]", ServerConfig.getConfigUrl(), shouldCheckVersions);
        setProgressVisible(true);
        FontHelper.loadFonts();

        if (shouldCheckVersions)
            requestVersions();
        else
            requestConfigurationIfNeeded();
    }

    /**
     * Does nothing while offline. A failure on the primary server switches ServerConfig to the
     * fallback URL and retries once, and a failure on the fallback ends in onServerUnavailable.
     * The fallback setting stays on, so a later configuration error gives up at once.
     */
    private void requestVersions()
    {
        Timber.d("makeVersionsRequest");

        if (ApiClient.isOnline(LoadingActivity.this))
        {
            ApiClient.cancelAll(TAG);
            ApiClient.enqueueTagged(new VersionsLoader(ServerConfig.getVersionsUrl(), new Response.Listener<VersionsModel>()
            {
                @Override
                public void onResponse(VersionsModel versionsModel)
                {
                    Timber.d("on versions request success, versionIsNotSupported = %b", versionsModel.versionIsNotSupported);

                    // A server API this app cannot handle stops the chain on the on-ground screen.
                    if (versionsModel.versionIsNotSupported)
                    {
                        Timber.e("error: application does not support the server API version.");
                        goToOnGroundActivity();
                        setProgressVisible(false);
                    } else
                    {
                        requestConfigurationIfNeeded();
                    }
                }
            }, new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError volleyError)
                {
                    if (ServerConfig.isUsingFallback())
                    {
                        Timber.e("On versions request failed, error: %s", volleyError.getMessage());
                        onServerUnavailable();
                    } else
                    {
                        ServerConfig.setUseFallbackUrl(true);
                        requestVersions();
                    }
                }
            }), TAG);
            Timber.d("%s Version check request added here", StartupActivity.class.getSimpleName());

        }
    }

    /**
     * Clearing the flag lets a later startLoading fetch the configuration again.
     */
    private void onServerUnavailable()
    {
        Timber.d("onServerNotAvailableError");
        configurationRequestInProgress = false;
        goToOnGroundActivity();
        setProgressVisible(false);
    }


    /**
     * Does nothing while offline or while a fetch is already running. A configuration already held
     * in app state is processed at once without a network request; only a missing one is fetched.
     */
    private void requestConfigurationIfNeeded()
    {
        Timber.d("makeConfigurationRequestIfNeeded, connection = %b", ApiClient.isOnline(LoadingActivity.this));
        Timber.d("mConfigurationRequestInProgress = %b", configurationRequestInProgress);
        ConfigurationModel configurationModel;
        if (ApiClient.isOnline(LoadingActivity.this) && !configurationRequestInProgress)
        {
            setProgressVisible(true);
            configurationRequestInProgress = true;

            configurationModel = App.getAppState().getConfiguration();
            Timber.d("configurationModel = %s", configurationModel);
            if (configurationModel != null)
                processConfigurationResponse(configurationModel);
            else
            {
                Timber.d("%s request added here", TAG);
                requestConfiguration();
            }
        }
    }

    private String buildConfigurationBody()
    {
        // The same version literal is sent in requestApkVersionCheck and ApiClient, so change all together.
        return RequestBodies.buildConfigurationBody(
                App.getAppState().getLanguage().apiLanguage,
                DeviceUtils.isTablet(this),
                "3.7.15");
    }

    /**
     * The config URL is localized with the current apiLanguage, and the branding URL goes along
     * with the request. A first error switches to the fallback URL and retries, and an error on
     * the fallback gives up through onServerUnavailable.
     */
    private void requestConfiguration()
    {
        Timber.d("makeConfigurationRequest");
        String configRequestUrl = ServerConfig.getLocalizedConfigUrl(App.getAppState().getLanguage().apiLanguage);
        String brandingUrl = ServerConfig.getBrandingUrl();
        ApiClient.cancelAll(TAG);
        ConfigurationRequest request = new ConfigurationRequest(configRequestUrl, brandingUrl, buildConfigurationBody(), new Response.Listener<ConfigurationModel>()
        {
            @Override
            public void onResponse(ConfigurationModel response)
            {
                Timber.d("makeConfigurationRequest success");
                processConfigurationResponse(response);
                configurationRequestInProgress = false;
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Timber.e("makeConfigurationRequest error: %s", error.getMessage());
                if (ServerConfig.isUsingFallback())
                    onServerUnavailable();
                else
                {
                    ServerConfig.setUseFallbackUrl(true);
                    requestConfiguration();
                }
            }
        });

        ApiClient.enqueueTagged(request, TAG);
    }

    private void continueAfterConfiguration()
    {
        // When an APK check is due, the pairing and language steps wait until the check's error
        // path calls them; otherwise they run at once.
        Timber.d("shouldCheckNewerAPKVersionOnTheServer = %b", App.getAppState().shouldCheckApkVersion());
        if (App.getAppState().shouldCheckApkVersion())
            requestApkVersionCheck();
        else
        {
            updatePairingVisibility();
            changeLanguage();
        }
    }

    /**
     * A successful response means the server has a newer app: progress is hidden and the update
     * dialog stops the chain until the user answers. The error path covers both "not newer" and
     * real failures. It clears the check flag and continues with pairing and language, as
     * continueAfterConfiguration does.
     */
    private void requestApkVersionCheck()
    {
        Timber.d("makeApkVersionCheckRequest");
        VersionCheckRequest versionCheckRequest = new VersionCheckRequest(ServerConfig.getVersionCheckUrl(), "3.7.15", new Response.Listener<Boolean>()
        {
            @Override
            public void onResponse(Boolean response)
            {
                Timber.d("version on server is newer.");
                setProgressVisible(false);
                showUpdateDialog();
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError volleyError)
            {
                Timber.d("version on server is same or older or error while loading: %s", volleyError.getMessage());
                App.getAppState().setApkCheckRequired(false);
                updatePairingVisibility();
                changeLanguage();
            }
        });

        ApiClient.enqueueTagged(versionCheckRequest, TAG);
    }

    /**
     * Any dialog is dismissed and progress shown. For UpdateDialog the web client URL is opened in
     * a viewer app through ACTION_VIEW and this screen finishes.
     */
    @Override
    public void onPositiveClick(DialogFragment dialog)
    {
        dialog.dismiss();
        setProgressVisible(true);
        if (dialog instanceof UpdateDialog)
        {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setData(Uri.parse(ServerConfig.getWebClientUrl()));
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onNegativeClick(DialogFragment dialog)
    {
        // Declining the update resets the app state and leaves through onBackPressed, which also
        // cancels this screen's pending requests.
        if (dialog instanceof UpdateDialog)
        {
            App.getAppState().reset();
            onBackPressed();
        }
    }
}
