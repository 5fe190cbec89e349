/*
 * Keeps one web socket to the URL from PairingManager, turns start intents into JSON event
 * messages for that socket, and turns messages received from it into local broadcasts. onCreate,
 * onStartCommand, checkConnectionState and the restore timer all go through handleStartIntent,
 * which either opens a connection (storing the intent in pendingIntent) or sends the intent's
 * event at once. onConnected then replays the stored intent. The fields webSocket, connecting,
 * reconnectRunnable and pendingIntent are shared between those methods and the
 * WebSocketEventHandler callbacks. Broadcast actions are getActionPrefix() plus the event name,
 * with RemotePlaybackDataModel fields as extras keyed by the EXTRA constants.
 */
package com.zenritec.rave.ife.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketState;
import com.zenritec.rave.ife.constants.LogPrefix;
import com.zenritec.rave.ife.core.ApiClient;
import com.zenritec.rave.ife.core.PairingManager;
import com.zenritec.rave.ife.model.RemotePlaybackDataModel;
import com.zenritec.rave.ife.model.RemotePlaybackModel;
import com.zenritec.rave.ife.util.PlaybackCommandParser;
import com.zenritec.rave.ife.logging.Logger;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Service that relays remote playback commands and events over a web socket
 */
public class RemotePlaybackService extends Service {

    /**
     * Prefix for every extra key and broadcast action, so the keys are unique to this class.
     */
    private static final String CLASS_NAME = RemotePlaybackService.class.getName();

    /**
     * These keys serve both directions: broadcastEvent writes them into outgoing broadcasts, and
     * processEventFromIntent reads some of them from a start intent's bundle.
     */
    public static final String EXTRA_ERROR_EVENT = CLASS_NAME + ".extra.error.event";
    public static final String EXTRA_ERROR_CODE = CLASS_NAME + ".extra.error.code";
    public static final String EXTRA_ERROR_DETAILS = CLASS_NAME + ".extra.error.details";
    public static final String EXTRA_MEDIA_ID = CLASS_NAME + ".extra.media.id";
    public static final String EXTRA_IS_PREVIEW = CLASS_NAME + ".extra.is.preview";
    public static final String EXTRA_RESUME_SAVED = CLASS_NAME + ".extra.resume.saved";
    public static final String EXTRA_POSITION = CLASS_NAME + ".extra.position";
    public static final String EXTRA_RUNTIME = CLASS_NAME + ".extra.runtime";
    public static final String EXTRA_CONTROLS_ENABLED = CLASS_NAME + ".extra.controls.enabled";
    public static final String EXTRA_AUDIO_LANGUAGE = CLASS_NAME + ".extra.audioLang.language";
    public static final String EXTRA_SUBTITLE_LANGUAGE = CLASS_NAME + ".extra.subtitleLang.language";
    public static final String EXTRA_TRACK = CLASS_NAME + ".extra.track";
    public static final String EXTRA_ENABLED = CLASS_NAME + ".extra.enabled";
    public static final String EXTRA_LANGUAGE = CLASS_NAME + ".extra.language";
    /**
     * Key of the Bundle that a start intent carries; processEventFromIntent reads its arguments
     * from this bundle, not from the intent's top-level extras.
     */
    public static final String EXTRA_BUNDLE = CLASS_NAME + ".extra";

    /**
     * Current socket: assigned by connectWebSocket and set to null by onDisconnected, which makes
     * needsReconnect return true.
     */
    private WebSocket webSocket;
    private WebSocketFactory webSocketFactory;
    private WebSocketEventHandler webSocketEventHandler;
    private LocalBinder binder;
    /**
     * True from connectWebSocket until any handler callback clears it; needsReconnect refuses a
     * new connect while it is set.
     */
    private boolean connecting;
    /**
     * No-arg Handler, bound to the looper of the thread that creates the service; it only
     * schedules the restore runnable.
     */
    private final Handler handler = new Handler();
    /**
     * Created anew on each connect attempt. disconnectWebSocket sets it to null, and onConnected
     * treats null as a signal to drop the socket that just opened.
     */
    private Runnable reconnectRunnable;
    /**
     * Command that arrived while no open connection existed. It is cleared by
     * processEventFromIntent and by onDestroy.
     */
    private Intent pendingIntent;

