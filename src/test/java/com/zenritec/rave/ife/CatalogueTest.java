/*
 * Robolectric tests of the entertainment guide and the screens it opens. launch starts
 * MainActivity, taps the second bottom-bar tab and waits until row 0's inner list has items laid
 * out. Each guide row holds its own list under the same id, ra_entertainment_recycler_view;
 * rowItems looks that inner list up for a row position. Grid screens are VideoCollectionFragment
 * instances, which gridAfterLoad waits for. The text, clickable, withText and tab helpers come
 * from MainScreenTest.
 */
package com.zenritec.rave.ife;

import static com.zenritec.rave.ife.MainScreenTest.clickable;
import static com.zenritec.rave.ife.MainScreenTest.text;
import static com.zenritec.rave.ife.MainScreenTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.activity.MainActivity;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.details.AudioDetailsFragment;
import com.zenritec.rave.ife.details.DetailsTvFragment;
import com.zenritec.rave.ife.details.DetailsVideoFragment;
import com.zenritec.rave.ife.details.EbookDetailsFragment;
import com.zenritec.rave.ife.details.EntertainmentFragment;
import com.zenritec.rave.ife.details.HomeFragment;
import com.zenritec.rave.ife.details.VideoCollectionFragment;
import com.zenritec.rave.ife.model.BaseMedia;
import com.zenritec.rave.ife.model.Category;
import com.zenritec.rave.ife.model.CategoryGenre;
import com.zenritec.rave.ife.model.Media;
import com.zenritec.rave.ife.model.Season;
import com.zenritec.rave.ife.model.SeriesCollectionMedia;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    private MainActivity main;

    @Before
    public void launch() throws Exception {
        main = StandIn.launch(a -> {});
        RecyclerView bar = main.findViewById(R.id.ra_bottom_bar_recycler_view);
        // the second tab is the entertainment guide
        bar.getChildAt(1).findViewById(R.id.ra_bottom_bar_item_image).performClick();
        // The wait covers laid-out items and not just the fragment, so the tests can call
        // getChildAt straight away.
        StandIn.waitFor(() -> main.getMainFragment() instanceof EntertainmentFragment && rowItems(0) != null && rowItems(0).getChildCount() > 0);
    }

    @Test
    public void rowsComeFromTheServerAndATitleOpensTheGrid() {
        RecyclerView rows = main.findViewById(R.id.ra_entertainment_recycler_view);
        // The guide has three rows: videos, TV series and audio, in the order open(0..2) relies
        // on.
        assertEquals(3, rows.getAdapter().getItemCount());
        // three tiles and "see all"
        assertEquals(4, rowItems(0).getAdapter().getItemCount());
        assertEquals("Movies", text(rows.getChildAt(0).findViewById(R.id.ra_entertainment_title)));

        rows.getChildAt(0).findViewById(R.id.ra_entertainment_title_clickable).performClick();
        assertEquals(3, gridAfterLoad().getAdapter().getItemCount());
        // Back returns to the guide. Waiting for more than three children ensures the see-all item
        // at index 3 is laid out before it is tapped.
        main.onBackPressed();
        StandIn.waitFor(() -> main.getMainFragment() instanceof EntertainmentFragment && rowItems(0) != null && rowItems(0).getChildCount() > 3);
        rowItems(0).getChildAt(3).findViewById(R.id.ra_collection_see_all).performClick();
        assertEquals(3, gridAfterLoad().getAdapter().getItemCount());
    }

    @Test
    public void aCategoryThatFailsToLoadLeavesTheOtherRowsUnderTheirTitles() {
        // The movies category's link is changed while Home is shown, so that request fails when
        // Entertainment is opened again and its rows are loaded anew. The other rows must keep
        // their titles and item counts.
        MainScreenTest.tab(main, "Home");
        Category movies = App.getAppState().getConfiguration().menuItems[1].submenuItems[0];
        movies.getLink().href = movies.getLinkHref().replace("/movies?", "/missing?");
        MainScreenTest.tab(main, "Entertainment");
        ((RecyclerView) main.findViewById(R.id.ra_entertainment_recycler_view)).scrollToPosition(2);
        StandIn.waitFor(() -> rowItems(2) != null && rowItems(2).isShown());
        RecyclerView rows = main.findViewById(R.id.ra_entertainment_recycler_view);
        assertEquals("TV series", text(rows.getLayoutManager().findViewByPosition(1).findViewById(R.id.ra_entertainment_title)));
        // one series and "see all", then two albums and "see all"
        assertEquals(2, rowItems(1).getAdapter().getItemCount());
        assertEquals(3, rowItems(2).getAdapter().getItemCount());
    }

    @Test
    public void aCategoryWithoutGenresOpensItsGrid() {
        // With an empty genres array, tapping the title must still lead to the grid with three
        // items.
        App.getAppState().getConfiguration().menuItems[1].submenuItems[0].genres = new CategoryGenre[0];
        RecyclerView rows = main.findViewById(R.id.ra_entertainment_recycler_view);
        rows.getChildAt(0).findViewById(R.id.ra_entertainment_title_clickable).performClick();
        assertEquals(3, gridAfterLoad().getAdapter().getItemCount());
    }

    @Test
    public void theTitleDropdownOpensTheGenresAndAGenreFiltersTheGrid() {
        RecyclerView rows = main.findViewById(R.id.ra_entertainment_recycler_view);
        rows.getChildAt(0).findViewById(R.id.ra_entertainment_title_clickable).performClick();
        gridAfterLoad();
        // Tapping the top-bar title opens the genre filter; settling lets the menu finish showing
        // before isShown is checked.
        main.findViewById(R.id.ra_top_bar_text).performClick();
        View filter = main.findViewById(R.id.ra_collection_filter_menu);
        StandIn.settle(500);
        assertTrue(filter.isShown());

        // Choosing Comedy reloads the grid down to one item and puts the genre's name in the top
        // bar.
        clickable(withText(filter, "Comedy")).performClick();
        StandIn.waitFor(() -> grid().isShown() && grid().getAdapter().getItemCount() == 1);
        assertEquals("Comedy", text(main.findViewById(R.id.ra_top_bar_text)));
    }

    @Test
    public void anItemOpensTheDetailsScreenOfItsType() {
        // Each first tile must open the details screen for its row's type. Back from each details
        // screen returns to the guide.
        assertEquals(DetailsVideoFragment.class, open(0, 0).getClass());
        main.onBackPressed();
        assertEquals(DetailsTvFragment.class, open(1, 0).getClass());
        main.onBackPressed();
        assertEquals(AudioDetailsFragment.class, open(2, 0).getClass());
        main.onBackPressed();
        // the featured strip on home holds an e-book last
        main.onBackPressed();
        // This back leaves the guide for Home.
        StandIn.waitFor(() -> main.getMainFragment() instanceof HomeFragment && main.findViewById(R.id.ra_widget_recycler_view) != null);
        RecyclerView featured = main.findViewById(R.id.ra_widget_recycler_view);
        // Scrolling to position 3 lays out the end of the featured strip, and the last laid-out
        // child is the one tapped.
        featured.scrollToPosition(3);
        StandIn.settle(300);
        featured.getChildAt(featured.getChildCount() - 1).performClick();
        StandIn.waitFor(() -> main.getMainFragment() instanceof EbookDetailsFragment);
    }

    @Test
    public void aSeriesPlayTappedBeforeItsEpisodesShowWaitsForThem() {
        ((RecyclerView) main.findViewById(R.id.ra_entertainment_recycler_view)).scrollToPosition(1);
        StandIn.waitFor(() -> rowItems(1) != null && rowItems(1).getChildCount() > 0);
        // Opens the series and taps play before its episodes have loaded. After a second, the
        // screen must still be DetailsTvFragment.
        rowItems(1).getChildAt(0).findViewById(R.id.ra_collection_image).performClick();
        StandIn.waitFor(() -> main.getMainFragment() instanceof DetailsTvFragment);
        main.findViewById(R.id.ra_details_play_button).performClick();
        StandIn.settle(1000);
        assertTrue(main.getMainFragment() instanceof DetailsTvFragment);
    }

    @Test
    public void aSeriesWithAnEmptySeasonListOpens() {
        // A series built locally with no seasons and no embedded medias, opened directly through
        // onOpenDetails; it must show its title.
        SeriesCollectionMedia series = new SeriesCollectionMedia();
        series.type = BaseMedia.TYPE_SERIES;
        series.title = "Night Shift";
        series.availableSeasons = new Season[0];
        series.embedded = series.new SeriesCollectionEmbedded();
        series.embedded.medias = new Media[0];
        main.onOpenDetails(series);
        StandIn.settle(1000);
        assertTrue(main.getMainFragment() instanceof DetailsTvFragment);
        assertEquals("Night Shift", text(main.findViewById(R.id.ra_details_title)));
    }

    @Test
    public void backClosesTheFilterFirstThenWalksTheStackHome() {
        RecyclerView rows = main.findViewById(R.id.ra_entertainment_recycler_view);
        rows.getChildAt(0).findViewById(R.id.ra_entertainment_title_clickable).performClick();
        gridAfterLoad();
        main.findViewById(R.id.ra_top_bar_text).performClick();
        StandIn.settle(300);

        // The first back only closes the open filter menu and stays on the grid. The top-bar back
        // then returns to the guide, and a further back goes Home.
        main.onBackPressed();
        assertTrue(main.getMainFragment() instanceof VideoCollectionFragment);
        assertTrue(!main.findViewById(R.id.ra_collection_filter_menu).isShown());
        main.findViewById(R.id.ra_top_bar_back_button).performClick();
        StandIn.settle(300);
        assertTrue(main.getMainFragment() instanceof EntertainmentFragment);
        main.onBackPressed();
        StandIn.settle(300);
        assertTrue(main.getMainFragment() instanceof HomeFragment);
    }

    /**
     * Scrolls to the row and waits until it has more than item children. It then taps that tile's
     * image and waits until another fragment is showing with no progress indicator, and returns
     * that fragment.
     */
    private Fragment open(int row, int item) {
        StandIn.waitFor(() -> main.getMainFragment() instanceof EntertainmentFragment);
        ((RecyclerView) main.findViewById(R.id.ra_entertainment_recycler_view)).scrollToPosition(row);
        StandIn.waitFor(() -> main.getMainFragment() instanceof EntertainmentFragment && rowItems(row) != null && rowItems(row).getChildCount() > item);
        rowItems(row).getChildAt(item).findViewById(R.id.ra_collection_image).performClick();
        StandIn.waitFor(() -> !(main.getMainFragment() instanceof EntertainmentFragment) && !main.isProgressVisible());
        return main.getMainFragment();
    }

    private RecyclerView rowItems(int row) {
        RecyclerView rows = main.findViewById(R.id.ra_entertainment_recycler_view);
        // findViewByPosition gives null for rows that are not laid out, so rowItems stays null
        // until the row scrolls into view; callers wait for a non-null result.
        View rowView = rows == null ? null : rows.getLayoutManager().findViewByPosition(row);
        // findViewById on the row view searches only that row's subtree, so the shared id resolves
        // to the row's own inner list.
        return rowView == null ? null : (RecyclerView) rowView.findViewById(R.id.ra_entertainment_recycler_view);
    }

    private RecyclerView grid() {
        return main.findViewById(R.id.ra_collection_recycler_view);
    }

    private RecyclerView gridAfterLoad() {
        // Waits until the grid is shown and its adapter holds items, so callers can count them
        // straight away.
        StandIn.waitFor(() -> main.getMainFragment() instanceof VideoCollectionFragment && grid() != null && grid().isShown() && grid().getAdapter().getItemCount() > 0);
        return grid();
    }
}
