/*
 * Robolectric tests of the main screen: home widgets, the resume widget, the tablet bottom bar,
 * the drawer and profile, the language switch, tab navigation and the map and survey web views.
 * Each test launches MainActivity through StandIn and drives it with taps, waits and settles, then
 * checks the main fragment, shown texts or started intents. The static helpers find views by id or
 * by exact shown text through depth-first walks of the view tree, then climb to a parent with a
 * click listener, so tests tap what a user sees. The tab and text helpers are shared with
 * EbookTest.
 */
package com.zenritec.rave.ife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.activity.LoadingActivity;
import com.zenritec.rave.ife.activity.MainActivity;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.details.EbookCollectionFragment;
import com.zenritec.rave.ife.details.EntertainmentFragment;
import com.zenritec.rave.ife.details.HomeFragment;
import com.zenritec.rave.ife.details.PairingFragment;
import com.zenritec.rave.ife.details.ProfileFragment;
import com.zenritec.rave.ife.view.BottomBarView;
import com.zenritec.rave.ife.view.DrawerMenu;
import com.zenritec.rave.ife.view.widget.ResumeWidget;
import com.zenritec.rave.ife.core.PlaybackManager;
import com.minoza.axdroid.library.util.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private MainActivity main;

    @Before
    public void launch() throws Exception {
        main = StandIn.launch(a -> {});
    }

    @Test
    public void homeShowsTheWidgetsAndTheirTapsOpenDetailsAndLinks() {
        assertTrue(main.getMainFragment() instanceof HomeFragment);
        assertEquals("FRA", text(main.findViewById(R.id.ra_flight_info_departure)));
        assertEquals("New York", text(main.findViewById(R.id.ra_flight_info_destination_city)));
        // the featured strip holds the server's featured collection
        RecyclerView featured = main.findViewById(R.id.ra_widget_recycler_view);
        assertEquals(4, featured.getAdapter().getItemCount());

        List<View> sliders = new ArrayList<>();
        collect(main.findViewById(R.id.ra_widgets_holder), R.id.ra_page_slider, sliders);
        // collect walks depth-first, so the sliders come in layout order and index 2 is the last
        // one.
        assertEquals(3, sliders.size());
        // the image details widget (the last) opens the popup
        slide(sliders.get(2)).performClick();
        StandIn.waitFor(() -> main.findViewById(R.id.ra_image_details_widget_popup_container).getVisibility() == View.VISIBLE);
        // the spinner goes once the detail image has loaded
        StandIn.waitFor(() -> main.findViewById(R.id.ra_image_details_widget_popup_container).findViewById(R.id.ra_progress).getVisibility() == View.GONE);
        // A gone message view together with a gone spinner means the image loaded rather than
        // failed.
        assertEquals(View.GONE, main.findViewById(R.id.ra_widget_details_message).getVisibility());
        main.findViewById(R.id.ra_image_details_popup_close).performClick();
        // the external link widget opens its page in the browser
        slide(sliders.get(1)).performClick();
        Intent browser = StandIn.nextIntent(main);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().endsWith("/pages/external.html"));
    }

    @Test
    public void theResumeWidgetShowsATitleStartedEarlierAndATapGoesToPlayIt() {
        // a title watched earlier, as the playback saved it
        PreferenceUtils.getEditor(main).putLong("PREF_RESUME_MEDIA_ID", 101).putLong("PREF_RESUME_REMAINING_TIME", 1800000).commit();
        // loadResumeState is called after the commit so PlaybackManager picks up the values just
        // written.
        PlaybackManager.getInstance().loadResumeState();
        try {
            // Leaving Home and coming back rebuilds the home screen, so its widgets show the new
            // resume state.
            tab("Entertainment");
            tab("Home");
            StandIn.waitFor(() -> "Ocean Crossing".equals(text(main.findViewById(R.id.ra_widget_media_title))));
            assertEquals("Continue watching", text(main.findViewById(R.id.ra_widget_title)));
            assertEquals("30 min remaining", text(main.findViewById(R.id.ra_widget_media_remaining_time)));
            // playing asks for a licence, which the stand-in refuses: the video error shows
            clickable(main.findViewById(R.id.ra_widget_media_title)).performClick();
            StandIn.waitFor(() -> main.findViewById(R.id.ra_dialog).isShown());
            assertEquals(main.getString(R.string.dialog_message_video_error), text(main.findViewById(R.id.ra_dialog_main_text)));
        } finally {
            // The cleanup runs even when an assertion fails, because PlaybackManager.getInstance
            // returns a shared instance whose resume state would otherwise reach later tests.
            PreferenceUtils.remove(main, "PREF_RESUME_MEDIA_ID");
            PlaybackManager.getInstance().loadResumeState();
        }
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onATabletAWidgetUpdateReloadsTheWidgetsOnceWithOneSpacing() {
        PreferenceUtils.getEditor(main).putLong("PREF_RESUME_MEDIA_ID", 101).putLong("PREF_RESUME_REMAINING_TIME", 1800000).commit();
        PlaybackManager.getInstance().loadResumeState();
        try {
            tab("Entertainment");
            tab("Home");
            RecyclerView grid = main.findViewById(R.id.ra_home_widgets_recycler_view);
            // Both an adapter and a shown ResumeWidget are needed before the count and the widget
            // can be captured.
            StandIn.waitFor(() -> grid.getAdapter() != null && resumeWidget(grid) != null);
            RecyclerView.Adapter<?> before = grid.getAdapter();
            int count = before.getItemCount();
            ResumeWidget resume = resumeWidget(grid);
            // a playback event updates the resume widget's state, which reloads the widgets
            resume.onResumeSaved();
            // Right after the event the old adapter still holds its items, so the reload happens
            // later rather than inside onResumeSaved.
            assertEquals(count, before.getItemCount());
            // A reload installs a new adapter instance, which the identity check detects.
            StandIn.waitFor(() -> grid.getAdapter() != before);
            RecyclerView.Adapter<?> reloaded = grid.getAdapter();
            assertEquals(count, reloaded.getItemCount());
            // A single item decoration shows the reload did not add a second spacing on top of the
            // first.
            assertEquals(1, grid.getItemDecorationCount());
            // the widget of the first load is torn down and reloads nothing
            resume.onResumeSaved();
            // The long settle gives any reload the event could start time to land before the
            // identity check.
            StandIn.settle(1000);
            assertSame(reloaded, grid.getAdapter());
        } finally {
            PreferenceUtils.remove(main, "PREF_RESUME_MEDIA_ID");
            PlaybackManager.getInstance().loadResumeState();
        }
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void onATabletTheScrolledBarOpensTheTabInTheSelectedTabsCell() {
        assertTrue(main.getMainFragment() instanceof HomeFragment);
        main.findViewById(R.id.button_scroll_right).performClick();
        StandIn.settle(300);
        RecyclerView cells = main.findViewById(R.id.ra_bottom_bar_recycler_view);
        // scrolled by one, the first cell shows the second tab while the first is selected
        clickable(withText(cells.getChildAt(0), "Entertainment")).performClick();
        StandIn.settle(500);
        assertTrue(main.getMainFragment() instanceof EntertainmentFragment);
    }

    @Test
    public void drawerOpensTheProfileWhoseNameShowsInTheDrawer() {
        DrawerMenu drawer = main.findViewById(R.id.ra_drawer_menu);
        main.findViewById(R.id.ra_top_bar_menu_button).performClick();
        // The menu button toggles the drawer: one tap opens it, the next closes it.
        assertTrue(drawer.isOpen());
        main.findViewById(R.id.ra_top_bar_menu_button).performClick();
        assertFalse(drawer.isOpen());

        main.findViewById(R.id.ra_top_bar_menu_button).performClick();
        StandIn.settle(500);
        // A profile without a saved name shows the anonymous label, which is the row to tap.
        View userRow = withText(drawer, main.getString(R.string.profile_anonymous));
        clickable(userRow).performClick();
        StandIn.settle(500);
        assertTrue(main.getMainFragment() instanceof ProfileFragment);
        ((EditText) main.findViewById(R.id.ra_profile_first_name)).setText("Ada");
        ((EditText) main.findViewById(R.id.ra_profile_last_name)).setText("Lovelace");
        main.findViewById(R.id.ra_profile_save_button).performClick();
        StandIn.settle(500);
        assertFalse(main.getMainFragment() instanceof ProfileFragment);
        // Saving may or may not leave the drawer open, so it is only reopened when closed.
        if (!drawer.isOpen()) {
            main.findViewById(R.id.ra_top_bar_menu_button).performClick();
        }
        StandIn.settle(500);
        // withText throws an AssertionError when the text is not shown, so this line is the final
        // check.
        withText(drawer, "Ada Lovelace");
    }

    @Test
    public void languageSubmenuSwitchesLanguageAndReloads() {
        DrawerMenu drawer = main.findViewById(R.id.ra_drawer_menu);
        main.findViewById(R.id.ra_top_bar_menu_button).performClick();
        StandIn.settle(500);
        // Tapping the current language's title opens the language submenu.
        clickable(withText(drawer, App.getAppState().getLanguage().title)).performClick();
        StandIn.settle(500);
        // Index 1 is the second configured language; the next line expects its API code to be deu.
        String other = App.getAppState().getConfiguration().availableLanguages[1].title;
        clickable(withText(drawer, other)).performClick();
        assertEquals("deu", App.getAppState().getLanguage().apiLanguage);
        assertTrue(main.isFinishing());
        // The switch finishes MainActivity and starts LoadingActivity, whose started activities
        // are followed until a new MainActivity appears.
        Activity loading = StandIn.next(main).get();
        assertTrue(loading instanceof LoadingActivity);
        Activity reloaded = StandIn.next(loading).get();
        while (!(reloaded instanceof MainActivity)) {
            reloaded = StandIn.next(reloaded).get();
        }
        StandIn.settle(2000);
        // A German widget heading in the reloaded screen shows the content was fetched in the new
        // language.
        withText(reloaded.findViewById(R.id.ra_widgets_holder), "Empfohlen");
    }

    @Test
    public void bottomBarTabsOpenTheirScreensAndThePhoneBarExpandsAndMinimizes() {
        BottomBarView bar = main.findViewById(R.id.ra_bottom_bar);
        RecyclerView cells = main.findViewById(R.id.ra_bottom_bar_recycler_view);
        assertTrue(bar.getMinimized());
        // The minimized phone bar does not show the E-books cell, and findText skips views that
        // are not shown.
        assertEquals(null, findText(cells, "E-books"));
        cells.getChildAt(cells.getChildCount() - 1).findViewById(R.id.ra_bottom_bar_item_image).performClick();
        StandIn.settle(300);
        assertFalse(bar.getMinimized());
        withText(cells, "E-books");
        // Back first collapses the expanded bar and leaves Home as the main fragment.
        main.onBackPressed();
        StandIn.settle(300);
        assertTrue(bar.getMinimized());
        assertTrue(main.getMainFragment() instanceof HomeFragment);

        tab("Entertainment");
        // tab expands the bar to reach a tab, and opening the tab minimizes it again.
        assertTrue(bar.getMinimized());
        assertTrue(main.getMainFragment() instanceof EntertainmentFragment);
        tab("E-books");
        assertTrue(main.getMainFragment() instanceof EbookCollectionFragment);
        tab("Onboard shop");
        // Onboard shop leaves the app: its tab starts a browser intent for the external page.
        Intent browser = StandIn.nextIntent(main);
        assertTrue(browser.getDataString().contains("/pages/external.html"));
        // unpaired, the remote tab opens the pairing screen, whose close button goes back
        tab("Remote");
        assertTrue(main.getMainFragment() instanceof PairingFragment);
        assertFalse(main.findViewById(R.id.ra_bottom_bar).isShown());
        main.findViewById(R.id.ra_top_bar_close_button).performClick();
        StandIn.settle(500);
        // Closing pairing returns to the screen shown before it, the E-book collection, and brings
        // the bar back.
        assertTrue(main.getMainFragment() instanceof EbookCollectionFragment);
        assertTrue(main.findViewById(R.id.ra_bottom_bar).isShown());
        tab("Home");
        assertTrue(main.getMainFragment() instanceof HomeFragment);
    }

    @Test
    public void mapAndSurveyLoadInTheWebViewAndAFailingCheckShowsTheError() {
        tab("Map");
        StandIn.waitFor(() -> webView() != null);
        // The map URL carries maplang and the survey URL carries language, both with the current
        // language's code.
        assertTrue(shadowOf(webView()).getLastLoadedUrl().endsWith("/pages/map.html?maplang=eng"));
        tab("Survey");
        StandIn.waitFor(() -> webView() != null);
        assertTrue(shadowOf(webView()).getLastLoadedUrl().endsWith("/pages/survey.html?language=eng"));

        tab("Home");
        // Appending to the destinations category's extra data makes the map's check fail, so the
        // toast appears and no web view is added.
        App.getAppState().getConfiguration().getDestinationsCategory().additionalData += ".missing";
        tab("Map");
        StandIn.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.message_loading_failed_map), ShadowToast.getTextOfLatestToast());
        assertEquals(null, webView());
    }

    // --- helpers

    private void tab(String name) {
        tab(main, name);
    }

    /** Taps the bottom bar's tab of that name, expanding the minimized phone bar first. */
    static void tab(MainActivity main, String name) {
        RecyclerView bar = main.findViewById(R.id.ra_bottom_bar_recycler_view);
        View cell = findText(bar, name);
        // The name is not shown when the phone bar is minimized, and there the last cell is the
        // expander.
        if (cell == null) {
            // the minimized phone bar: its last cell expands it
            bar.getChildAt(bar.getChildCount() - 1).findViewById(R.id.ra_bottom_bar_item_image).performClick();
            StandIn.settle(300);
            cell = findText(bar, name);
        }
        // The settle lets the tab's fragment transaction finish before callers check the main
        // fragment.
        cell.performClick();
        StandIn.settle(500);
    }

    /**
     * Returns the first shown child that is a ResumeWidget, or null, which the grid wait treats as
     * not ready yet.
     */
    private static ResumeWidget resumeWidget(RecyclerView grid) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i) instanceof ResumeWidget && grid.getChildAt(i).isShown()) {
                return (ResumeWidget) grid.getChildAt(i);
            }
        }
        return null;
    }

    private WebView webView() {
        ViewGroup holder = main.findViewById(R.id.ra_web_view_placeholder);
        // Null when the placeholder is absent or empty, which callers read as no web view loaded;
        // otherwise the first child is taken to be the WebView.
        return holder == null || holder.getChildCount() == 0 ? null : (WebView) holder.getChildAt(0);
    }

    /**
     * Collects the slider's view pager by id and returns the pager's first child page; get(0)
     * throws if the slider has no pager.
     */
    private static View slide(View slider) {
        List<View> pages = new ArrayList<>();
        collect(slider, R.id.daimajia_slider_viewpager, pages);
        ViewGroup pager = (ViewGroup) pages.get(0);
        return pager.getChildAt(0);
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Depth-first pre-order walk that adds the root itself when it matches, so results follow the
     * view tree's order.
     */
    static void collect(View view, int id, List<View> out) {
        if (view.getId() == id) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, out);
            }
        }
    }

    static View findText(View view, String text) {
        // A match needs the exact text and a shown view, so views hidden themselves or by a hidden
        // parent are skipped.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static View withText(View root, String text) {
        // Turning a miss into an AssertionError that names the text makes withText usable as an
        // assertion.
        View found = findText(root, text);
        if (found == null) {
            throw new AssertionError("no view shows " + text);
        }
        return found;
    }

    /** The view itself or the nearest parent that takes clicks. */
    static View clickable(View view) {
        // The climb stops at the first ancestor with a click listener or at the top of the view
        // tree, where the view is returned even without a listener.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return view;
    }
}
