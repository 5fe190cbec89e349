/*
 * Robolectric tests of pairing the phone with a seat and of the remote control that then drives
 * seat playback. Each test launches MainActivity and binds a RemotePlaybackService instance.
 * Pairing runs through the shared PairingManager against StandIn's server, whose operator page
 * reports the seat state that seat and waitForSeat read. Robolectric only records startService
 * calls, so deliverCommands hands recorded command intents to the bound service once its web
 * socket is open. Navigation helpers walk from the remote tab through the welcome and QR screens
 * to code entry, and each tap is followed by a settle so fragment changes land before the next
 * lookup.
 */
package com.zenritec.rave.ife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.TextureView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lufthansa.secondscreen.R;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketState;
import com.zenritec.rave.ife.activity.MainActivity;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.constants.PairingState;
import com.zenritec.rave.ife.core.ApiClient;
import com.zenritec.rave.ife.core.PairingManager;
import com.zenritec.rave.ife.core.PlaybackManager;
import com.zenritec.rave.ife.details.AudioControlFragment;
import com.zenritec.rave.ife.details.ControlContainerFragment;
import com.zenritec.rave.ife.details.PairingCodeFragment;
import com.zenritec.rave.ife.details.PairingFragment;
import com.zenritec.rave.ife.details.PairingInfoFragment;
import com.zenritec.rave.ife.details.QrScanFragment;
import com.zenritec.rave.ife.details.VideoControlFragment;
import com.zenritec.rave.ife.model.RemotePlaybackModel;
import com.zenritec.rave.ife.service.RemotePlaybackService;
import com.zenritec.rave.ife.util.PlaybackCommandParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {

    private MainActivity main;
    private RemotePlaybackService service;

    private void launch() throws Exception {
        main = StandIn.launch(a -> {});
        // the instance that MainScreenActivity binds once paired
        service = StandIn.bind(RemotePlaybackService.class);
    }

    /** Lets requests still in flight come back inside this test. */
    @After
    public void tearDown() {
        // Only settle when a test launched the app; the parser test never does.
        if (main != null) {
            StandIn.settle(1000);
        }
    }

    private Fragment mainFragment() {
        return main.getSupportFragmentManager().findFragmentById(R.id.ra_fragment_holder);
    }

    private Fragment child() {
        // The pairing and control screens swap nested fragments in the main fragment's child
        // holder; this throws if no main fragment is present.
        return mainFragment().getChildFragmentManager().findFragmentById(R.id.ra_child_fragment_holder);
    }

    private void tap(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
        StandIn.settle(300);
    }

    private void tapRemoteTab() {
        RecyclerView bar = (RecyclerView) main.findViewById(R.id.ra_bottom_bar_recycler_view);
        // Position 3 of the adapter is the remote tab; it is looked up by adapter position rather
        // than child index, so child order does not matter as long as that cell is laid out.
        bar.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.ra_bottom_bar_item_image).performClick();
        StandIn.settle(500);
    }

    /** From the remote tab through welcome and the QR screen to code entry. */
    private void openCodeEntry() {
        tapRemoteTab();
        tap(child(), R.id.ra_pairing_info_button);
        tap(child(), R.id.ra_pairing_qr_button);
    }

    private void enterCode(String code) {
        ((TextView) child().getView().findViewById(R.id.ra_pairing_code_input)).setText(code);
        tap(child(), R.id.ra_pairing_code_button);
    }

    private void pairWithCode(String code) {
        openCodeEntry();
        enterCode(code);
        // The settle after pairing lets the screen move on before callers read child().
        StandIn.waitFor(() -> PairingManager.getInstance().isPaired());
        StandIn.settle(500);
    }

    private static String server(String method, String path) throws Exception {
        // StandIn.start gives the server's port; the connection uses the given method and path and
        // returns the whole body as UTF-8 text.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + StandIn.start() + path).openConnection();
        connection.setRequestMethod(method);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The stand-in's seat state, as its operator sees it. */
    private static String seat(String id) throws Exception {
        String state = server("GET", "/operator");
        // Finds that seat's key and cuts at the first closing brace after it, so the result holds
        // the seat's fields without the brace, for example "12A":{"kind":"video","playing":true; a
        // nested object would cut the result short, and an absent id makes substring throw.
        int at = state.indexOf("\"" + id + "\":{");
        return state.substring(at, state.indexOf('}', at));
    }

    /**
     * Plays the system's part: hands the commands started for the remote service to it, once the
     * service's link to the seat, which binding it began, is up.
     */
    private void deliverCommands() {
        Application app = RuntimeEnvironment.getApplication();
        StandIn.waitFor(() -> {
            // webSocket is read by reflection on the bound instance, and commands are only handed
            // on once that link is open.
            WebSocket socket = ReflectionHelpers.getField(service, "webSocket");
            return socket != null && socket.isOpen();
        });
        Intent intent;
        // getNextStartedService removes each intent as it returns it, so the loop drains the queue
        // and every command reaches the service once.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // bindService's intents are recorded too; commands carry an action
            if (intent.getAction() != null && RemotePlaybackService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    private void waitForSeat(String id, String part) {
        StandIn.waitFor(() -> {
            // Delivering inside the condition also passes on commands started while waiting, and
            // an HTTP failure becomes an AssertionError that ends the wait.
            deliverCommands();
            try {
                return seat(id).contains(part);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }


    @Test
    public void remoteTabOpensWelcomeThenQrScanOrCodeEntry() throws Exception {
        launch();
        tapRemoteTab();
        assertTrue(mainFragment() instanceof PairingFragment);
        assertEquals(PairingInfoFragment.InfoType.WELCOME, ((PairingInfoFragment) child()).getType());

        tap(child(), R.id.ra_pairing_info_button);
        assertTrue(child() instanceof QrScanFragment);
        // the preview surface comes up and changes size while the camera permission is asked for
        TextureView texture = child().getView().findViewById(R.id.ra_pairing_texture_view);
        // Both size callbacks are called directly with a null texture while no camera permission
        // is granted; the test then goes on to code entry, so neither call may throw.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(null, 1080, 1920);
        texture.getSurfaceTextureListener().onSurfaceTextureSizeChanged(null, 1920, 1080);
        tap(child(), R.id.ra_pairing_qr_button);
        assertTrue(child() instanceof PairingCodeFragment);
        // The code screen's QR button leads back to scanning.
        tap(child(), R.id.ra_pairing_code_qr_button);
        assertTrue(child() instanceof QrScanFragment);
    }

    @Test
    public void qrCodeSeenByTheCameraPairs() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A back-facing camera at index 0 gives the fragment a camera to open.
        ShadowCamera.addCameraInfo(0, back);
        launch();
        // The permission is granted before the scan screen opens, so it can start the preview.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tapRemoteTab();
        tap(child(), R.id.ra_pairing_info_button);

        // the host's part: the preview surface comes up, then takes the size the fragment gave it
        TextureView texture = child().getView().findViewById(R.id.ra_pairing_texture_view);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(null, 1080, 1920);
        texture.getSurfaceTextureListener().onSurfaceTextureSizeChanged(null, 1080, 1920);
        // The Camera is reached by reflection through the fragment's camera field, then that
        // object's camera field, then its camera field.
        Object source = ReflectionHelpers.getField(ReflectionHelpers.getField(child(), "camera"), "camera");
        Camera camera = ReflectionHelpers.getField(source, "camera");
        assertTrue(shadowOf(camera).isPreviewing());

        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code 5678 is drawn at the preview's full size, so each point of the matrix maps to
        // one luma byte of the frame.
        BitMatrix qr = new QRCodeWriter().encode("5678", BarcodeFormat.QR_CODE, size.width, size.height);
        // Preview frames use a YUV 4:2:0 layout: a full-size luma plane plus chroma at half that
        // size, so 640 by 480 needs 307,200 + 153,600 = 460,800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma, so the frame reads as grey apart from the luma written below.
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Dark modules become luma 0 and light ones 255, written only into the first width
                // times height bytes.
                frame[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // the decoding thread ends with the first code it finds; the code is taken up on the main
        // thread only
        Thread decoder = ReflectionHelpers.getField(ReflectionHelpers.getField(child(), "camera"), "processingThread");
        // Joining with a 10 s limit and then checking isAlive fails the test if decoding never
        // finishes.
        decoder.join(10000);
        assertFalse(decoder.isAlive());
        // Not pending although the thread has ended, so pairing was not started from the decoding
        // thread.
        assertFalse(PairingManager.getInstance().isPending());

        StandIn.waitFor(() -> PairingManager.getInstance().isPaired());
        // In the server's data the code 5678 pairs with seat 14C, while 1234 pairs with 12A.
        assertEquals("14C", PairingManager.getInstance().getSeatId());
    }

    @Test
    public void wrongCodeShowsPairingFailed() throws Exception {
        launch();
        openCodeEntry();
        // 9999 is not a known code, so pairing fails and the state stays UNPAIRED.
        enterCode("9999");
        TextView message = main.findViewById(R.id.ra_dialog_main_text);
        StandIn.waitFor(() -> message.isShown());
        assertEquals(main.getString(R.string.pairing_unsuccessful), message.getText().toString());
        assertEquals(PairingState.UNPAIRED, PairingManager.getInstance().getState());

        // trying again goes back to code entry
        main.findViewById(R.id.ra_dialog_positive_button).performClick();
        StandIn.settle(300);
        assertTrue(child() instanceof PairingCodeFragment);
    }

    @Test
    public void codePairsWithTheSeatAndSurvivesARestart() throws Exception {
        launch();
        pairWithCode("1234");
        assertEquals(PairingInfoFragment.InfoType.PAIRED, ((PairingInfoFragment) child()).getType());
        // The seat line is the pairing_seat string formatted with the seat id.
        assertEquals(main.getString(R.string.pairing_seat, "12A"),
                ((TextView) child().getView().findViewById(R.id.ra_pairing_info_seat_number)).getText().toString());

        // OK opens the remote screen
        tap(child(), R.id.ra_pairing_info_button);
        StandIn.waitFor(() -> mainFragment() instanceof ControlContainerFragment);

        // a new process: the manager is made again as the app starts, and the startup resumes the
        // stored pairing
        ReflectionHelpers.setStaticField(PairingManager.class, "instance", null);
        ReflectionHelpers.callInstanceMethod(App.getAppState(), "initialize");
        assertFalse(PairingManager.getInstance().isPaired());
        launch();
        // The pairing comes back only after launch, from the stored state, not during initialize.
        StandIn.waitFor(() -> PairingManager.getInstance().isPaired());
        assertEquals("12A", PairingManager.getInstance().getSeatId());
    }

    @Test
    public void unpairScreenEndsThePairing() throws Exception {
        launch();
        pairWithCode("1234");
        tap(child(), R.id.ra_pairing_info_button);

        // Asking for pairing while already paired shows the unpair variant of the info screen.
        main.onPairingRequired();
        StandIn.settle(500);
        assertEquals(PairingInfoFragment.InfoType.UNPAIR, ((PairingInfoFragment) child()).getType());
        // The token is read before unpairing so the server query below can still send it as its
        // Authorization header.
        String token = PairingManager.getInstance().getToken();
        tap(child(), R.id.ra_pairing_info_button);
        StandIn.waitFor(() -> !(mainFragment() instanceof PairingFragment));

        assertEquals(PairingState.UNPAIRED, PairingManager.getInstance().getState());
        HttpURLConnection seatInfo = (HttpURLConnection) new URL("http://127.0.0.1:" + StandIn.start() + "/pairing/seats/12A").openConnection();
        seatInfo.setRequestProperty("Authorization", token);
        try (InputStream in = seatInfo.getInputStream()) {
            // The server itself reports the seat as no longer paired.
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("\"is_paired\":false"));
        }
    }

    @Test
    public void remoteControlsAMovieOnTheSeat() throws Exception {
        launch();
        // a seat title while unpaired asks for pairing first, then plays once paired
        Fragment details = StandIn.open(main, 103, "VIDEO");
        // Play on a seat title while unpaired shows pairing instead of playing; once paired, the
        // request goes on and the seat shows video.
        tap(details, R.id.ra_details_play_button);
        assertTrue(mainFragment() instanceof PairingFragment);
        tap(child(), R.id.ra_pairing_info_button);
        tap(child(), R.id.ra_pairing_qr_button);
        enterCode("1234");
        StandIn.waitFor(() -> PairingManager.getInstance().isPaired());
        waitForSeat("12A", "\"kind\":\"video\"");

        // OK on the paired screen opens the remote
        StandIn.waitFor(() -> child() instanceof PairingInfoFragment);
        tap(child(), R.id.ra_pairing_info_button);
        StandIn.waitFor(() -> mainFragment() instanceof ControlContainerFragment && child() instanceof VideoControlFragment);
        Fragment remote = child();
        // A shown pause button means the seat is playing and the controls are ready.
        StandIn.waitFor(() -> remote.getView().findViewById(R.id.ra_remote_player_pause_button).isShown());

        tap(remote, R.id.ra_remote_player_pause_button);
        waitForSeat("12A", "\"playing\":false");
        StandIn.waitFor(() -> remote.getView().findViewById(R.id.ra_remote_player_play_button).isShown());
        tap(remote, R.id.ra_remote_player_play_button);
        waitForSeat("12A", "\"playing\":true");

        // The test calls the fragment's seek listener in the order a drag produces: start, change
        // with fromUser true, then stop; setProgress alone would report the change as not from the
        // user.
        SeekBar bar = remote.getView().findViewById(R.id.ra_remote_player_seek_bar);
        ((SeekBar.OnSeekBarChangeListener) remote).onStartTrackingTouch(bar);
        bar.setProgress(500);
        ((SeekBar.OnSeekBarChangeListener) remote).onProgressChanged(bar, 500, true);
        ((SeekBar.OnSeekBarChangeListener) remote).onStopTrackingTouch(bar);
        StandIn.settle(800);
        deliverCommands();
        // The seek is confirmed by the seat: the play model's position must reach half the
        // runtime.
        StandIn.waitFor(() -> PlaybackManager.getInstance().getPlayModel().position >= PlaybackManager.getInstance().getPlayModel().runtime / 2);
        StandIn.settle(300);
        // The bar, redrawn from the seat's position, must sit within 2 steps of where the drag
        // left it.
        assertTrue(Math.abs(bar.getProgress() - 500) <= 2);
        assertTrue(((TextView) remote.getView().findViewById(R.id.ra_remote_player_current_time)).getText().toString().startsWith("47:"));

        // the language panel: German audio, then English subtitles
        tap(remote, R.id.ra_remote_player_languages_button);
        RecyclerView audio = remote.getView().findViewById(R.id.ra_remote_player_audio_recycler);
        // Row 1 of the audio list selects German, and row 1 of the subtitle list English; each
        // change goes through deliverCommands before the play model shows it.
        audio.getChildAt(1).performClick();
        deliverCommands();
        StandIn.waitFor(() -> "deu".equals(PlaybackManager.getInstance().getPlayModel().audioLang));
        RecyclerView subtitles = remote.getView().findViewById(R.id.ra_remote_player_subtitle_recycler);
        subtitles.getChildAt(1).performClick();
        deliverCommands();
        StandIn.waitFor(() -> "eng".equals(PlaybackManager.getInstance().getPlayModel().subtitleLang));

        tap(remote, R.id.ra_remote_player_rew_button);
        deliverCommands();
        // Rewind is confirmed by the position dropping back below half the runtime.
        StandIn.waitFor(() -> PlaybackManager.getInstance().getPlayModel().position < PlaybackManager.getInstance().getPlayModel().runtime / 2);

        tap(remote, R.id.ra_remote_player_stop_button);
        // Stop clears the seat's playing kind.
        waitForSeat("12A", "\"kind\":null");
    }

    @Test
    public void remoteControlsAnAlbumOnTheSeat() throws Exception {
        launch();
        pairWithCode("1234");
        tap(child(), R.id.ra_pairing_info_button);
        tap(StandIn.open(main, 301, "AUDIO"), R.id.ra_details_play_button);
        // the headphones notice comes first; going on from it plays on the seat
        main.findViewById(R.id.ra_dialog_positive_button).performClick();
        waitForSeat("12A", "\"kind\":\"audio\"");
        StandIn.waitFor(() -> mainFragment() instanceof ControlContainerFragment && child() instanceof AudioControlFragment);
        Fragment remote = child();
        // The regex replaces the whole seat text with the digits after "track":, giving the
        // current track number.
        int track = Integer.parseInt(seat("12A").replaceAll(".*\"track\":(\\d+).*", "$1"));
        StandIn.waitFor(() -> PlaybackManager.getInstance().getPlayModel().trackId == track);

        tap(remote, R.id.ra_remote_player_next_button);
        // Expecting 1 - track after next means the album has two tracks and next wraps: from 0 it
        // goes to 1, from 1 back to 0.
        waitForSeat("12A", "\"track\":" + (1 - track));
        StandIn.waitFor(() -> PlaybackManager.getInstance().getPlayModel().trackId == 1 - track);
        tap(remote, R.id.ra_remote_player_previous_button);
        waitForSeat("12A", "\"track\":" + track);

        tap(remote, R.id.ra_remote_player_repeat_button);
        // Repeat and shuffle each turn on with one tap, as the seat state shows.
        waitForSeat("12A", "\"repeat\":true");
        tap(remote, R.id.ra_remote_player_shuffle_button);
        waitForSeat("12A", "\"shuffle\":true");
    }

    @Test
    public void seatLinkStillConnectingKeepsACommandAndClosesWithTheService() throws Exception {
        launch();
        pairWithCode("1234");
        // the service is made for its first command, which arrives while its link is connecting
        RemotePlaybackService started = Robolectric.buildService(RemotePlaybackService.class).create().get();
        Bundle extras = new Bundle();
        extras.putLong(RemotePlaybackService.EXTRA_MEDIA_ID, 301);
        // The media id travels inside a bundle under EXTRA_BUNDLE, with play_audio as the action.
        started.onStartCommand(new Intent("play_audio").putExtra(RemotePlaybackService.EXTRA_BUNDLE, extras), 0, 1);
        StandIn.waitFor(() -> {
            try {
                return seat("12A").contains("\"kind\":\"audio\"");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        started.onDestroy();

        // a service that ends at once, while its link is connecting, closes the link once it opens
        RemotePlaybackService ended = Robolectric.buildService(RemotePlaybackService.class).get();
        // onCreate is called by hand so the socket can be read between creation and onDestroy.
        ended.onCreate();
        WebSocket socket = ReflectionHelpers.getField(ended, "webSocket");
        ended.onDestroy();
        StandIn.waitFor(() -> socket.getState() == WebSocketState.CLOSED);
    }

    @Test
    public void seatLinkWithoutAPortTakesThePairingDomainsPort() throws Exception {
        launch();
        String[] answer = new String[1];
        // A pairing request to a host with no port must still reach the server and return its HTML
        // page; the error branch puts its text into the answer so a failed assertion shows it.
        ApiClient.enqueuePairingRequest(new StringRequest("http://seatlink.example/pairing/seats/12A/vpcu",
                page -> answer[0] = page, error -> answer[0] = "error: " + error), "test");
        StandIn.waitFor(() -> answer[0] != null);
        assertTrue(answer[0], answer[0].contains("<html"));
    }

    @Test
    public void pollGoesFromPendingToPairedAndAnErrorCancels() throws Exception {
        launch();
        PairingManager manager = PairingManager.getInstance();
        manager.startPairing("1234");
        // A token appearing means the code was accepted and polling began, while the seat is not
        // yet confirmed.
        StandIn.waitFor(() -> manager.getToken() != null);
        assertTrue(manager.isPending());
        StandIn.waitFor(() -> manager.isPaired());
        assertFalse(manager.isPending());

        // the seat drops the pairing: the next re-confirmation, 30 s on, loses it
        server("POST", "/pairing/pairings/12A/unpair");
        StandIn.waitFor(() -> manager.getState() == PairingState.UNPAIRED);
        // Losing the pairing also clears the seat id.
        assertNull(manager.getSeatId());

        // a pairing that ends while it is still pending cancels the poll
        manager.startPairing("5678");
        StandIn.waitFor(() -> manager.getToken() != null);
        // Seat 14C, which code 5678 reaches, is unpaired before the poll confirms it.
        server("POST", "/pairing/pairings/14C/unpair");
        StandIn.waitFor(() -> manager.getState() == PairingState.UNPAIRED && !manager.isPending());
        // A cancelled pairing leaves no token behind.
        assertNull(manager.getToken());
    }

    @Test
    public void seatMessagesParse() {
        RemotePlaybackModel model = PlaybackCommandParser.parsePlaybackCommand(
                "{\"event\":\"video_started\",\"data\":{\"media_id\":103,\"position\":5000,\"runtime\":60000,\"audio_language\":\"eng\",\"controls_enabled\":true}}");
        assertEquals("video_started", model.event);
        // Keys map to differently named fields: media_id to mediaId, audio_language to audioLang,
        // controls_enabled to controlEnabler.
        assertEquals(103, model.data.mediaId);
        assertEquals(60000, model.data.runtime);
        assertEquals("eng", model.data.audioLang);
        assertTrue(model.data.controlEnabler);
        // unknown keys and broken text give nothing
        assertNull(PlaybackCommandParser.parsePlaybackCommand("{\"event\":\"x\",\"data\":{\"colour\":1}}"));
        assertNull(PlaybackCommandParser.parsePlaybackCommand("{\"event\":"));
        assertNull(PlaybackCommandParser.parsePlaybackCommand(""));
    }
}
