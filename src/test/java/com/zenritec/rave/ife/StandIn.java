/*
 * Runs the app's server in a separate JVM on a free loopback port, started once and shared by
 * every test in this JVM, and drives Robolectric activities against it. start() launches the
 * process and waits for its listening line, and configure() writes the app's config.xml to point
 * at that port. launch() walks the screens from the launcher to the main screen through next(),
 * nextIntent() and start(), which keep each activity's controller in a weak map so a finished
 * screen can be torn down. waitFor() and settle() advance the main looper while letting request
 * threads run, and forgetEarlierTests() clears singletons that would carry one test's state into
 * the next.
 */
package com.zenritec.rave.ife;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.activity.LaunchActivity;
import com.zenritec.rave.ife.activity.LoginActivity;
import com.zenritec.rave.ife.activity.MainActivity;
import com.zenritec.rave.ife.activity.TermsActivity;
import com.zenritec.rave.ife.activity.base.MainScreenActivity;
import com.zenritec.rave.ife.config.ServerConfig;
import com.zenritec.rave.ife.core.ApiClient;
import com.zenritec.rave.ife.core.PlaybackManager;
import com.zenritec.rave.ife.model.CollectionItem;
import com.zenritec.rave.ife.model.Link;
import com.zenritec.rave.ife.service.RemotePlaybackService;
import com.zenritec.rave.ife.service.WebSocketService;

import com.android.volley.RequestQueue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Test support: the stand-in server in its own process on loopback (one per test JVM), the app's
 * config.xml pointing at it, and waiting on the main looper while requests run on their threads.
 */
public final class StandIn {

