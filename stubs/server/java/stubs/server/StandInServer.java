/*
 * Stand-in for the aircraft's server. One small program that serves, on one loopback port, every
 * endpoint the app calls: configuration, language change, versions, branding, collections, media,
 * series seasons, images, pages and files, player-state events, the licence-token endpoint (which
 * always refuses), the service status, pairing with a seat, the seat's remote-control websocket
 * and the SockJS/STOMP status websocket. Answers are computed from the request and the data files
 * in the data folder. An operator drives the live status by lines on standard input or by
 * POST /operator (type "help" for the commands).
 *
 * Usage: java stubs.server.StandInServer <port> [dataDir]   (dataDir default stubs/server/data)
 */
package stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.Handler;
import io.javalin.websocket.WsContext;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class StandInServer {

    static final ObjectMapper JSON = new ObjectMapper();
    static final String JSON_TYPE = "application/json;charset=utf-8";

    final Path data;
    final JsonNode configuration, media, collections, server;
    final String defaultLanguage;
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "stand-in timer");
        thread.setDaemon(true);
        return thread;
    });
    Javalin app;

    // live state, changed by the operator
    volatile String status;
    volatile String appVersion;
    volatile boolean paInterrupt, decompression;
    volatile String paZones = "";
    volatile double timeToDestination;

    final Map<String, Seat> seats = new ConcurrentHashMap<>();
    final Map<String, String> codes = new ConcurrentHashMap<>();          // pairing code -> seat id
    final Map<String, Pairing> pairings = new ConcurrentHashMap<>();      // token -> pairing
    final List<JsonNode> playerEvents = new CopyOnWriteArrayList<>();
    final List<JsonNode> paReceipts = new CopyOnWriteArrayList<>();
    final Map<String, Stomp> stompSessions = new ConcurrentHashMap<>();   // websocket session id -> session
    final AtomicLong messageIds = new AtomicLong();

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: StandInServer <port> [dataDir]");
            System.exit(2);
        }
        StandInServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/server/data");
        System.out.println("stand-in server listening on " + server.port());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.trim().isEmpty()) {
                System.out.println(server.operate(line));
            }
        }
    }

    /** Starts a server on the port (0 picks a free one). */
    public static StandInServer start(int port, String dataDir) throws Exception {
        StandInServer server = new StandInServer(Paths.get(dataDir));
        server.start(port);
        return server;
    }

    public int port() {
        return app.port();
    }

    StandInServer(Path data) throws Exception {
        this.data = data;
        configuration = readJson("configuration.json");
        media = readJson("media.json");
        collections = readJson("collections.json");
        server = readJson("server.json");
        defaultLanguage = configuration.path("default_language").asText("eng");
        status = configuration.path("status").asText("READY");
        appVersion = server.path("app_version").asText();
        timeToDestination = configuration.path("time_to_destination").asDouble(-1);
        for (JsonNode s : server.path("seats")) {
            seats.put(s.path("seat_id").asText(), new Seat(s.path("seat_id").asText(), s.path("seat_zone").asText()));
            codes.put(s.path("pairing_code").asText(), s.path("seat_id").asText());
        }
    }

    void start(int port) {
        app = Javalin.create(config -> {
            config.showJavalinBanner = false;
            config.jetty.modifyWebSocketServletFactory(factory -> factory.setIdleTimeout(Duration.ofHours(2)));
            config.requestLogger.http((ctx, ms) -> System.out.println(ctx.method() + " " + ctx.path()
                    + (ctx.queryString() == null ? "" : "?" + ctx.queryString()) + " -> " + ctx.statusCode()));
        });

        // startup
        app.post("/api/configuration", this::configuration);
        app.post("/api/languagechange", ctx -> {
            String language = parse(ctx.body()).path("language").asText();
            ctx.status(isLanguage(language) ? 202 : 400).contentType(JSON_TYPE).result("{}");
        });
        getAndHead(app, "/apps/version.txt", ctx -> ctx.contentType("text/plain;charset=utf-8").result(appVersion));
        getAndHead(app, "/api/versions", ctx -> {
            ObjectNode out = JSON.createObjectNode();
            out.set("supported_versions", server.path("supported_versions"));
            json(ctx, out);
        });
        getAndHead(app, "/branding-files/<path>", this::brandingFile);

        // catalogue
        getAndHead(app, "/api/collections/{name}", this::collection);
        getAndHead(app, "/api/media/{id}", this::media);
        getAndHead(app, "/images/{file}", ctx -> file(ctx, "images", ctx.pathParam("file")));
        getAndHead(app, "/files/{file}", ctx -> file(ctx, "files", ctx.pathParam("file")));
        getAndHead(app, "/pages/{file}", ctx -> page(ctx, ctx.pathParam("file"), null));
        getAndHead(app, "/webclient", ctx -> page(ctx, "webclient.html", null));
        // the licence-token endpoint always refuses
        Handler refuse = ctx -> ctx.status(403).contentType(JSON_TYPE).result("{\"reason\":\"licence refused\"}");
        getAndHead(app, "/api/token/{asset}", refuse);
        app.post("/api/playerstate", ctx -> {
            ObjectNode event = JSON.createObjectNode();
            event.put("received_ms", System.currentTimeMillis());
            event.put("authorization", ctx.header("X-Authorization"));
            event.set("event", parse(ctx.body()));
            playerEvents.add(event);
            ctx.status(201);
        });
        getAndHead(app, "/api/playerstate", ctx -> {
            ObjectNode out = JSON.createObjectNode();
            out.set("events", JSON.valueToTree(playerEvents));
            json(ctx, out);
        });
        getAndHead(app, "/api/servicestatus", ctx -> json(ctx, statusBody(status)));

        // pairing
        app.post("/pairing/pairings", this::startPairing);
        getAndHead(app, "/pairing/pairings/{token}/status", this::pairingStatus);
        app.post("/pairing/pairings/{seat}/unpair", this::unpair);
        getAndHead(app, "/pairing/seats/{seat}", this::seatInfo);
        getAndHead(app, "/pairing/seats/{seat}/vpcu", ctx -> {
            if (seats.containsKey(ctx.pathParam("seat"))) page(ctx, "vpcu.html", ctx.pathParam("seat"));
            else ctx.status(404);
        });
        app.ws("/pairing/seats/{seat}/ped", ws -> {
            ws.onConnect(ctx -> {
                Seat seat = seats.get(ctx.pathParam("seat"));
                if (seat == null) ctx.closeSession(4404, "no such seat");
                else seat.clients.put(ctx.sessionId(), ctx);
            });
            ws.onMessage(ctx -> {
                Seat seat = seats.get(ctx.pathParam("seat"));
                if (seat != null) seat.command(ctx.message());
            });
            ws.onClose(ctx -> seats.values().forEach(seat -> seat.clients.remove(ctx.sessionId())));
        });

        // live status: SockJS raw websocket carrying STOMP frames
        app.ws("/api/broadcast/{server}/{session}/websocket", ws -> {
            ws.onConnect(ctx -> {
                Stomp stomp = new Stomp(ctx);
                stompSessions.put(ctx.sessionId(), stomp);
                stomp.send("o");
            });
            ws.onMessage(ctx -> {
                Stomp stomp = stompSessions.get(ctx.sessionId());
                if (stomp != null) stomp.receive(ctx.message());
            });
            ws.onClose(ctx -> stompSessions.remove(ctx.sessionId()));
        });

        // operator
        app.post("/operator", ctx -> {
            StringBuilder out = new StringBuilder();
            for (String line : ctx.body().split("\n")) {
                if (!line.trim().isEmpty()) out.append(operate(line)).append('\n');
            }
            ctx.contentType("text/plain;charset=utf-8").result(out.toString());
        });
        app.get("/operator", ctx -> ctx.contentType(JSON_TYPE).result(operate("state")));

        app.start("127.0.0.1", port);

        // SockJS heartbeats every 25 s; seat position reports every 10 s
        timer.scheduleAtFixedRate(() -> {
            stompSessions.values().forEach(s -> s.send("h"));
            seats.values().forEach(seat -> seat.clients.values().forEach(c -> sendWs(c, "h")));
        }, 25, 25, TimeUnit.SECONDS);
        timer.scheduleAtFixedRate(() -> seats.values().forEach(Seat::tick), 10, 10, TimeUnit.SECONDS);
    }

    // ---------------------------------------------------------------------------------------
    // HTTP handlers

    void configuration(Context ctx) throws Exception {
        String language = language(ctx);
        JsonNode body = parse(ctx.body());
        ObjectNode out = (ObjectNode) localize(configuration, language);
        out.put("status", status);
        out.put("current_language", language);
        // the same device always gets the same opaque user id
        String device = body.path("device_uid").asText() + "|" + body.path("device_manufacturer").asText() + "|"
                + body.path("device_ip").asText(ctx.ip());
        out.put("opaque_user_id", "user-" + Integer.toHexString(device.hashCode()));
        out.put("pa_interrupt", paInterrupt);
        out.put("pa_zones", paZones);
        out.put("decompression", decompression);
        out.put("time_to_destination", timeToDestination);
        out.put("distance_to_destination", distanceToDestination());
        json(ctx, out, language);
    }

    void collection(Context ctx) throws Exception {
        String language = language(ctx);
        String name = ctx.pathParam("name");
        String genre = ctx.queryParam("genre");
        JsonNode ids = collections.get(name);
        if (ids == null || name.startsWith("_")) {
            notFound(ctx, "no collection " + name);
            return;
        }
        ArrayNode items = JSON.createArrayNode();
        for (JsonNode id : ids) {
            JsonNode item = media.get(id.asText());
            if (genre != null && !hasGenre(item, genre)) continue;
            ObjectNode out = (ObjectNode) localize(item, language);
            out.remove(List.of("series", "season", "trailers"));
            out.put("media_id", id.asLong());
            if (item.has("authors")) out.put("author", item.path("authors").asText());
            if (isSeries(item)) out.put("total_media_items", episodes(id.asText(), -1).size());
            out.set("_links", links("self", mediaUrl(id.asText(), language), false));
            items.add(out);
        }
        ObjectNode out = JSON.createObjectNode();
        out.set("_links", links("items", "{base}/api/collections/" + name + "?language=" + language
                + (genre == null ? "" : "&genre=" + genre), false));
        out.putObject("_embedded").set("medias", items);
        out.set("available_languages", configuration.path("available_languages"));
        out.put("current_language", language);
        ObjectNode page = out.putObject("page");
        page.put("number", 0);
        page.put("size", items.size());
        page.put("totalElements", items.size());
        page.put("totalPages", 1);
        json(ctx, out, language);
    }

    void media(Context ctx) throws Exception {
        String language = language(ctx);
        String id = ctx.pathParam("id");
        JsonNode item = media.get(id);
        if (item == null || id.startsWith("_")) {
            notFound(ctx, "no media " + id);
            return;
        }
        ObjectNode out = mediaJson(id, item, language);
        if (isSeries(item)) {
            TreeSet<Integer> seasons = new TreeSet<>();
            episodes(id, -1).forEach(e -> seasons.add(media.get(e).path("season").asInt()));
            String seasonParam = ctx.queryParam("season");
            int season = seasonParam == null ? (seasons.isEmpty() ? 1 : seasons.first())
                    : seasonParam.trim().matches("\\d{1,6}") ? Integer.parseInt(seasonParam.trim()) : -1;
            if (!seasons.contains(season)) {
                notFound(ctx, "series " + id + " has no season " + (seasonParam == null ? season : seasonParam));
                return;
            }
            out.put("collection_id", Integer.parseInt(id));
            out.put("total_media_items", episodes(id, -1).size());
            ArrayNode available = out.putArray("available_seasons");
            seasons.forEach(s -> available.addObject().put("season", s));
            ArrayNode medias = out.putObject("_embedded").putArray("medias");
            episodes(id, season).forEach(e -> medias.add(mediaJson(e, media.get(e), language)));
            ObjectNode links = links("self", mediaUrl(id, language), false);
            links.set("season", link(mediaUrl(id, language) + "{&season}", true));
            links.set("language", link("{base}/api/media/" + id + "{?language}", true));
            out.set("_links", links);
        }
        json(ctx, out, language);
    }

    ObjectNode mediaJson(String id, JsonNode item, String language) {
        ObjectNode out = (ObjectNode) localize(item, language);
        out.remove(List.of("series", "season"));
        out.put("media_id", Long.parseLong(id));
        out.put("current_language", language);
        out.set("available_languages", configuration.path("available_languages"));
        out.set("_links", links("self", mediaUrl(id, language), false));
        return out;
    }

    void brandingFile(Context ctx) throws Exception {
        String path = ctx.pathParam("path");
        Path file = data.resolve("branding-files").resolve(path).normalize();
        if (!Files.isRegularFile(file)) {
            // images are the same for both orientations: <area>/<portrait|landscape>/<file>
            file = data.resolve("branding-files").resolve(path.replaceFirst("/(portrait|landscape)/", "/")).normalize();
        }
        if (!file.startsWith(data.resolve("branding-files").normalize()) || !Files.isRegularFile(file)) {
            notFound(ctx, "no branding file " + path);
        } else if (path.endsWith(".json")) {
            // branding keeps its own per-language maps (image_overrides ...): no localizing here
            json(ctx, localize(JSON.readTree(file.toFile()), null));
        } else {
            ctx.contentType(contentType(file.toString())).result(Files.readAllBytes(file));
        }
    }

    void file(Context ctx, String folder, String name) throws Exception {
        Path file = data.resolve(folder).resolve(name).normalize();
        if (name.contains("..") || !Files.isRegularFile(file)) {
            notFound(ctx, "no file " + name);
        } else {
            ctx.contentType(contentType(name)).result(Files.readAllBytes(file));
        }
    }

    void page(Context ctx, String name, String seat) throws Exception {
        Path file = data.resolve("pages").resolve(name).normalize();
        if (name.contains("..") || !Files.isRegularFile(file)) {
            notFound(ctx, "no page " + name);
            return;
        }
        String language = ctx.queryParam("language") != null ? ctx.queryParam("language")
                : ctx.queryParam("maplang") != null ? ctx.queryParam("maplang")
                : ctx.queryParam("locale") != null ? ctx.queryParam("locale") : defaultLanguage;
        String html = new String(Files.readAllBytes(file), StandardCharsets.UTF_8)
                .replace("{lang}", escapeHtml(language)).replace("{seat}", seat == null ? "" : seat)
                .replace("{version}", appVersion);
        ctx.contentType("text/html;charset=utf-8").result(html);
    }

    // ---------------------------------------------------------------------------------------
    // pairing

    void startPairing(Context ctx) throws Exception {
        JsonNode body = parse(ctx.body());
        JsonNode codeNode = body.path("pairing_code");
        // the app sends the code as a number, so "0123" arrives as 123
        String code = codeNode.isNumber() ? String.format("%04d", codeNode.asInt()) : codeNode.asText();
        String seatId = codes.get(code);
        if (seatId == null) {
            notFound(ctx, "unknown pairing code");
            return;
        }
        Pairing pairing = new Pairing(UUID.randomUUID().toString(), seatId, body.path("opaque_user_id").asText(null));
        pairings.put(pairing.token, pairing);
        System.out.println("pairing " + pairing.token + " waits for seat " + seatId);
        ObjectNode out = JSON.createObjectNode();
        out.put("token", pairing.token);
        out.put("status_uri", "{seatlink}/pairing/pairings/" + pairing.token + "/status");
        out.put("poll_frequency_ms", 1000);
        out.put("pairing_code", Integer.parseInt(code));
        out.put("api_version", 2);
        json(ctx, out);
    }

    void pairingStatus(Context ctx) throws Exception {
        Pairing pairing = pairings.get(ctx.pathParam("token"));
        if (pairing == null) {
            notFound(ctx, "no pairing");
            return;
        }
        // the seat accepts automatically after the first poll: that poll still sees it pending
        if (pairing.polls++ == 0) {
            ctx.contentType(JSON_TYPE).result("");
            return;
        }
        if (!pairing.accepted) System.out.println("seat " + pairing.seatId + " accepted pairing " + pairing.token);
        pairing.accepted = true;
        ObjectNode out = JSON.createObjectNode();
        out.put("seat_uri", "{seatlink}/pairing/seats/" + pairing.seatId);
        out.put("poll_frequency_ms", 1000);
        json(ctx, out);
    }

    void seatInfo(Context ctx) throws Exception {
        Seat seat = seats.get(ctx.pathParam("seat"));
        if (seat == null) {
            notFound(ctx, "no seat " + ctx.pathParam("seat"));
            return;
        }
        Pairing pairing = ctx.header("Authorization") == null ? null : pairings.get(ctx.header("Authorization"));
        ObjectNode out = JSON.createObjectNode();
        out.put("is_paired", pairing != null && pairing.accepted && pairing.seatId.equals(seat.id));
        out.put("seat_id", seat.id);
        out.put("seat_zone", seat.zone);
        out.put("virtual_pcu_uri", "{base}/pairing/seats/" + seat.id + "/vpcu");
        out.put("ped_connect_uri", "{ws}/pairing/seats/" + seat.id + "/ped");
        json(ctx, out);
    }

    void unpair(Context ctx) {
        Seat seat = seats.get(ctx.pathParam("seat"));
        if (seat == null) {
            notFound(ctx, "no seat " + ctx.pathParam("seat"));
            return;
        }
        String token = ctx.header("Authorization");
        pairings.values().removeIf(p -> p.seatId.equals(seat.id) && (token == null || token.equals(p.token)));
        System.out.println("seat " + seat.id + " unpaired");
        ctx.status(200).result("");
    }

    // ---------------------------------------------------------------------------------------
    // operator

    /** Runs one operator command line (see "help") and returns its answer. */
    public synchronized String operate(String line) {
        String[] w = line.trim().split("\\s+");
        String arg = w.length > 1 ? w[1].toLowerCase() : "";
        try {
            switch (w[0].toLowerCase()) {
                case "pa":
                    if (!arg.equals("on") && !arg.equals("off")) return "error: pa on [zones] | pa off";
                    paInterrupt = arg.equals("on");
                    paZones = paInterrupt ? (w.length > 2 ? w[2] : "0") : "";
                    publishStatus(status);
                    return "ok: pa " + (paInterrupt ? "on, zones " + paZones : "off");
                case "decompression":
                    if (!arg.equals("on") && !arg.equals("off")) return "error: decompression on|off";
                    decompression = arg.equals("on");
                    publish(topic("decompression_topic"), statusBody(status));
                    return "ok: decompression " + (decompression ? "on" : "off");
                case "deactivate": {
                    ObjectNode body = JSON.createObjectNode();
                    body.put("status", status);
                    body.put("duration", w.length > 1 ? Integer.parseInt(w[1]) : 300);
                    publish(topic("deactivation_topic"), body);
                    return "ok: deactivation in " + body.path("duration").asInt() + " s";
                }
                case "restart":
                    // a service interruption: NOT_READY now, the current status again after 3 s
                    publishStatus("NOT_READY");
                    timer.schedule(() -> publishStatus(status), 3, TimeUnit.SECONDS);
                    return "ok: restart (NOT_READY, then " + status + " after 3 s)";
                case "status":
                    if (!List.of("NOT_READY", "STARTING", "READY").contains(w[1].toUpperCase())) return "error: status NOT_READY|STARTING|READY";
                    status = w[1].toUpperCase();
                    publishStatus(status);
                    return "ok: status " + status;
                case "ttd": {
                    timeToDestination = Double.parseDouble(w[1]);
                    ObjectNode body = JSON.createObjectNode();
                    body.put("status", status);
                    body.put("timeToDestination", timeToDestination);
                    body.put("distanceToDestination", distanceToDestination());
                    body.put("cityPairDistance", configuration.path("city_pair_distance").asInt());
                    body.set("destinationAirportCity", localize(configuration.path("destination_airport_city"), defaultLanguage));
                    body.put("destinationAirportCode", configuration.path("destination_airport_code").asText());
                    body.put("departureAirportCode", configuration.path("departure_airport_code").asText());
                    publish(topic("flight_info_topic"), body);
                    return "ok: time to destination " + timeToDestination + " min";
                }
                case "version":
                    appVersion = w[1];
                    return "ok: app version " + appVersion;
                case "code":
                    seats.computeIfAbsent(w[2], id -> new Seat(id, w.length > 3 ? w[3] : "1"));
                    codes.put(w[1], w[2]);
                    return "ok: code " + w[1] + " pairs with seat " + w[2];
                case "state": {
                    ObjectNode out = statusBody(status);
                    out.put("time_to_destination", timeToDestination);
                    out.put("app_version", appVersion);
                    out.put("stomp_sessions", stompSessions.size());
                    ObjectNode subscriptions = out.putObject("subscriptions");
                    stompSessions.forEach((id, s) -> subscriptions.set(id, JSON.valueToTree(s.subscriptions)));
                    out.set("codes", JSON.valueToTree(codes));
                    ArrayNode pairs = out.putArray("pairings");
                    pairings.values().forEach(p -> pairs.addObject().put("seat", p.seatId).put("accepted", p.accepted)
                            .put("opaque_user_id", p.opaqueUserId));
                    ObjectNode seatStates = out.putObject("seats");
                    seats.forEach((id, s) -> seatStates.set(id, s.state()));
                    out.set("pa_receipts", JSON.valueToTree(paReceipts));
                    out.put("player_events", playerEvents.size());
                    return JSON.writeValueAsString(out);
                }
                default:
                    return "commands: pa on [zones] | pa off | decompression on|off | deactivate [seconds] | restart"
                            + " | status NOT_READY|STARTING|READY | ttd <minutes> | version <x.y.z> | code <4 digits> <seat> [zone] | state";
            }
        } catch (Exception e) {
            return "error: " + e;
        }
    }

    String topic(String key) {
        return configuration.path(key).asText();
    }

    ObjectNode statusBody(String status) {
        ObjectNode body = JSON.createObjectNode();
        body.put("status", status);
        body.put("pa_interrupt", paInterrupt);
        body.put("pa_zones", paZones);
        body.put("decompression", decompression);
        return body;
    }

    void publishStatus(String status) {
        // the app listens for the service status on the PA topic, or on the service topic without one
        publish(topic("service_interruption_topic"), statusBody(status));
        publish(topic("pa_zones_topic"), statusBody(status));
    }

    void publish(String destination, JsonNode body) {
        String text;
        try {
            text = JSON.writeValueAsString(body);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        stompSessions.values().forEach(s -> s.subscriptions.forEach((id, topic) -> {
            if (topic.equals(destination)) {
                s.sendFrame("MESSAGE", new String[] {"destination", destination, "content-type", "application/json",
                        "subscription", id, "message-id", "m-" + messageIds.incrementAndGet(),
                        "content-length", "" + text.getBytes(StandardCharsets.UTF_8).length}, text);
            }
        }));
    }

    int distanceToDestination() {
        // about 14 km a minute, never more than the whole route
        return (int) Math.max(0, Math.min(configuration.path("city_pair_distance").asInt(), Math.round(timeToDestination * 14)));
    }

    // ---------------------------------------------------------------------------------------
    // SockJS/STOMP session

    class Stomp {
        final WsContext ctx;
        final Map<String, String> subscriptions = new ConcurrentHashMap<>();   // subscription id -> destination

        Stomp(WsContext ctx) {
            this.ctx = ctx;
        }

        void send(String text) {
            sendWs(ctx, text);
        }

        // one STOMP frame in one SockJS array frame: a["MESSAGE\n...\n\n{\"k\":\"v\"}\u0000"]
        void sendFrame(String command, String[] headers, String body) {
            StringBuilder frame = new StringBuilder(command).append('\n');
            for (int i = 0; i < headers.length; i += 2) {
                frame.append(headers[i]).append(':').append(headers[i + 1]).append('\n');
            }
            frame.append('\n').append(body).append('\u0000');
            send("a" + JSON.valueToTree(List.of(frame.toString())));
        }

        void receive(String text) throws Exception {
            JsonNode frames = JSON.readTree(text);
            for (JsonNode part : frames.isArray() ? frames : JSON.createArrayNode().add(frames)) {
                for (String frame : part.asText().split("\u0000")) {
                    if (!frame.trim().isEmpty()) handle(frame);
                }
            }
        }

        void handle(String frame) {
            String[] lines = frame.replace("\r", "").split("\n", -1);
            String command = lines[0].trim();
            Map<String, String> headers = new ConcurrentHashMap<>();
            int i = 1;
            for (; i < lines.length && !lines[i].isEmpty(); i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) headers.putIfAbsent(lines[i].substring(0, colon), lines[i].substring(colon + 1));
            }
            String body = String.join("\n", List.of(lines).subList(Math.min(i + 1, lines.length), lines.length));
            switch (command) {
                case "CONNECT":
                    sendFrame("CONNECTED", new String[] {"version", "1.2", "heart-beat", "25000,25000", "server", "stand-in"}, "");
                    break;
                case "SUBSCRIBE":
                    subscriptions.put(headers.getOrDefault("id", "sub-" + subscriptions.size()), headers.getOrDefault("destination", ""));
                    break;
                case "UNSUBSCRIBE":
                    subscriptions.remove(headers.getOrDefault("id", ""));
                    break;
                case "SEND":
                    if ("/pa/receipt".equals(headers.get("destination"))) {
                        paReceipts.add(parse(body));
                        System.out.println("PA receipt: " + body);
                    }
                    break;
                case "DISCONNECT":
                    break;
                default:
                    sendFrame("ERROR", new String[] {"message", "unknown command " + command.replace(":", " ")}, "");
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // the seat: plays CENTRIC media and talks over its remote-control websocket

    class Seat {
        final String id, zone;
        final Map<String, WsContext> clients = new ConcurrentHashMap<>();
        final Map<Long, Long> savedPositions = new ConcurrentHashMap<>();
        String kind;                 // null (idle), "video" or "audio"
        long mediaId, runtime, position, since;
        int track;
        boolean preview, playing, repeat, shuffle;
        String audioLanguage, subtitleLanguage;

        Seat(String id, String zone) {
            this.id = id;
            this.zone = zone;
        }

        long position() {
            long now = playing ? position + System.currentTimeMillis() - since : position;
            return Math.min(now, runtime);
        }

        void seek(long to) {
            position = Math.max(0, Math.min(to, runtime));
            since = System.currentTimeMillis();
        }

        void setPlaying(boolean play) {
            position = position();
            since = System.currentTimeMillis();
            playing = play;
        }

        synchronized void command(String text) {
            JsonNode message = parse(text);
            String event = message.path("event").asText();
            JsonNode data = message.path("data");
            String wanted = event.endsWith("_video") || event.startsWith("set_video") || event.equals("video_skip_back") ? "video"
                    : event.endsWith("_audio") || event.endsWith("_audio_track") || event.startsWith("set_audio") ? "audio" : null;
            if (wanted != null && !event.startsWith("play_") && !event.startsWith("set_audio_re") && !event.startsWith("set_audio_sh")
                    && !wanted.equals(kind)) {
                error(event, 409, "no " + wanted + " is playing on seat " + id);
                return;
            }
            switch (event) {
                case "play_video":
                case "play_audio": {
                    long requested = data.path("media_id").asLong();
                    JsonNode item = media.get(String.valueOf(requested));
                    boolean video = event.equals("play_video");
                    if (item == null || !"CENTRIC".equals(item.path("platform").asText())
                            || !(video ? "VIDEO" : "AUDIO").equals(item.path("type").asText())) {
                        error(event, 404, "media " + requested + " cannot play on seat " + id);
                        return;
                    }
                    if (!video && (data.path("track").asInt() < 0 || data.path("track").asInt() >= item.path("assets").size())) {
                        error(event, 404, "media " + requested + " has no track " + data.path("track").asInt());
                        return;
                    }
                    kind = video ? "video" : "audio";
                    mediaId = requested;
                    preview = data.path("is_preview").asBoolean();
                    JsonNode asset = item.path("assets").path(0);
                    audioLanguage = data.path("audio_language").asText(asset.path("audio_tracks").path(0).path("language").asText(null));
                    subtitleLanguage = data.path("subtitle_language").asText(null);
                    startTrack(video ? 0 : data.path("track").asInt());
                    if (video && data.path("resume_saved").asBoolean()) seek(savedPositions.getOrDefault(mediaId, 0L));
                    sendStarted();
                    break;
                }
                case "pause_video":
                case "pause_audio":
                case "resume_video":
                case "resume_audio":
                    setPlaying(event.startsWith("resume"));
                    send(event, positionData());
                    break;
                case "stop_video":
                case "stop_audio":
                    stop(event);
                    break;
                case "video_skip_back":
                    seek(position() - 30000);
                    send("set_video_playback_position", positionData());
                    break;
                case "set_video_playback_position":
                case "set_audio_playback_position":
                    seek(data.path("position").asLong());
                    send(event, positionData());
                    break;
                case "set_video_audio_language":
                case "set_video_subtitle_language": {
                    String language = data.path("language").asText(null);
                    if (event.contains("audio")) audioLanguage = language; else subtitleLanguage = language;
                    ObjectNode out = JSON.createObjectNode();
                    out.put("language", language);
                    send(event, out);
                    break;
                }
                case "next_audio_track":
                case "prev_audio_track": {
                    int count = media.get(String.valueOf(mediaId)).path("assets").size();
                    startTrack((track + (event.startsWith("next") ? 1 : count - 1)) % count);
                    sendStarted();
                    break;
                }
                case "set_audio_repeat":
                case "set_audio_shuffle": {
                    boolean enabled = data.path("enabled").asBoolean();
                    if (event.endsWith("repeat")) repeat = enabled; else shuffle = enabled;
                    ObjectNode out = JSON.createObjectNode();
                    out.put("enabled", enabled);
                    send(event, out);
                    break;
                }
                case "get_status":
                    if (kind != null) {
                        sendStarted();
                        if (!playing) send("pause_" + kind, positionData());
                    }
                    send("get_status", server.path("seat_status").deepCopy());
                    break;
                default:
                    error(event, 400, "unknown command " + event);
            }
        }

        void startTrack(int index) {
            JsonNode item = media.get(String.valueOf(mediaId));
            track = index;
            JsonNode seconds = "audio".equals(kind) ? item.path("assets").path(index).path("runtimeSeconds") : item.path("runtimeSeconds");
            runtime = seconds.asLong() * 1000;
            position = 0;
            since = System.currentTimeMillis();
            playing = true;
        }

        void stop(String event) {
            ObjectNode out = positionData();
            if ("video".equals(kind)) savedPositions.put(mediaId, position());
            kind = null;
            playing = false;
            send(event, out);
        }

        // every 10 s while playing: report the position, or end the title
        synchronized void tick() {
            if (kind == null || !playing) return;
            if (position() < runtime) {
                send("set_" + kind + "_playback_position", positionData());
            } else if ("audio".equals(kind) && (track + 1 < media.get(String.valueOf(mediaId)).path("assets").size() || repeat)) {
                startTrack((track + 1) % media.get(String.valueOf(mediaId)).path("assets").size());
                sendStarted();
            } else {
                savedPositions.remove(mediaId);
                stop("stop_" + kind);
            }
        }

        ObjectNode positionData() {
            ObjectNode out = JSON.createObjectNode();
            out.put("media_id", mediaId);
            out.put("position", position());
            out.put("runtime", runtime);
            return out;
        }

        void sendStarted() {
            ObjectNode out = positionData();
            if ("video".equals(kind)) {
                out.put("is_preview", preview);
                out.put("controls_enabled", true);
                out.put("audio_language", audioLanguage);
                out.put("subtitle_language", subtitleLanguage);
                send("video_started", out);
            } else {
                out.put("track", track);
                send("audio_started", out);
            }
        }

        void error(String event, int code, String details) {
            ObjectNode out = JSON.createObjectNode();
            out.put("error_event", event);
            out.put("error_code", code);
            out.put("details", details);
            send("error", out);
        }

        void send(String event, ObjectNode data) {
            ObjectNode message = JSON.createObjectNode();
            message.put("event", event);
            message.set("data", data);
            clients.values().forEach(c -> sendWs(c, message.toString()));
        }

        ObjectNode state() {
            ObjectNode out = positionData();
            out.put("kind", kind);
            out.put("playing", playing);
            out.put("track", track);
            out.put("repeat", repeat);
            out.put("shuffle", shuffle);
            out.put("clients", clients.size());
            return out;
        }
    }

    static class Pairing {
        final String token, seatId, opaqueUserId;
        int polls;
        boolean accepted;

        Pairing(String token, String seatId, String opaqueUserId) {
            this.token = token;
            this.seatId = seatId;
            this.opaqueUserId = opaqueUserId;
        }
    }

    // ---------------------------------------------------------------------------------------
    // helpers

    static void getAndHead(Javalin app, String path, Handler handler) {
        app.get(path, handler);
        app.head(path, handler);
    }

    static void sendWs(WsContext ctx, String text) {
        synchronized (ctx.session) {
            try {
                if (ctx.session.isOpen()) ctx.session.getRemote().sendString(text);
            } catch (Exception e) {
                System.out.println("websocket send failed: " + e);
            }
        }
    }

    JsonNode readJson(String name) throws Exception {
        return JSON.readTree(data.resolve(name).toFile());
    }

    static JsonNode parse(String text) {
        try {
            JsonNode node = text == null || text.trim().isEmpty() ? null : JSON.readTree(text);
            return node == null ? JSON.createObjectNode() : node;
        } catch (Exception e) {
            return JSON.createObjectNode();
        }
    }

    boolean isLanguage(String language) {
        for (JsonNode l : configuration.path("available_languages")) {
            if (l.path("language").asText().equals(language)) return true;
        }
        return false;
    }

    String language(Context ctx) {
        String language = ctx.queryParam("language");
        return isLanguage(language) ? language : defaultLanguage;
    }

    // an object keyed only by language codes is one localized value (language null: none is);
    // "_comment" keys are dropped
    JsonNode localize(JsonNode node, String language) {
        if (node.isObject()) {
            boolean localized = language != null && node.size() > 0;
            for (Iterator<String> names = node.fieldNames(); names.hasNext(); ) {
                localized &= isLanguage(names.next());
            }
            if (localized) return node.has(language) ? node.get(language) : node.has(defaultLanguage) ? node.get(defaultLanguage) : node.elements().next();
            ObjectNode out = JSON.createObjectNode();
            node.fields().forEachRemaining(e -> {
                if (!e.getKey().equals("_comment")) out.set(e.getKey(), localize(e.getValue(), language));
            });
            return out;
        }
        if (node.isArray()) {
            ArrayNode out = JSON.createArrayNode();
            node.forEach(e -> out.add(localize(e, language)));
            return out;
        }
        return node;
    }

    boolean isSeries(JsonNode item) {
        return "BoxedEpisode".equals(item.path("type").asText()) || "SingleEpisode".equals(item.path("type").asText());
    }

    boolean hasGenre(JsonNode item, String genre) {
        for (JsonNode g : item.path("genres")) {
            if (g.path("name").asText().equalsIgnoreCase(genre)) return true;
        }
        return false;
    }

    // episode ids of a series, in episode order; season -1 means all seasons
    List<String> episodes(String seriesId, int season) {
        List<String> out = new ArrayList<>();
        media.fields().forEachRemaining(e -> {
            if (e.getValue().path("series").asText().equals(seriesId) && (season < 0 || e.getValue().path("season").asInt() == season)) {
                out.add(e.getKey());
            }
        });
        out.sort((a, b) -> Integer.compare(media.get(a).path("episode_number").asInt(), media.get(b).path("episode_number").asInt()));
        return out;
    }

    static String mediaUrl(String id, String language) {
        return "{base}/api/media/" + id + "?language=" + language;
    }

    static ObjectNode link(String href, boolean templated) {
        ObjectNode link = JSON.createObjectNode();
        link.put("href", href);
        link.put("templated", templated);
        return link;
    }

    static ObjectNode links(String name, String href, boolean templated) {
        ObjectNode links = JSON.createObjectNode();
        links.set(name, link(href, templated));
        return links;
    }

    void json(Context ctx, JsonNode node) throws Exception {
        json(ctx, node, defaultLanguage);
    }

    // links in the data and in answers are written as {base}/... and become absolute here; seat
    // links name the aircraft's seat-link host, which the app rewrites to its pairing domain
    void json(Context ctx, JsonNode node, String language) throws Exception {
        String host = ctx.host() == null ? "127.0.0.1:" + ctx.port() : ctx.host();
        ctx.contentType(JSON_TYPE).result(JSON.writeValueAsString(node)
                .replace("{base}", "http://" + host).replace("{ws}", "ws://" + host).replace("{lang}", language)
                .replace("{seatlink}", "http://seatlink.example:" + ctx.port()));
    }

    static void notFound(Context ctx, String reason) {
        ctx.status(404).contentType(JSON_TYPE).result("{\"reason\":\"" + reason.replace("\"", "'") + "\"}");
    }

    static String contentType(String name) {
        String n = name.toLowerCase();
        return n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") ? "image/jpeg" : n.endsWith(".wav") ? "audio/wav"
                : n.endsWith(".mp3") ? "audio/mpeg" : n.endsWith(".pdf") ? "application/pdf" : n.endsWith(".mp4") ? "video/mp4"
                : n.endsWith(".html") ? "text/html;charset=utf-8" : n.endsWith(".json") ? JSON_TYPE : "application/octet-stream";
    }

    static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
