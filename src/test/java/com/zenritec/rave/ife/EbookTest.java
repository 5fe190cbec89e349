/*
 * Robolectric tests of the e-book details screen's view action. Setup clears FileProvider's cached
 * roots and launches MainActivity through StandIn. It registers an activity that accepts
 * ACTION_VIEW for application/pdf, opens the E-books tab and taps the first of its two books. Each
 * test then presses the view button and checks either the viewer intent, the file saved in the app
 * state's pdf directory and the player-state report, or an error toast with no activity started.
 * The pdf helper asserts that the directory holds exactly one file, so a second saved copy fails
 * any test that calls it.
 */
package com.zenritec.rave.ife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.activity.MainActivity;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.constants.PlayerState;
import com.zenritec.rave.ife.core.PlaybackManager;
import com.zenritec.rave.ife.details.EbookCollectionFragment;
import com.zenritec.rave.ife.details.EbookDetailsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EbookTest {

    private MainActivity main;
    private String server;

    @Before
    public void openTheFirstBook() throws Exception {
        // FileProvider keeps its roots in a static cache, which outlives each test's files folder
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // getDeclaredField plus setAccessible let the field be read by reflection, and get(null)
        // works because a static field needs no instance.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        main = StandIn.launch(a -> {});
        // The returned string is the base of server URLs, as used for the player-state query in
        // the first test.
        server = StandIn.configure(main);
        // a PDF viewer is installed
        ComponentName viewer = new ComponentName("viewer.pdf", "viewer.pdf.ViewerActivity");
        // Registering the activity alone is not enough: the filter below makes it answer
        // ACTION_VIEW with type application/pdf, and CATEGORY_DEFAULT is needed because implicit
        // intents passed to startActivity only resolve to activities that declare it.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/pdf");
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(viewer, filter);

        MainScreenTest.tab(main, "E-books");
        // Two children means both books of the collection are laid out, so index 0 below is the
        // first book.
        StandIn.waitFor(() -> main.getMainFragment() instanceof EbookCollectionFragment && grid().getChildCount() == 2);
        grid().getChildAt(0).performClick();
        // Waiting for the progress indicator to hide ensures the details have loaded before the
        // title is read.
        StandIn.waitFor(() -> main.getMainFragment() instanceof EbookDetailsFragment && !main.isProgressVisible());
        assertEquals("Cloud Atlas of the North", MainScreenTest.text(main.findViewById(R.id.ra_details_title)));
    }

    @Test
    public void viewDownloadsThePdfReportsItAndOpensItInAViewer() throws Exception {
        main.findViewById(R.id.ra_details_view_button).performClick();
        Intent view = StandIn.nextIntent(main);

        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The URI uses the app's FileProvider authority, so the viewer gets a content URI for the
        // saved file rather than a file path.
        assertEquals("com.lufthansa.secondscreen.library.FileProvider", view.getData().getAuthority());
        File pdf = pdf();
        assertTrue(view.getData().getPath().endsWith(pdf.getName()));
        assertTrue(pdf.getName().endsWith("_book1.pdf"));
        // Equal byte counts show the whole server file was saved.
        assertEquals(Files.size(Paths.get("stubs/server/data/files/book1.pdf")), pdf.length());
        String body = StandIn.get(server + "/api/playerstate");
        String assetId = PlaybackManager.getInstance().getMediaToPlay().getPDFAsset().assetId;
        // Opening the PDF is reported to the server as STARTED for the PDF asset of the media that
        // PlaybackManager now holds.
        assertTrue(body, body.contains("\"asset_id\":\"" + assetId + "\",\"state\":" + PlayerState.STARTED.getValue() + ","));
    }

    @Test
    public void aDownloadedPdfOpensAgainWithoutDownloading() throws Exception {
        main.findViewById(R.id.ra_details_view_button).performClick();
        StandIn.nextIntent(main);
        // back from the viewer
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        StandIn.settle(300);
        // If the second tap downloaded again, the file would return to the server file's size, so
        // a length of 4 after it shows the saved copy was reused.
        try (FileWriter marker = new FileWriter(pdf())) {
            marker.write("kept");
        }

        main.findViewById(R.id.ra_details_view_button).performClick();
        Intent again = StandIn.nextIntent(main);
        assertEquals("application/pdf", again.getType());
        assertEquals(4, pdf().length());
    }

    @Test
    public void aFailingCheckShowsTheError() {
        // Appending to the asset's play URL makes the check against the server fail.
        PlaybackManager.getInstance().getMediaToPlay().getPDFAsset().playUrl += ".missing";
        main.findViewById(R.id.ra_details_view_button).performClick();
        StandIn.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.message_pdf_cannot_be_opened), ShadowToast.getTextOfLatestToast());
        // No activity was started, so the viewer was never asked to open anything.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aDownloadThatCannotBeSavedShowsTheError() throws Exception {
        // the pdf folder cannot be made: a file stands in its place
        File folder = new File(App.getAppState().getPdfDirectory());
        // createNewFile returning true also proves nothing existed at that path beforehand.
        assertTrue(folder.createNewFile());
        main.findViewById(R.id.ra_details_view_button).performClick();
        StandIn.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.message_pdf_cannot_be_opened), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }

    private File pdf() {
        File[] files = new File(App.getAppState().getPdfDirectory()).listFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    private RecyclerView grid() {
        return main.findViewById(R.id.ra_collection_recycler_view);
    }
}
