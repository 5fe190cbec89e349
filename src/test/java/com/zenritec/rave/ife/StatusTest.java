package com.zenritec.rave.ife;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lufthansa.secondscreen.R;
import com.minoza.axdroid.library.util.TimeFormatter;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.zenritec.rave.ife.activity.LaunchActivity;
import com.zenritec.rave.ife.activity.LoadingActivity;
import com.zenritec.rave.ife.activity.MainActivity;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.constants.ReadinessState;
import com.zenritec.rave.ife.core.PairingManager;
import com.zenritec.rave.ife.core.SessionState;
import com.zenritec.rave.ife.dialog.ConnectionDialog;
import com.zenritec.rave.ife.model.StompMessage;
import com.zenritec.rave.ife.util.StompParser;
import com.zenritec.rave.ife.service.WebSocketService;
import com.zenritec.rave.ife.view.DecompressionView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class StatusTest {

    private MainActivity main;

    private void launch() throws IOException {
        main = StandIn.launch(a -> {});
        StandIn.waitFor(() -> linkOpen(service()));
    }

    @After
    public void closeLink() throws Exception {
        if (main != null && service() != null) {
            service().onDestroy();
            StandIn.settle(500);
        }
    }

    @Test
    public void serviceSubscribesAndReconnectsAfterTheLinkDrops() throws Exception {
        launch();
        String subscribed = state();
        for (String topic : new String[] {"/topic/pazones", "/topic/deactivate", "/topic/decompression", "/topic/flightinfo"}) {
            assertTrue(topic, subscribed.contains(topic));
        }
        WebSocketService service = service();
        List<String> sent = Collections.synchronizedList(new ArrayList<>());
        ReflectionHelpers.setField(service, "webSocketFactory", new WebSocketFactory() {
            @Override
            public WebSocket createSocket(String uri, int timeout) throws IOException {
                return super.createSocket(uri, timeout).addListener(new WebSocketAdapter() {
                    @Override
                    public void onFrameSent(WebSocket websocket, WebSocketFrame frame) {
                        sent.add(frame.getPayloadText());
                    }
                });
            }
        });
        socket(service).disconnect();
        StandIn.waitFor(() -> socket(service) == null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62));
        StandIn.waitFor(() -> linkOpen(service));
        // STOMP takes no frame before CONNECT
        StandIn.waitFor(() -> !sent.isEmpty());
        assertTrue(sent.get(0), sent.get(0).startsWith("[\"CONNECT"));
    }

    @Test
    public void announcementShowsOverlayBlocksBackAndIsAcknowledged() throws IOException {
        launch();
        View pa = main.findViewById(R.id.ra_pa_view);
        StandIn.operator("pa on");
        try {
            StandIn.waitFor(() -> pa.getVisibility() == View.VISIBLE);
            assertFalse(main.isBackAllowed());
            StandIn.waitFor(() -> state().contains("time_ms_received"));
        } finally {
            StandIn.operator("pa off");
        }
        StandIn.waitFor(() -> pa.getVisibility() == View.GONE);
        assertTrue(main.isBackAllowed());
    }

    @Test
    public void decompressionShowsOverlayUntilItEnds() throws IOException {
        launch();
        View decompression = main.findViewById(R.id.ra_decompression_view);
        StandIn.operator("decompression on");
        try {
            StandIn.waitFor(() -> decompression.getVisibility() == View.VISIBLE);
            assertFalse(main.isBackAllowed());
        } finally {
            StandIn.operator("decompression off");
        }
        StandIn.waitFor(() -> decompression.getVisibility() == View.GONE);
        assertTrue(main.isBackAllowed());
    }

    @Test
    public void deactivationShowsOverlayForItsCountdown() throws IOException {
        launch();
        View deactivation = main.findViewById(R.id.ra_deactivation_view);
        StandIn.operator("deactivate 4");
        StandIn.waitFor(() -> deactivation.getVisibility() == View.VISIBLE);
        assertTrue(main.isDeactivationShown());
        assertFalse(main.isBackAllowed());

        // a main screen started while the countdown runs shows it for the time left
        MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(other.isDeactivationShown());
        StandIn.waitFor(() -> deactivation.getVisibility() == View.GONE);
        assertFalse(App.getAppState().isSplashShown());
    }

    @Test
    public void overlayShownOrHiddenAtOnceEndsAFadeStillRunning() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DecompressionView overlay = new DecompressionView(activity);
        activity.setContentView(overlay);
        overlay.show(false);
        overlay.dismiss();
        overlay.show(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, overlay.getVisibility());

        int[] shown = new int[1];
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown[0]++;
            }
        }, new IntentFilter("ACTION_INTERRUPTION_SHOWN"));
        overlay.show(true);
        overlay.hide(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, shown[0]);
    }

    @Test
    public void restartStartsTheAppAgain() throws IOException {
        launch();
        StandIn.operator("restart");
        assertEquals(LaunchActivity.class.getName(), StandIn.nextIntent(main).getComponent().getClassName());
        assertFalse(App.getAppState().isEntertainmentOn());

        // leaving the main screen ends the status link, as it does on a device; then back through
        // loading, where the READY configuration switches entertainment on again
        service().onDestroy();
        main = null;
        Robolectric.buildActivity(LoadingActivity.class).setup();
        StandIn.waitFor(() -> App.getAppState().isEntertainmentOn());
    }

    @Test
    public void flightInfoUpdatesBottomBarAndHomeWidget() throws IOException {
        launch();
        StandIn.operator("ttd 95");
        StandIn.waitFor(() -> App.getAppState().getTtdModel().getTimeToDestination() == 95);
        String time = TimeFormatter.formatCappedMinutes(95);
        View root = main.getWindow().getDecorView();
        assertTrue(texts(root, R.id.ra_bottom_bar_extra_info).contains("-" + time));
        assertEquals(List.of("-" + time), texts(root, R.id.ra_flight_info_text_minimized));
    }

    @Test
    public void offlineShowsConnectionDialogAndOnlineReconnects() throws IOException {
        launch();
        WebSocketService service = service();
        setOnline(false);
        StandIn.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(ConnectionDialog.class.getSimpleName()) != null);
        assertNull(service());
        setOnline(true);
        StandIn.waitFor(() -> service() == service);
    }

    @Test
    public void announcementForTheSeatZoneShowsWhenPaired() throws IOException {
        launch();
        PairingManager.getInstance().startPairing("5678");
        StandIn.waitFor(() -> PairingManager.getInstance().isPaired());
        View pa = main.findViewById(R.id.ra_pa_view);
        StandIn.operator("pa on 5");
        try {
            StandIn.waitFor(() -> pa.getVisibility() == View.VISIBLE);
        } finally {
            StandIn.operator("pa off");
        }
        StandIn.waitFor(() -> pa.getVisibility() == View.GONE);
    }

    @Test
    public void stompParserReadsOneSockJsFrameAndItsJsonBody() {
        StompMessage message = StompParser.parse("a[\"MESSAGE\\ndestination:/topic/pazones\\nsubscription:abc-1\\nmessage-id:m-7"
                + "\\ncontent-type:application/json\\ncontent-length:44\\n\\n{\\\"status\\\":\\\"READY\\\",\\\"pa_interrupt\\\":true,"
                + "\\\"pa_zones\\\":\\\"0,3\\\"}\\u0000\"]");
        assertEquals("MESSAGE", message.command);
        assertEquals("/topic/pazones", message.destination);
        assertEquals("abc-1", message.subscription);
        assertEquals("m-7", message.messageId);
        assertEquals(44, message.contentLength);
        assertEquals(ReadinessState.READY, message.body.status);
        assertTrue(message.body.pa_interrupt);
        assertEquals("0,3", message.body.pa_zones);
        assertNull(message.body.decompression);

        StompMessage connected = StompParser.parse("a[\"CONNECTED\\nversion:1.2\\nheart-beat:25000,25000\\n\\n\\u0000\"]");
        assertEquals("CONNECTED", connected.command);
        assertEquals("1.2", connected.version);
        assertNull(connected.body);

        StompMessage quoted = StompParser.parse("a[\"MESSAGE\\ndestination:/topic/flightinfo\\n\\n{\\\"destinationAirportCity\\\":\\\"Sao Paulo \\\\\\\"Guarulhos\\\\\\\"\\\"}\\u0000\"]");
        assertEquals("Sao Paulo \"Guarulhos\"", quoted.body.destinationAirportCity);
    }

    @Test
    public void zonesSwitchTheAnnouncementOnlyOnChangeAndOnlyForGeneralZonesWhenUnpaired() {
        SessionState session = SessionState.getInstance();
        assertFalse(session.updateZonalPaStatus("5"));
        assertTrue(session.updateZonalPaStatus("0"));
        assertTrue(session.isZonalPaActive());
        assertFalse(session.updateZonalPaStatus("0,5"));
        assertTrue(session.updateZonalPaStatus("5"));
        assertFalse(session.isZonalPaActive());
        assertTrue(session.updateZonalPaStatus("-1"));
        assertTrue(session.updateZonalPaStatus(""));
        assertFalse(session.isZonalPaActive());
        assertFalse(session.updateZonalPaStatus(""));
    }

    @Test
    public void zoneTopicDecidesWhichFlagCountsAndDecompressionBroadcastsOnChange() {
        SessionState session = SessionState.getInstance();
        session.setPaActive(true);
        assertTrue(session.isPaActive());
        session.setPaZonesTopic("/topic/pazones");
        assertFalse(session.isPaActive());
        session.updateZonalPaStatus("0");
        assertTrue(session.isPaActive());

        int[] received = new int[1];
        LocalBroadcastManager.getInstance(App.getAppContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0]++;
            }
        }, new IntentFilter(WebSocketService.ACTION_DECOMPRESSION_STATE_CHANGED));
        assertTrue(session.setDecompressionActive(true));
        assertFalse(session.setDecompressionActive(true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received[0]);
    }

    private void setOnline(boolean online) {
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static List<String> texts(View view, int id) {
        List<View> views = new ArrayList<>();
        MainScreenTest.collect(view, id, views);
        return views.stream().map(found -> ((TextView) found).getText().toString()).collect(Collectors.toList());
    }

    private WebSocketService service() {
        return ReflectionHelpers.getField(main, "mWebSocketService");
    }

    private static WebSocket socket(WebSocketService service) {
        return ReflectionHelpers.getField(service, "webSocket");
    }

    private static boolean linkOpen(WebSocketService service) {
        return service != null && socket(service) != null && socket(service).isOpen();
    }

    private static String state() {
        try {
            return StandIn.get("http://127.0.0.1:" + StandIn.start() + "/operator");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