    /**
     * Port of the server process, set by the first start() and returned by every later call.
     */
    private static int port;
    /**
     * Null until the first start(), then kept for the JVM's lifetime, so all tests share one
     * server and any state that operator commands set on it.
     */
    private static Process process;
    /**
     * Controller of each activity made through start(), looked up by next() to tear down the
     * screen being left. Weak keys let activities that nothing else holds drop out of the map.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new WeakHashMap<>();

    private StandIn() {
    }

    /**
     * Synchronized, so concurrent callers start at most one process. A free port is found by
     * binding port 0 and closing the socket, then passed to the child, which binds it itself. The
     * child's output is echoed until a line containing "listening", so the method returns once the
     * server has announced itself; if the output ends first, readLine gives null and the port is
     * returned anyway.
     */
    public static synchronized int start() throws IOException {
        if (process == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            // The child uses the same Java installation and class path as this JVM, so it finds
            // the server classes on the test class path.
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                    "stubs.server.StandInServer", String.valueOf(port), "stubs/server/data")
                    .redirectErrorStream(true).start();
            // Destroys the server when the test JVM exits; no other code here stops it.
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = output.readLine()) != null && !line.contains("listening")) {
                System.out.println(line);
            }
            // Drains the rest of the child's output on its own thread, so the server's output is
            // still read and shown after this method returns.
            new Thread(() -> output.lines().forEach(System.out::println)).start();
        }
        return port;
    }

    /** Starts the server and writes the app's config.xml, pointing it at the server. */
    public static String configure(Context context) throws IOException {
        String host = "127.0.0.1:" + start();
        File file = new File(context.getExternalFilesDir(null), "config.xml");
        try (Writer writer = new FileWriter(file)) {
            writer.write("<RaveAndroidConfig><ServerUrl>" + host + "/api</ServerUrl>"
                    + "<ServerFallbackUrl>" + host + "/api</ServerFallbackUrl>"
                    + "<PairingDomain>http://" + host + "/pairing</PairingDomain>"
                    + "<ShouldUseTLS>false</ShouldUseTLS></RaveAndroidConfig>");
        }
        return "http://" + host;
    }

    /** Sends an operator command (such as "pa on") to the server. */
    public static void operator(String command) throws IOException {
        // start() makes sure the server is running before the command goes out.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + start() + "/operator").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream body = connection.getOutputStream()) {
            body.write(command.getBytes(StandardCharsets.UTF_8));
        }
        // Asking for the status code sends the request and waits for the answer; the code itself
        // is ignored, so a rejected command does not fail here.
        connection.getResponseCode();
        connection.disconnect();
    }

    /**
     * The app's singletons outlive a test's app, as they never outlive a process: the playback
     * manager is made anew, reading this app's saved state and holding no listener of an earlier
     * test's screens, and the requests still running for those screens are cancelled, so that
     * their answers reach none of them.
     */
    public static void forgetEarlierTests() {
        try {
            // A static field takes null as its target, so set(null, null) clears the instance for
            // the whole class.
            Field instance = PlaybackManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            // Both queues are read from the current ApiClient instance by reflection.
            for (String name : new String[] {"requestQueue", "pairingQueue"}) {
                Field queue = ApiClient.class.getDeclaredField(name);
                queue.setAccessible(true);
                RequestQueue requests = (RequestQueue) queue.get(ApiClient.peekInstance());
                // A queue not yet made is skipped.
                if (requests != null) {
                    // The filter accepts every request, so everything still queued or running is
                    // cancelled.
                    requests.cancelAll(request -> true);
                }
            }
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test at once instead of leaving earlier state
            // in place.
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper (its clock moving on) until the condition holds; fails after 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is in real time, not looper time, so the limit is 20 real seconds however
        // far the looper clock moves.
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        // Checked before any looper work, so a condition that already holds returns at once.
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            // Moves the main looper's clock 100 ms and runs whatever becomes due then, such as
            // posted answers or delayed work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // A real pause, so request threads and the server process can progress between
                // looper rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the app from its launcher to the main screen as a first-time user does (agreeing to the
     * terms, going on from the login screen), handing each screen reached to the consumer.
     */
    public static MainActivity launch(Consumer<Activity> screens) throws IOException {
        // config.xml is written before the launcher runs, so the app reads this server's address.
        configure(RuntimeEnvironment.getApplication());
        forgetEarlierTests();
        // The launcher is never handed to the consumer; only the screens after it are.
        Activity activity = start(new Intent(RuntimeEnvironment.getApplication(), LaunchActivity.class)).get();
        // Each round waits for the current screen to start its successor; screens other than terms
        // and login are expected to move on by themselves.
        while (!(activity instanceof MainActivity)) {
            activity = next(activity).get();
            screens.accept(activity);
            if (activity instanceof TermsActivity) {
                activity.findViewById(R.id.ra_terms_agree_button).performClick();
            } else if (activity instanceof LoginActivity) {
                activity.findViewById(R.id.ra_login_button).performClick();
            }
        }
        // Lets the main screen's own startup requests come back before the caller inspects it.
        settle(2000);
        return (MainActivity) activity;
    }

    /** Opens a title as a catalogue tap does, and waits for its details screen. */
    public static Fragment open(MainActivity main, long mediaId, String type) {
        // Only the type and the self link are set; every other field keeps its default.
        CollectionItem item = new CollectionItem();
        item.type = type;
        item.links = new HashMap<>();
        Link self = new Link();
        self.href = ServerConfig.getMediaUrl(mediaId);
        item.links.put("self", self);
        // Kept to tell the new details fragment from the one shown before the tap.
        Fragment before = main.getMainFragment();
        main.onItemClicked(item);
        // Done when the main fragment is a different object, is present and has its view created.
        waitFor(() -> main.getMainFragment() != before && main.getMainFragment() != null && main.getMainFragment().getView() != null);
        settle(1000);
        return main.getMainFragment();
    }

    /** What the stand-in answers to a GET of the URL. */
    public static String get(String url) throws IOException {
        // Reads the whole body as UTF-8; an error status makes openStream throw IOException.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper for a while, letting requests come back. */
    public static void settle(long millis) {
        // The end is in real time; each round of about 20 ms real sleep moves the looper clock 100
        // ms. As waitFor gives up after 20 s, a settle near or over 20 s fails with a timeout.
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Waits until the activity starts another one, then starts that one as the system would. */
    public static ActivityController<? extends Activity> next(Activity activity) {
        // Waits first, so the screen being left has already started its successor before it is
        // torn down.
        Intent intent = nextIntent(activity);
        // Removed whether or not the activity is finishing, so a screen left running is not torn
        // down by a later next().
        ActivityController<? extends Activity> finished = controllers.remove(activity);
        // Only a finishing activity with a recorded controller is destroyed; one built outside
        // start() has no controller and stays as it is.
        if (activity.isFinishing() && finished != null) {
            // the system ends a finished activity, and its fragments' pending requests with it
            finished.pause().stop().destroy();
        }
        return start(intent);
    }

    /** Waits until the activity starts another one, and gives its intent. */
    public static Intent nextIntent(Activity activity) {
        // A one-element array lets the lambda pass the found intent out.
        Intent[] started = new Intent[1];
        // getNextStartedActivity takes the intent off the shadow's list, so each started intent is
        // returned once; polling until non-null waits for the screen to start something.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Robolectric binds services to nothing: hands bindService the binder of a real instance. */
    public static <T extends Service> T bind(Class<T> type) {
        Application application = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(application, type);
        // A real, created instance, so its onBind returns a working binder.
        T service = Robolectric.buildService(type, intent).create().get();
        // Registers that binder for this intent, so a later bindService with an equal intent
        // connects to this instance.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(application, type), service.onBind(intent));
        return service;
    }

    @SuppressWarnings("unchecked")
    public static ActivityController<? extends Activity> start(Intent intent) {
        try {
            // The intent must name its component; the activity class is loaded from that name.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // Main screens bind these services while being set up, so the binders must be
            // registered before setup runs.
            if (MainScreenActivity.class.isAssignableFrom(type)) {
                bind(WebSocketService.class);
                bind(RemotePlaybackService.class);
            }
            // setup() takes the activity through create, start, post-create, resume and visible.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            // Recorded so a later next() can destroy this screen once it finishes.
            controllers.put(controller.get(), controller);
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
