package com.zenritec.rave.ife.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.minoza.axdroid.library.util.RandomStrings;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;
import com.zenritec.rave.ife.config.ServerConfig;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.constants.LogPrefix;
import com.zenritec.rave.ife.core.ApiClient;
import com.zenritec.rave.ife.core.SessionState;
import com.zenritec.rave.ife.loaders.StompMessageRequest;
import com.zenritec.rave.ife.util.StompParser;
import com.zenritec.rave.ife.model.StompMessage;
import com.zenritec.rave.ife.model.StompMessageBody;
import com.zenritec.rave.ife.logging.Logger;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class WebSocketService extends Service {
    /**
     * Broadcast Actions
     */
    private static final String TAG = WebSocketService.class.getSimpleName();
    public static final String ACTION_FLIGHT_INFO_CHANGED = TAG + ".action.flight.info.changed";
    public static final String ACTION_PA_STATE_CHANGED = TAG + ".action.pa.state.changed";
    public static final String ACTION_DECOMPRESSION_STATE_CHANGED = TAG + ".action.decompression.state.changed";
    public static final String ACTION_SERVICE_STATUS_CHANGED = TAG + ".action.service.status.changed";
    public static final String ACTION_CHECK_SERVICE_STATUS = TAG + ".action.check.service.status";
    public static final String ACTION_DEACTIVATION_MESSAGE_RECEIVED = TAG + ".action.deactivation.message.received";
    /**
     * Extra names
     */
    public static final String EXTRA_ANIMATE = TAG + ".extra.animate";
    public static final String EXTRA_TIME_TO_DESTINATION = TAG + ".extra.time.to.destination";
    public static final String EXTRA_DISTANCE_TO_DESTINATION = TAG + ".extra.distance.to.destination";
    public static final String EXTRA_CITY_PAIR_DISTANCE = TAG + ".extra.city.pair.distance";
    public static final String EXTRA_DESTINATION_CITY = TAG + ".extra.destination.city";
    public static final String EXTRA_DESTINATION_CODE = TAG + ".extra.destination.code";
    public static final String EXTRA_DEPARTURE_CODE = TAG + ".extra.departure.code";
    private static final Handler handler = new Handler();

    /**
     * class members
     */

    private LocalBinder binder;
    private Runnable disconnectRunnable;
    private Runnable timeoutRunnable;
    private WebSocket webSocket;
    private String uniqueId;
    private WebSocketFactory webSocketFactory;
    private SocketListener socketListener;
    private boolean connecting;

    public void checkConnectionState() {
        Logger.debug("%s Checking connection state", LogPrefix.CONNECTION.getPrefix());
        checkConnection();
    }

    // Check connection and restore it if needed
    private void checkConnection() {
        if (ApiClient.isOnline(getApplicationContext())) {
            if (shouldConnect()) {
                connect();
            }
        } else {
            Logger.warn("%s No internet connection. Service will be stopped.", LogPrefix.CONNECTION.getPrefix());
            stopSelf();
        }
    }

    // return true or false if we should try to connect and try to open websocket
    private boolean shouldConnect() {
        return this.webSocket == null || !(this.connecting || this.webSocket.isOpen()
                || this.webSocket.getState() != WebSocketState.CREATED && this.webSocket.getState() != WebSocketState.CLOSED);
    }

    // connect and try to open websocket
    private void connect() {
        this.uniqueId = RandomStrings.randomAlphanumeric(8);
        String url = ServerConfig.getWebsocketUrl(RandomStrings.randomCode(), this.uniqueId);
        Logger.debug("%s web socket URL: %s", LogPrefix.CONNECTION.getPrefix(), url);
        try {
            this.webSocket = webSocketFactory.createSocket(url, 5000);
            this.webSocket.addListener(socketListener);
        } catch (IOException e) {
            e.printStackTrace();
            Logger.info(e, "%s Wev socket connection failed.", LogPrefix.CONNECTION.getPrefix());
            return;
        }
        this.timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                WebSocketService.this.restoreConnectionAfterDelay();
            }
        };
        Logger.debug("%s service web socket connecting, mUnique = %s", LogPrefix.CONNECTION.getPrefix(), this.uniqueId);
        this.connecting = true;
        this.webSocket.connectAsynchronously();
    }

    private void restoreConnectionAfterDelay() {
        Logger.debug("%s trying to restore connection after 1 min delay", LogPrefix.CONNECTION.getPrefix());
        checkConnection();
    }

    private void resetTimeout() {
        if (this.timeoutRunnable != null) {
            handler.removeCallbacks(this.timeoutRunnable);
            handler.postDelayed(this.timeoutRunnable, 61000);
        }
    }

    // Build the acknowledge that we received a message
    private static String buildAcknowledgeMessage() {
        long currentTime = System.currentTimeMillis();
        String clientId = ApiClient.peekInstance().getOpaqueUserId();
        int currentTimeLength = String.valueOf(currentTime).length();
        int contentLength = (clientId != null ? clientId.length() : 0) + currentTimeLength + 42;
        String result = String.format("[\"SEND\\n" + "destination:/pa/receipt\\n" + "content-type:application/json\\n" + "content-length:%s\\n" + "\\n" + "{\\\"opaque_user_id\\\":\\\"%s\\\", \\\"time_ms_received\\\":%s}" + "\\u0000\"]", contentLength, clientId, currentTime);
        Logger.debug("%s buildAcknowledgeMessage, message = %s", LogPrefix.CONNECTION.getPrefix(), result);
        return result;
    }

    // disconnect and close websocket
    private void disconnect() {
        Logger.debug("%s service web socket disconnecting, mUnique = %s", LogPrefix.CONNECTION.getPrefix(), this.uniqueId);
        this.connecting = false;
        if (this.webSocket != null && this.webSocket.isOpen()) {
            this.webSocket.sendText(String.format("[\"UNSUBSCRIBE\\nid:%s-1\\n\\n\\u0000\"]", this.uniqueId));
            this.webSocket.sendText(String.format("[\"UNSUBSCRIBE\\nid:%s-2\\n\\n\\u0000\"]", this.uniqueId));
            this.webSocket.sendText(String.format("[\"UNSUBSCRIBE\\nid:%s-4\\n\\n\\u0000\"]", this.uniqueId));
            if (App.getAppState().isFlightInfoEnabled()) {
                this.webSocket.sendText(String.format("[\"UNSUBSCRIBE\\nid:%s-3\\n\\n\\u0000\"]", this.uniqueId));
            }
            this.webSocket.sendText("[\"DISCONNECT\\n\\n\\u0000\"]");
            this.disconnectRunnable = new Runnable() {
                @Override
                public void run() {
                    WebSocketService.this.webSocket.disconnect();
                }
            };
            if (this.timeoutRunnable != null) {
                handler.removeCallbacks(this.timeoutRunnable);
            }
            handler.postDelayed(this.disconnectRunnable, 200);
        }
    }

    private void requestServiceStatus() {
        String serviceStatusUrl = null;
        try {
            serviceStatusUrl = App.getAppState().getConfiguration().getServiceStatusUrl();
        } catch (NullPointerException e) {
            // no service status URL available
        }
        if (!TextUtils.isEmpty(serviceStatusUrl)) {
            ApiClient.enqueue(new StompMessageRequest(serviceStatusUrl,
                    new Response.Listener<StompMessageBody>() {
                        @Override
                        public void onResponse(StompMessageBody body) {
                            Logger.debug("%s ServerStatusRequest with status: %s and pa status: %s and pa status: %s  and pa zones: %s", LogPrefix.CONNECTION.getPrefix(), body.status.name(), body.pa_interrupt, body.decompression, body.pa_zones);
                            WebSocketService.this.handleStatusMessage(body, true);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.debug("%s ServerStatusRequest error: %s", LogPrefix.CONNECTION.getPrefix(), error.getMessage());
                        }
                    }));
        }
    }

    private void handleStatusMessage(StompMessageBody body, boolean isStartupRequest) {
        boolean animate = true;
        Logger.info("%s service status changed was forced: %b", LogPrefix.CONNECTION.getPrefix(), isStartupRequest);
        if (body.isEntertainmentOn() != App.getAppState().isEntertainmentOn() || isStartupRequest) {
            Logger.info("%s Entertainment changed from %b to %b", LogPrefix.CONNECTION.getPrefix(), App.getAppState().isEntertainmentOn(), body.isEntertainmentOn());
            App.getAppState().setEntertainmentOn(body.isEntertainmentOn());
            if (!App.getAppState().isEntertainmentOn()) {
                Logger.info("%s service is not available message received. We need to restart app and send user home page with repeat dialog.", LogPrefix.CONNECTION.getPrefix());
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(ACTION_SERVICE_STATUS_CHANGED));
            }
        }
        if (body.decompression != null && (body.decompression != SessionState.getInstance().isDecompressionActive() || isStartupRequest)) {
            Logger.info("%s DECOMPRESSION status changed from %b to %s", LogPrefix.CONNECTION.getPrefix(), SessionState.getInstance().isDecompressionActive(), body.decompression);
            SessionState.getInstance().setDecompressionActive(body.decompression);
            if (App.getAppState().isEntertainmentOn()) {
                Logger.info("%s DECOMPRESSION status changed with %b", LogPrefix.CONNECTION.getPrefix(), SessionState.getInstance().isDecompressionActive());
                Intent decompressionIntent = new Intent(ACTION_DECOMPRESSION_STATE_CHANGED);
                decompressionIntent.putExtra(EXTRA_ANIMATE, !isStartupRequest);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(decompressionIntent);
            }
        }
        if (body.pa_interrupt != null) {
            Logger.info("%s PA status changed from %b to %s", LogPrefix.CONNECTION.getPrefix(), SessionState.getInstance().isPaEnabled(), body.pa_interrupt);
            if (body.pa_interrupt && !SessionState.getInstance().isPaEnabled() && !isStartupRequest) {
                String message = buildAcknowledgeMessage();
                Logger.debug("%s acknowledge: %s", LogPrefix.CONNECTION.getPrefix(), message);
                this.webSocket.sendText(message);
            }
            if ((SessionState.getInstance().setPaActive(body.pa_interrupt) || isStartupRequest) && App.getAppState().isEntertainmentOn()) {
                Logger.info("%s PA status changed with %b", LogPrefix.CONNECTION.getPrefix(), SessionState.getInstance().isPaEnabled());
                Intent paStateIntent = new Intent(ACTION_PA_STATE_CHANGED);
                paStateIntent.putExtra(EXTRA_ANIMATE, !isStartupRequest);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(paStateIntent);
            }
        }
        if (body.pa_zones != null) {
            boolean wasZonalActive = SessionState.getInstance().isZonalPaActive();
            if (SessionState.getInstance().updateZonalPaStatus(body.pa_zones)) {
                Logger.info("%s PA zones status changed from %b to %b", LogPrefix.CONNECTION.getPrefix(), wasZonalActive, SessionState.getInstance().isZonalPaActive());
                Intent paStateIntent = new Intent(ACTION_PA_STATE_CHANGED);
                if (isStartupRequest) {
                    animate = false;
                }
                paStateIntent.putExtra(EXTRA_ANIMATE, animate);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(paStateIntent);
            }
        }
    }

    private void handleDeactivationMessage(int duration) {
        Logger.info("%s deactivation message received with countdown of %d seconds", LogPrefix.CONNECTION.getPrefix(), duration);
        if (!App.getAppState().isSplashShown()) {
            Logger.info("%s deactivation message was not yet presented to user. Notification will be posted.", LogPrefix.CONNECTION.getPrefix());
            App.getAppState().setSplashShown(true);
            App.getAppState().setSplashTimeout(duration * 1000);
            App.getAppState().setPauseTimestamp(System.nanoTime());
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(ACTION_DEACTIVATION_MESSAGE_RECEIVED));
        }
    }

    public String getDeactivationTopic() {
        return (App.getAppState().getConfiguration() == null || TextUtils.isEmpty(App.getAppState().getConfiguration().deactivationTopic)) ? "/topic/deactivate" : App.getAppState().getConfiguration().deactivationTopic;
    }

    public String getFlightInfoTopic() {
        return (App.getAppState().getConfiguration() == null || TextUtils.isEmpty(App.getAppState().getConfiguration().flightInfoTopic)) ? "/topic/flightinfo" : App.getAppState().getConfiguration().flightInfoTopic;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug("%s service onBind", LogPrefix.CONNECTION.getPrefix());
        return this.binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug("%s web socket service has created", LogPrefix.CONNECTION.getPrefix());
        this.socketListener = new SocketListener();
        webSocketFactory = new WebSocketFactory().setConnectionTimeout(5000);
        this.binder = new LocalBinder();
        checkConnection();
    }

    @Override
    public void onDestroy() {
        Logger.debug("%s web socket service will be destroyed soon", LogPrefix.CONNECTION.getPrefix());
        disconnect();
        if (this.timeoutRunnable != null) {
            handler.removeCallbacks(this.timeoutRunnable);
        }
        this.timeoutRunnable = null;
        this.socketListener = null;
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        Logger.debug("%s service onRebind", LogPrefix.CONNECTION.getPrefix());
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug("%s web socket service start called", LogPrefix.CONNECTION.getPrefix());
        if (intent == null) {
            return START_STICKY_COMPATIBILITY;
        }
        if (ApiClient.isOnline(getApplicationContext()) && ACTION_CHECK_SERVICE_STATUS.equals(intent.getAction())) {
            requestServiceStatus();
        }
        checkConnection();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Logger.debug("%s web socket service has to be stopped, because application was killed by the user or system", LogPrefix.CONNECTION.getPrefix());
        super.onTaskRemoved(rootIntent);
        stopSelf();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.debug("%s service onUnbind", LogPrefix.CONNECTION.getPrefix());
        return super.onUnbind(intent);
    }

    public class LocalBinder extends Binder {
        public WebSocketService getService() {
            return WebSocketService.this;
        }
    }

    /**
     * Private classes
     */
    private class SocketListener extends WebSocketAdapter {
        private SocketListener() {
        }

        // text message received
        @Override
        public void onTextMessage(WebSocket websocket, String text) {
            WebSocketService.this.resetTimeout();
            Logger.debug("%s onTextMessage called with message:\n %s", LogPrefix.CONNECTION.getPrefix(), text);
            if (text.length() != 1 && (TextUtils.isEmpty(text) || !text.startsWith("c["))) {
                StompMessage stompMessage = StompParser.parse(text);
                if ("MESSAGE".equals(stompMessage.command) && stompMessage.body != null) {
                    if (SessionState.getInstance().getServiceInterruptionTopic().equals(stompMessage.destination)) {
                        WebSocketService.this.handleStatusMessage(stompMessage.body, false);
                    } else if (SessionState.getInstance().getPaZonesTopic().equals(stompMessage.destination)) {
                        WebSocketService.this.handleStatusMessage(stompMessage.body, false);
                    } else if (WebSocketService.this.getDeactivationTopic().equals(stompMessage.destination)) {
                        WebSocketService.this.handleDeactivationMessage(stompMessage.body.duration);
                    } else if (WebSocketService.this.getFlightInfoTopic().equals(stompMessage.destination)) {
                        WebSocketService.this.sendFlightInfoBroadcast(stompMessage.body.timeToDestination, stompMessage.body.distanceToDestination, stompMessage.body.cityPairDistance, stompMessage.body.destinationAirportCity, stompMessage.body.destinationAirportCode, stompMessage.body.departureAirportCode);
                    } else if (SessionState.getInstance().getDecompressionTopic().equals(stompMessage.destination)) {
                        WebSocketService.this.handleStatusMessage(stompMessage.body, false);
                    }
                }
            }
        }

        // disconnected
        @Override
        public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) {
            WebSocketService.this.connecting = false;
            if (closedByServer && serverCloseFrame != null) {
                Logger.debug("%s ws onDisconnected(code[%s] and reason[%s])", LogPrefix.CONNECTION.getPrefix(), serverCloseFrame.getCloseCode(), serverCloseFrame.getCloseReason());
            }
            if (WebSocketService.this.disconnectRunnable != null) {
                WebSocketService.handler.removeCallbacks(WebSocketService.this.disconnectRunnable);
                WebSocketService.this.disconnectRunnable = null;
            }
            if (websocket != null) {
                websocket.removeListener(WebSocketService.this.socketListener);
                websocket.clearListeners();
                WebSocketService.this.webSocket = null;
            }
        }

        // connected
        @Override
        public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
            Logger.debug("%s ws onConnected", LogPrefix.CONNECTION.getPrefix());
            WebSocketService.this.connecting = false;
            if (WebSocketService.this.webSocket.isOpen()) {
                String clientId = ApiClient.peekInstance().getOpaqueUserId();
                Logger.debug("%s ws connected and opened with unique[%s] and clientId[%s]", LogPrefix.CONNECTION.getPrefix(), WebSocketService.this.uniqueId, clientId);
                String paTopic;
                if (TextUtils.isEmpty(SessionState.getInstance().getPaZonesTopic())) {
                    paTopic = SessionState.getInstance().getServiceInterruptionTopic();
                } else {
                    paTopic = SessionState.getInstance().getPaZonesTopic();
                }
                Logger.debug("%s pa topic: %s", LogPrefix.CONNECTION.getPrefix(), paTopic);
                WebSocketService.this.webSocket.sendText(String.format("[\"CONNECT\\n" + "accept-version:1.0,1.1,1.2\\n" + "heart-beat:25000,25000\\n" + "host:%s\\n" + "login:%s\\n" + "passcode:%s\\n" + "\\n" + "\\u0000\"]", ServerConfig.getServerUrl(), clientId, clientId));
                WebSocketService.this.webSocket.sendText(String.format("[\"SUBSCRIBE\\n" + "id:%s-1\\n" + "destination:%s\\n" + "\\n" + "\\u0000\"]", WebSocketService.this.uniqueId, paTopic));
                WebSocketService.this.webSocket.sendText(String.format("[\"SUBSCRIBE\\n" + "id:%s-2\\n" + "destination:%s\\n" + "\\n" + "\\u0000\"]", WebSocketService.this.uniqueId, WebSocketService.this.getDeactivationTopic()));
                WebSocketService.this.webSocket.sendText(String.format("[\"SUBSCRIBE\\n" + "id:%s-4\\n" + "destination:%s\\n" + "\\n" + "\\u0000\"]", WebSocketService.this.uniqueId, SessionState.getInstance().getDecompressionTopic()));
                if (App.getAppState().isFlightInfoEnabled()) {
                    WebSocketService.this.webSocket.sendText(String.format("[\"SUBSCRIBE\\n" + "id:%s-3\\n" + "destination:%s\\n" + "\\n" + "\\u0000\"]", WebSocketService.this.uniqueId, WebSocketService.this.getFlightInfoTopic()));
                }
                WebSocketService.this.resetTimeout();
            }
        }

        // connect error
        @Override
        public void onConnectError(WebSocket websocket, WebSocketException cause) {
            cause.fillInStackTrace();
            WebSocketService.this.connecting = false;
        }

        // state changed
        @Override
        public void onStateChanged(WebSocket websocket, WebSocketState newState) throws Exception {
            super.onStateChanged(websocket, newState);
            WebSocketService.this.connecting = false;
            Logger.debug("%s WebSocket state changed: %s", LogPrefix.CONNECTION.getPrefix(), newState.name());
        }

        // binary message received
        @Override
        public void onBinaryMessage(WebSocket websocket, byte[] binary) {
            WebSocketService.this.resetTimeout();
            Logger.debug("%s ws onBinaryMessage called with message:\n%s", LogPrefix.CONNECTION.getPrefix(), Arrays.toString(binary));
        }

        // error
        @Override
        public void onError(WebSocket websocket, WebSocketException exception) {
            WebSocketService.this.connecting = false;
            exception.fillInStackTrace();
        }
    }

    private void sendFlightInfoBroadcast(float timeToDestination, int distanceToDestination, int cityPairDistance, String destinationCity, String destinationCode, String departureCode) {
        Logger.debug("%s pushFlightInfoMessage timeToDestination[%f] distanceToDestination[%d] cityPairDistance[%d]", LogPrefix.CONNECTION.getPrefix(), timeToDestination, distanceToDestination, cityPairDistance);
        Intent flightInfoIntent = new Intent(ACTION_FLIGHT_INFO_CHANGED);
        flightInfoIntent.putExtra(EXTRA_TIME_TO_DESTINATION, timeToDestination);
        flightInfoIntent.putExtra(EXTRA_DISTANCE_TO_DESTINATION, distanceToDestination);
        flightInfoIntent.putExtra(EXTRA_CITY_PAIR_DISTANCE, cityPairDistance);
        flightInfoIntent.putExtra(EXTRA_DESTINATION_CITY, destinationCity);
        flightInfoIntent.putExtra(EXTRA_DESTINATION_CODE, destinationCode);
        flightInfoIntent.putExtra(EXTRA_DEPARTURE_CODE, departureCode);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(flightInfoIntent);
    }
}