    /**
     * Broadcasts an action with its data locally
     * @param action action
     * @param data object whose fields are put as extras into the broadcast intent
     */
    private void broadcastEvent(String action, RemotePlaybackDataModel data) {
        // For example, the event "error" becomes CLASS_NAME + ".action.error", which receivers
        // must register for.
        String fullAction = getActionPrefix() + action;

        // repeat events are logged without their data
        if (!fullAction.equals(getActionPrefix() + "set_audio_repeat")) {
            Logger.debug("%s broadcast: action [%s] data = %s", LogPrefix.PLAYBACK.getPrefix(), action, data);
        } else {
            Logger.debug("%s broadcast: action = [%s]", LogPrefix.PLAYBACK.getPrefix(), action);
        }

        Intent intent = new Intent(fullAction);

        // With null data the broadcast carries only its action and no extras.
        if (data != null) {
            intent.putExtra(EXTRA_MEDIA_ID, data.mediaId);
            intent.putExtra(EXTRA_IS_PREVIEW, data.isPreview);
            intent.putExtra(EXTRA_POSITION, data.position);
            intent.putExtra(EXTRA_RUNTIME, data.runtime);
            intent.putExtra(EXTRA_CONTROLS_ENABLED, data.controlEnabler);
            intent.putExtra(EXTRA_AUDIO_LANGUAGE, data.audioLang);
            intent.putExtra(EXTRA_SUBTITLE_LANGUAGE, data.subtitleLang);
            intent.putExtra(EXTRA_TRACK, data.track);
            intent.putExtra(EXTRA_ENABLED, data.enabled);
            intent.putExtra(EXTRA_LANGUAGE, data.language);
            intent.putExtra(EXTRA_ERROR_EVENT, data.errorEvent);
            intent.putExtra(EXTRA_ERROR_CODE, data.errorCode);
            intent.putExtra(EXTRA_ERROR_DETAILS, data.errorDetails);
        }

        // A local broadcast reaches only receivers registered with LocalBroadcastManager in this
        // app's process.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Connects the web socket if needed, otherwise sends the intent's event over the open connection.
     * @param intent action
     */
    private void handleStartIntent(Intent intent) {
        // When offline the service stops itself, and the intent is neither sent nor stored.
        if (ApiClient.isOnline(getApplicationContext())) {
            if (needsReconnect()) {
                Logger.warn("%s mWs is null = %b.", LogPrefix.PLAYBACK.getPrefix(), webSocket == null);
                if (webSocket != null) {
                    Logger.warn("%s mWs.isOpen() = %b.", LogPrefix.PLAYBACK.getPrefix(), webSocket.isOpen());
                }
                // Stored before connecting so onConnected can replay it. A null intent (from
                // onCreate, restoreConnection or checkConnectionState) overwrites any command
                // stored earlier.
                this.pendingIntent = intent;
                connectWebSocket();
            } else if (webSocket != null && webSocket.isOpen()) {
                // Connection already open: the command goes out immediately and is not stored.
                processEventFromIntent(intent);
            } else {
                Logger.warn("%s Device is not ready to connect and mWS is not opened.", LogPrefix.PLAYBACK.getPrefix());
                // Still connecting: a command is kept for onConnected to send.
                if (intent != null) {
                    this.pendingIntent = intent;
                }
            }
        } else {
            Logger.warn("%s No internet connection. Service will be stopped.", LogPrefix.PLAYBACK.getPrefix());
            stopSelf();
        }
    }

    /**
     * Sends event message to PED controlling API
     * @param action event
     * @param data event data
     */
    private void sendEventToWs(String action, String data) {
        Logger.debug("%s in sendEventToWs method. Connection is open: %b",
                LogPrefix.PLAYBACK.getPrefix(),
                webSocket != null && webSocket.isOpen()
        );

        if (webSocket != null && webSocket.isOpen()) {
            // Worked example: action "get_status" with null data gives {"event":"get_status"},
            // while "set_audio_repeat" with data "enabled":true gives
            // {"event":"set_audio_repeat","data":{"enabled":true}}.
            String event = String.format("{\"event\":\"%s\"%s}", action, TextUtils.isEmpty(data) ? "" : String.format(",\"data\":{%s}", data));
            Logger.debug("%s Event sent to PED controlling API: %s", LogPrefix.PLAYBACK.getPrefix(), event);
            // Sent only when webSocket.isOpen() holds; otherwise the event is dropped without notice.
            webSocket.sendText(event);
        }
    }

    /**
     * Public so that code outside the service can build the broadcast actions it listens for.
     */
    public static String getActionPrefix() {
        return CLASS_NAME + ".action.";
    }

    /**
     * Builds the event data from the intent's extras and sends the event to the web socket
     * @param intent action
     */
    private void processEventFromIntent(Intent intent) {
        Logger.debug("%s processEventFromIntent called, intent is null = %b",
                LogPrefix.PLAYBACK.getPrefix(),
                intent == null
        );
        // Cleared before the command is built, so a replayed intent is sent at most once.
        pendingIntent = null;
        String data = null;
        if (intent != null) {
            // The case labels are bare event names, so start intents use the event name itself as
            // their action, unlike outgoing broadcasts, which carry the prefix.
            Bundle extras = intent.getBundleExtra(EXTRA_BUNDLE);
            String action = intent.getAction();

            // Each case builds only the inner JSON members of "data". Commands without arguments
            // leave data null, so only the event name is sent.
            switch (action) {
                case "play_video":
                    String audioLanguage = extras.getString(EXTRA_AUDIO_LANGUAGE);
                    String subtitleLanguage = extras.getString(EXTRA_SUBTITLE_LANGUAGE);
                    // A missing or empty language leaves the member out of the payload entirely.
                    String audioLanguageString = TextUtils.isEmpty(audioLanguage)
                            ? ""
                            : String.format(
                                    Locale.getDefault(),
                                    ",\"audio_language\":\"%s\"",
                                    extras.getString(EXTRA_AUDIO_LANGUAGE)
                            );

                    String subtitleLanguageString = TextUtils.isEmpty(subtitleLanguage)
                            ? ""
                            : String.format(
                                    Locale.getDefault(),
                                    ",\"subtitle_language\":\"%s\"",
                                    extras.getString(EXTRA_SUBTITLE_LANGUAGE)
                            );
                    // Bundle getters return 0 or false for missing keys. For example, media 42,
                    // not a preview, resume saved, audio "en", no subtitle gives "media_id":42,
                    // "is_preview":false, "resume_saved":true,"audio_language":"en".
                    data = String.format(
                            Locale.getDefault(),
                            "\"media_id\":%d, \"is_preview\":%b, \"resume_saved\":%b%s%s",
                            extras.getLong(EXTRA_MEDIA_ID),
                            extras.getBoolean(EXTRA_IS_PREVIEW),
                            extras.getBoolean(EXTRA_RESUME_SAVED),
                            audioLanguageString,
                            subtitleLanguageString
                    );
                    break;

                case "play_audio":
                    data = String.format(
                            Locale.getDefault(),
                            "\"media_id\":%d, \"track\":%d",
                            extras.getLong(EXTRA_MEDIA_ID),
                            extras.getInt(EXTRA_TRACK)
                    );
                    break;

                // These commands carry no arguments, so only the event name is sent.
                case "pause_video":
                case "stop_video":
                case "resume_video":
                case "video_skip_back":
                case "resume_audio":
                case "stop_audio":
                case "pause_audio":
                case "get_status":
                case "next_audio_track":
                case "prev_audio_track":
                    break;

                case "set_video_audio_language":
                    data = String.format(
                            Locale.getDefault(),
                            "\"language\":\"%s\"",
                            extras.getString(EXTRA_AUDIO_LANGUAGE)
                    );
                    break;

                case "set_video_subtitle_language":
                    data = String.format(
                            Locale.getDefault(),
                            "\"language\":\"%s\"",
                            extras.getString(EXTRA_SUBTITLE_LANGUAGE)
                    );
                    break;

                // Video and audio position commands share one payload, a long position taken from
                // EXTRA_POSITION.
                case "set_video_playback_position":
                case "set_audio_playback_position":
                    data = String.format(
                            Locale.getDefault(),
                            "\"position\":%d",
                            extras.getLong(EXTRA_POSITION)
                    );
                    break;

                case "set_audio_repeat":
                    data = String.format(
                            Locale.getDefault(),
                            "\"enabled\":%b",
                            extras.getBoolean(EXTRA_ENABLED)
                    );
                    break;

                case "set_audio_shuffle":
                    data = String.format(
                            Locale.getDefault(),
                            "\"enabled\":%b",
                            extras.getBoolean(EXTRA_ENABLED)
                    );
                    break;

                // An unknown action sends nothing. Since pendingIntent is already cleared, the
                // command is dropped rather than kept.
                default:
                    Logger.warn("%s Action '%s' Not supported", LogPrefix.PLAYBACK.getPrefix(), action);
                    return;
            }
            sendEventToWs(action, data);
        }
    }

    /**
     * Run by reconnectRunnable once 61 seconds pass without an incoming message. The null intent
     * means there is only a connection to check, nothing to send.
     */
    private void restoreConnection() {
        Logger.debug("%s trying to restore connection after 1 min delay", LogPrefix.PLAYBACK.getPrefix());
        handleStartIntent(null);
    }

    /**
     * Example: a socket in the CLOSING state is neither CREATED nor CLOSED, so this returns false
     * and handleStartIntent only stores the intent and waits.
     */
    private boolean needsReconnect() {
        // && binds tighter than ||: true when there is no socket, or when no connect is in
        // progress, webSocket.isOpen() is false and the state is CREATED or CLOSED.
        return webSocket == null
                || !connecting
                && !webSocket.isOpen()
                && (webSocket.getState() == WebSocketState.CREATED
                || webSocket.getState() == WebSocketState.CLOSED);
    }

    /**
     * Does nothing until connectWebSocket has created a runnable. Removing before posting means
     * each incoming message pushes the restore deadline another 61 seconds forward.
     */
    private void resetReconnectTimer() {
        if (reconnectRunnable != null) {
            handler.removeCallbacks(reconnectRunnable);
            handler.postDelayed(reconnectRunnable, 61 * 1000);
        }
    }

    private void connectWebSocket() {
        // Without a URL there is nothing to connect to, so the service stops itself.
        String webSocketUrl = PairingManager.getInstance().getPedConnectUrl();
        Logger.debug("%s CONNECT web socket URL: %s", LogPrefix.PLAYBACK.getPrefix(), webSocketUrl);
        if (webSocketUrl == null) {
            Logger.warn("%s URL for PED controlling is null. Service will be stopped soon.", LogPrefix.PLAYBACK.getPrefix());
            stopSelf();
        } else {
            try {
                // Each socket gets a 5000 ms timeout here, on top of the factory's own 5000 ms
                // connection timeout.
                webSocket = webSocketFactory.createSocket(webSocketUrl, 5000);
                // Every socket shares the same handler instance, which is why onDisconnected
                // removes it by reference.
                webSocket.addListener(webSocketEventHandler);
                // Created before connecting so onConnected finds it non-null, unless
                // disconnectWebSocket runs while the connect is still under way.
                this.reconnectRunnable = new Runnable() {
                    @Override
                    public void run() {
                        restoreConnection();
                    }
                };
                Logger.debug("%s service web socket connecting", LogPrefix.PLAYBACK.getPrefix());
                // Set before connectAsynchronously() so needsReconnect refuses a second attempt
                // until a callback clears the flag.
                connecting = true;
                webSocket.connectAsynchronously();
            } catch (Exception e) {
                e.printStackTrace();
                Logger.info(e, "%s Wev socket connection failed.", LogPrefix.PLAYBACK.getPrefix());
            }
        }
    }

    private void disconnectWebSocket() {
        Logger.debug("%s service web socket DISCONNECTING", LogPrefix.PLAYBACK.getPrefix());
        this.connecting = false;
        // A connect under way cannot be stopped. Without the restore runnable, onConnected closes
        // that socket once it opens.
        if (webSocket != null) {
            if (reconnectRunnable != null) {
                handler.removeCallbacks(reconnectRunnable);
            }
            reconnectRunnable = null;
            // Only an open socket is closed. onDisconnected then detaches the listeners and clears
            // webSocket.
            if (webSocket.isOpen()) {
                webSocket.disconnect();
            }
        }
    }

    /**
     * Checks whether service is connected and if is not - tries to reconnect it, then requests the status
     */
    public void checkConnectionState() {
        Logger.debug("%s Checking connection state", LogPrefix.PLAYBACK.getPrefix());
        // May start an asynchronous connect. The get_status request that follows is sent only if
        // the socket is already open by then.
        handleStartIntent(null);
        sendEventToWs("get_status", null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.debug("%s service onBind", LogPrefix.PLAYBACK.getPrefix());
        // Each bind gets the same binder, whose getService gives callers direct access to
        // checkConnectionState.
        return this.binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug("%s web socket service has created", LogPrefix.PLAYBACK.getPrefix());
        this.binder = new LocalBinder();
        // The factory and the event handler must exist before handleStartIntent, because it may
        // call connectWebSocket right away.
        this.webSocketFactory = new WebSocketFactory().setConnectionTimeout(5000);
        webSocketEventHandler = new WebSocketEventHandler();
        // Connects as soon as the service is created, with no command to send.
        handleStartIntent(null);
    }

    @Override
    public void onDestroy() {
        Logger.debug("%s web socket service will be destroyed soon", LogPrefix.PLAYBACK.getPrefix());
        // Cleared first so no stored command can be replayed during or after shutdown.
        pendingIntent = null;
        disconnectWebSocket();
        // disconnectWebSocket skips the runnable when there is no socket, so a pending restore is
        // removed here as well.
        if(reconnectRunnable != null) {
            handler.removeCallbacks(reconnectRunnable);
        }
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        Logger.debug("%s service onRebind", LogPrefix.PLAYBACK.getPrefix());
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug("%s web socket service start called", LogPrefix.PLAYBACK.getPrefix());
        // Every start request goes through handleStartIntent; the return value is Service's
        // default.
        handleStartIntent(intent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Logger.debug("%s web socket service has to be stopped, because application was killed by the user or system",
                LogPrefix.PLAYBACK.getPrefix()
        );
        super.onTaskRemoved(rootIntent);
        // stopSelf leads to onDestroy, which closes the socket and cancels the restore timer.
        stopSelf();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.debug("%s service onUnbind", LogPrefix.PLAYBACK.getPrefix());
        return super.onUnbind(intent);
    }

    /**
     * Binder class
     */
    public class LocalBinder extends Binder {

        /**
         * Returns service object for event sending
         * @return RemotePlaybackService object
         */
        public RemotePlaybackService getService() {
            // Returns the outer service instance itself, so bound callers in this process call its
            // public methods directly.
            return RemotePlaybackService.this;
        }
    }

    /**
     * Web socket callbacks of the playback connection; each one clears connecting.
     */
    private class WebSocketEventHandler extends WebSocketAdapter {

        @Override
        public void onConnectError(WebSocket websocket, WebSocketException exception) {
            // A failed connect is reported to local receivers as an "error" action with errorEvent
            // "connection_error", code 9999 and a fixed detail text.
            Logger.debug("%s ws onConnectError, message = %s", LogPrefix.PLAYBACK.getPrefix(), exception.getMessage());
            connecting = false;
            exception.fillInStackTrace();

            RemotePlaybackDataModel data = new RemotePlaybackDataModel();
            data.errorEvent = "connection_error";
            data.errorCode = 9999;
            data.errorDetails = "Socket connection failed!";
            broadcastEvent("error", data);
        }

        @Override
        public void onDisconnected(WebSocket websocket, WebSocketFrame server, WebSocketFrame client, boolean closedByServer) {
            Logger.debug("%s ws ONDISCONNECTED!", LogPrefix.PLAYBACK.getPrefix());
            connecting = false;

            if (closedByServer && server != null) {
                Logger.debug("%s ws onDisconnected(code[%s] and reason[%s])", LogPrefix.PLAYBACK.getPrefix(), server.getCloseCode(), server.getCloseReason());
            }

            if (!closedByServer && client != null) {
                Logger.debug("%s ws onDisconnected(code[%s] by client and reason[%s])", LogPrefix.PLAYBACK.getPrefix(), client.getCloseCode(), client.getCloseReason());
            }

            // Listeners are detached and the field cleared so the next handleStartIntent sees no
            // socket and connects again.
            if (websocket != null) {
                websocket.removeListener(webSocketEventHandler);
                websocket.clearListeners();
                webSocket = null;
            }
        }

        @Override
        public void onStateChanged(WebSocket websocket, WebSocketState state) throws Exception {
            // Any state change clears connecting before the base class handles it.
            connecting = false;
            super.onStateChanged(websocket, state);
            Logger.debug("%s WebSocket state changed: %s", LogPrefix.PLAYBACK.getPrefix(), state.name());
        }

        @Override
        public void onTextMessage(WebSocket websocket, String data) {
            resetReconnectTimer();
            // Every message resets the timer first. Single-character messages and those starting
            // with "c[" are then ignored; for example "c[1]" is never parsed, and an empty message
            // still goes to the parser.
            if (data.length() == 1 || (!TextUtils.isEmpty(data) && data.startsWith("c["))) {
                Logger.debug("%s Received message which is a trash [%s], broadcast will not be called ",LogPrefix.PLAYBACK.getPrefix(), data);
            } else {
                // The parsed event name becomes the broadcast action suffix, and its data becomes
                // the extras.
                RemotePlaybackModel model = PlaybackCommandParser.parsePlaybackCommand(data);
                if (model != null) {
                    broadcastEvent(model.event, model.data);
                } else {
                    Logger.debug("%s message received, but was not parsed.", LogPrefix.PLAYBACK.getPrefix());
                }
            }
        }

        @Override
        public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
            Logger.debug("%s ws onConnected", LogPrefix.PLAYBACK.getPrefix());
            connecting = false;
            if (reconnectRunnable == null) {
                // disconnectWebSocket ran while this socket was connecting
                websocket.disconnect();
                return;
            }

            // The stored command is replayed only when webSocket.isOpen() holds; otherwise it stays
            // stored for the next connection.
            if (webSocket.isOpen()) {
                // The client id is fetched only to be logged here.
                String clientId = ApiClient.peekInstance().getOpaqueUserId();
                Logger.debug("%s ws connected and opened and clientId[%s]", LogPrefix.PLAYBACK.getPrefix(), clientId);
                // First scheduling of the restore timer for this connection; incoming messages
                // keep pushing it back.
                resetReconnectTimer();
                if (pendingIntent != null) {
                    processEventFromIntent(pendingIntent);
                }
            }
        }

        @Override
        public void onBinaryMessage(WebSocket websocket, byte[] binary) {
            // Binary messages are only logged, but they still count as traffic and delay the
            // restore timer.
            resetReconnectTimer();
            Logger.debug("%s ws onBinaryMessage called with message:\n%s", LogPrefix.PLAYBACK.getPrefix(), Arrays.toString(binary));
        }

        @Override
        public void onError(WebSocket websocket, WebSocketException exception) {
            // An error only clears connecting and logs. Cleanup of the socket is left to
            // onDisconnected.
            connecting = false;
            Logger.debug("%s ws onError, message = %s", LogPrefix.PLAYBACK.getPrefix(), exception.getMessage());
            exception.fillInStackTrace();
        }
    }

}
