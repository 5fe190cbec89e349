/*
 * Checks the app's startup against the shared local server: the terms gate on first run, the setup
 * done at app creation, the order of loading steps and the screen each outcome leads to, fallback
 * and failure handling, branding, locale-proof URLs and renewal of the user id after a 401. Tests
 * that change the server's state through operator commands put it back in a finally block, because
 * the server process outlives each test.
 */
package com.zenritec.rave.ife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.activity.LaunchActivity;
import com.zenritec.rave.ife.activity.LoadingActivity;
import com.zenritec.rave.ife.activity.LoginActivity;
import com.zenritec.rave.ife.activity.MainActivity;
import com.zenritec.rave.ife.activity.OnGroundActivity;
import com.zenritec.rave.ife.activity.SplashActivity;
import com.zenritec.rave.ife.activity.TermsActivity;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.config.ServerConfig;
import com.zenritec.rave.ife.constants.ColorToken;
import com.zenritec.rave.ife.constants.PageType;
import com.zenritec.rave.ife.constants.ReadinessState;
import com.zenritec.rave.ife.core.ApiClient;
import com.zenritec.rave.ife.core.BrandingHelper;
import com.zenritec.rave.ife.dialog.UpdateDialog;
import com.zenritec.rave.ife.logging.LogcatTree;
import com.zenritec.rave.ife.model.Category;
import com.zenritec.rave.ife.model.HomeWidget;
import com.zenritec.rave.ife.model.ViewModel;
import com.zenritec.rave.ife.service.AudioPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    /**
     * Agreeing to the terms leads to loading, and a second launcher in the same test goes there
     * directly, skipping terms.
     */
    @Test
    public void firstRunShowsTermsAndAgreeingIsRemembered() {
        Activity terms = StandIn.next(Robolectric.buildActivity(LaunchActivity.class).setup().get()).get();
        assertTrue(terms instanceof TermsActivity);

        terms.findViewById(R.id.ra_terms_agree_button).performClick();
        assertEquals(LoadingActivity.class.getName(), StandIn.nextIntent(terms).getComponent().getClassName());

        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertEquals(LoadingActivity.class.getName(), StandIn.nextIntent(launch).getComponent().getClassName());
    }

    @Test
    public void appSetsUpLoggingQueuesStateAndAudioSession() throws Exception {
        // Inspects what app creation left behind: a LogcatTree planted in Timber, an ApiClient
        // instance, and AudioPlayerService's static contentActivity read by reflection.
        assertTrue(Timber.forest().stream().anyMatch(tree -> tree instanceof LogcatTree));
        assertNotNull(ApiClient.peekInstance());
        Field target = AudioPlayerService.class.getDeclaredField("contentActivity");
        target.setAccessible(true);
        assertEquals(MainActivity.class, target.get(null));
    }

    @Test
    public void loadingRunsTheChainThenRoutesToLoginSplashOrMain() throws IOException {
        // Synchronized, since log calls can come from request threads as well as the main thread.
        List<String> steps = Collections.synchronizedList(new ArrayList<>());
        Timber.Tree recorder = new Timber.DebugTree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                steps.add(message);
            }
        };
        // Planted only for the launch and uprooted in finally, so later tests log without it.
        Timber.plant(recorder);
        List<Class<?>> screens = new ArrayList<>();
        try {
            StandIn.launch(screen -> screens.add(screen.getClass()));
        } finally {
            Timber.uproot(recorder);
        }
        // Starting at -1 makes a step that never logged (index -1) fail even when it is first;
        // e.g. indices 2, 5, 9 pass, while a step found at 4 after one at 5 fails.
        int last = -1;
        for (String step : new String[] {"makeConfigurationRequest success", "version on server is same or older",
                "language change accepted", "Theme successfully downloaded", "Widgets file successfully loaded", "IMAGE_LOAD: onResourceReady"}) {
            int index = indexOf(steps, step);
            assertTrue(step, index > last);
            last = index;
        }
        // The launcher is absent because launch() hands on only the screens after it.
        assertEquals(List.of(TermsActivity.class, LoadingActivity.class, LoginActivity.class, MainActivity.class), screens);
        assertEquals(ReadinessState.READY, App.getAppState().getConfiguration().status);
        assertTrue(BrandingHelper.isThemeSet());
        boolean branded = false;
        // At least one widget must carry a branding model; |= keeps the flag true once set.
        for (HomeWidget widget : App.getAppState().getConfiguration().widgets) {
            branded |= widget.brandingModel != null;
        }
        assertTrue(branded);
        assertNotNull(App.getAppState().getSplashScreen());

        // logged in now, with the splash image held: the next start shows the splash
        assertEquals(SplashActivity.class.getName(), StandIn.nextIntent(loading()).getComponent().getClassName());
    }

    @Test
    public void brandingWithoutThemeDropsTheTextColorOfAViewWithNone() {
        // Branding is applied with an empty view model and the theme cleared, then an ImageView,
        // which has no text color, is branded; the primary text color must come out 0.
        App.getAppState().applyBranding("home", new ViewModel());
        BrandingHelper.clearTheme();
        Category home = new Category();
        home.type = PageType.HOME_SCREEN.getPageName();
        BrandingHelper.applyBranding(new ImageView(RuntimeEnvironment.getApplication()), home, false);
        assertEquals(0, BrandingHelper.getBrandedColor(ColorToken.PRIMARY_TEXT));
    }

    @Test
    public void mediaUrlKeepsLatinDigitsUnderAnArabicLocale() {
        Locale locale = Locale.getDefault();
        // The default locale is global to the JVM, so the old one is restored in finally; 42 must
        // appear in Latin digits in the URL.
        Locale.setDefault(new Locale("ar"));
        try {
            assertTrue(ServerConfig.getMediaUrl(42).contains("/media/42?"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void failingServerRetriesOnTheFallbackUrl() throws IOException {
        // The primary URL names a port with nothing listening and the fallback names the server;
        // reaching login shows the fallback was taken.
        writeConfig("127.0.0.1:" + deadPort() + "/api", "127.0.0.1:" + StandIn.start() + "/api");
        assertEquals(LoginActivity.class.getName(), StandIn.nextIntent(loading()).getComponent().getClassName());
        assertTrue(ServerConfig.isUsingFallback());
    }

    @Test
    public void failingServerAndFallbackLeadOnGround() throws IOException {
        // With both addresses unreachable, loading must go to the on-ground screen.
        writeConfig("127.0.0.1:" + deadPort() + "/api", "127.0.0.1:" + deadPort() + "/api");
        assertEquals(OnGroundActivity.class.getName(), StandIn.nextIntent(loading()).getComponent().getClassName());
    }

    @Test
    public void notReadyLeadsOnGround() throws IOException {
        StandIn.configure(RuntimeEnvironment.getApplication());
        // The server answers NOT_READY; loading must go on-ground, and once READY again a full
        // launch must never show that screen.
        StandIn.operator("status NOT_READY");
        try {
            assertTrue(StandIn.next(loading()).get() instanceof OnGroundActivity);
            StandIn.operator("status READY");
            StandIn.launch(screen -> assertNotEquals(OnGroundActivity.class, screen.getClass()));
        } finally {
            // Restored even on failure, since later tests share this server.
            StandIn.operator("status READY");
        }
    }

    @Test
    public void offlineLeadsOnGround() throws IOException {
        StandIn.configure(RuntimeEnvironment.getApplication());
        // With no active network info, loading must go on-ground.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(OnGroundActivity.class.getName(), StandIn.nextIntent(loading()).getComponent().getClassName());
    }

    @Test
    public void newerVersionOnTheServerOffersTheUpdate() throws IOException {
        StandIn.configure(RuntimeEnvironment.getApplication());
        // A server version above the app's makes loading show the update dialog and start no other
        // screen; the finally block sets the server's version back.
        StandIn.operator("version 9.9.9");
        try {
            LoadingActivity loading = loading();
            StandIn.waitFor(() -> loading.getSupportFragmentManager().findFragmentByTag(UpdateDialog.class.getSimpleName()) != null);
            assertNull(shadowOf(loading).getNextStartedActivity());
        } finally {
            StandIn.operator("version 3.7.15");
        }
    }

    @Test
    public void unauthorizedRequestRenewsTheUserIdAndGoesOn() throws IOException {
        StandIn.launch(screen -> { });
        String userId = ApiClient.peekInstance().getOpaqueUserId();
        assertNotNull(userId);
        // A 401 auth failure handed straight to the error handler must clear the opaque user id,
        // and the app must then get a new one without help from the test.
        ApiClient.peekInstance().onRequestError(new AuthFailureError(new NetworkResponse(401, new byte[0], false, 0, Collections.emptyList())));
        assertNull(ApiClient.peekInstance().getOpaqueUserId());
        StandIn.waitFor(() -> ApiClient.peekInstance().getOpaqueUserId() != null);
    }

    private static int indexOf(List<String> messages, String start) {
        // Locks the list so background log calls cannot add during the scan; matching is by
        // prefix, giving the first index or -1.
        synchronized (messages) {
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i).startsWith(start)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Each call builds and sets up a new LoadingActivity; tests then watch which screen it starts.
     */
    private static LoadingActivity loading() {
        return Robolectric.buildActivity(LoadingActivity.class).setup().get();
    }

    private static void writeConfig(String server, String fallback) throws IOException {
        // The same file configure() writes, but with no PairingDomain and the server URLs written
        // exactly as given.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "config.xml");
        try (Writer writer = new FileWriter(file)) {
            writer.write("<RaveAndroidConfig><ServerUrl>" + server + "</ServerUrl><ServerFallbackUrl>" + fallback
                    + "</ServerFallbackUrl><ShouldUseTLS>false</ShouldUseTLS></RaveAndroidConfig>");
        }
    }

    private static int deadPort() throws IOException {
        // Binds a free port and closes it at once, so a connection to it finds nothing listening
        // unless something else takes the port meanwhile.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
