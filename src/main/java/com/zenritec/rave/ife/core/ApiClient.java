/*
 * Wraps two Volley request queues behind a lazily created singleton. The general queue sends URLs
 * unchanged, while the pairing queue rewrites seat-link hosts onto the pairing domain from
 * ServerConfig. Creating the instance also replaces the process-wide HttpsURLConnection hostname
 * verifier with one that additionally requires the host to appear in trustedHosts. The static
 * enqueue, cancel and isOnline helpers go through peekInstance, so getInstance(context) must have
 * run first. After a request error, onRequestError may start one ConfigurationRequest at a time to
 * fetch a new opaque user id, which is stored both in the configuration and in the cached field
 * that getOpaqueUserId reads.
 */
package com.zenritec.rave.ife.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.minoza.axdroid.library.util.DeviceUtils;
import com.zenritec.rave.ife.application.App;
import com.zenritec.rave.ife.config.ServerConfig;
import com.zenritec.rave.ife.model.ConfigurationModel;
import com.zenritec.rave.ife.loaders.ConfigurationRequest;
import com.zenritec.rave.ife.util.RequestBodies;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import timber.log.Timber;

/**
 * Handles the API interaction related tasks for the application.
 *
 */
public class ApiClient {

    /**
     * The verifier matches these entries by exact string equality against the hostname it is
     * given, with no wildcard or suffix matching.
     */
    private final static List<String> trustedHosts = new ArrayList<>();

    static {
        trustedHosts.add("172.16.252.1");
        trustedHosts.add("172.16.1.1");
        trustedHosts.add("10.0.7.77");
        trustedHosts.add("10.0.7.78");
        trustedHosts.add("10.0.7.79");
        trustedHosts.add("sdk.hockeyapp.net");

        trustedHosts.add("content1.example");
        trustedHosts.add("content2.example");
        trustedHosts.add("content3.example");
        trustedHosts.add("content3.example:11015");
        trustedHosts.add("content4.example");
        trustedHosts.add("content4.example:11015");
        trustedHosts.add("content5.example");
        trustedHosts.add("content5.example:11015");
        trustedHosts.add("content6.example");
        trustedHosts.add("content7.example");
        trustedHosts.add("content8.example");
        trustedHosts.add("content8.example:11015");
        trustedHosts.add("content9.example");

        trustedHosts.add("seatlink.example");
        trustedHosts.add("seatlink1.example");
        trustedHosts.add("seatlink2.example");
        trustedHosts.add("seatlink3.example");
    }

    private static ApiClient instance;

    private RequestQueue requestQueue;
    private RequestQueue pairingQueue;
    private ConfigurationModel configuration;
    /**
     * Stays at this default until setApiVersion replaces it.
     */
    private String apiVersion = "2.1";
    private String cachedOpaqueUserId;
    /**
     * Set just before a re-request is queued and cleared by both of its listeners, so a burst of
     * failing requests starts at most one re-request at a time.
     */
    private boolean reauthInProgress = false;

    private ApiClient(Context context) {

        //create queue for remote requests
        this.requestQueue = Volley.newRequestQueue(context,
                new HurlStack(
                        new HurlStack.UrlRewriter() {
                            @Override
                            public String rewriteUrl(String originalUrl) {
                                return originalUrl;
                            }
                        },
                        (SSLSocketFactory) SSLSocketFactory.getDefault()
                ));

        //restrict hostname verification to trusted hosts
        installHostnameVerifier();

        // The pairing queue shares this context but gets its own HurlStack, so its URL rewriter
        // never affects requests on the general queue.
        initPairingQueue(context);
    }

    /**
     * Returns the field as is and never creates the instance, unlike getInstance, so it is null
     * until getInstance has been called once.
     */
    public static ApiClient peekInstance() {
        return instance;
    }

    /**
     * The first call creates the client and fixes the context its queues use; later calls ignore
     * their context argument.
     */
    public static ApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApiClient(context);
        }

        return instance;
    }

    public static <T> void enqueue(Request<T> request) {
        enqueueTagged(request, null);
    }

    public static <T> void enqueueTagged(Request<T> request, Object tag) {
        peekInstance().enqueueInternal(request, tag);
    }

    public static void cancelAll(Object tag) {
        peekInstance().cancelByTag(tag);
    }

    /**
     * Like enqueueTagged, but on the pairing queue, which rewrites seat-link hosts.
     */
    public static <T> void enqueuePairingRequest(Request<T> request, Object tag) {
        // Unlike enqueueInternal, this sets the tag even when it is null, which replaces any tag
        // the request already had.
        request.setTag(tag);
        peekInstance().pairingQueue.add(request);
    }

    /**
     * A null tag leaves any tag already set on the request in place.
     */
    private void enqueueInternal(Request<?> request, Object tag) {
        if (tag != null) {
            request.setTag(tag);
        }

        this.requestQueue.add(request);
    }

    private void cancelByTag(final Object tag) {
        this.requestQueue.cancelAll(
                new RequestQueue.RequestFilter() {
                    @Override
                    public boolean apply(Request<?> request) {
                        // The tag passed to cancelAll must be non-null because equals is called on
                        // it; requests without a tag never match.
                        return tag.equals(request.getTag());
                    }
                });

        // cancel on the pairing queue as well
        if (pairingQueue != null) {
            this.pairingQueue.cancelAll(
                    new RequestQueue.RequestFilter() {
                        @Override
                        public boolean apply(Request<?> request) {
                            return tag.equals(request.getTag());
                        }
                    });
        }
    }

    public static boolean isOnline(Context context) {
        return peekInstance().hasActiveNetwork(context);
    }

    private String buildLanguageHeader() {
        // The body combines the current API language, whether the device counts as a tablet, and
        // the fixed string "3.7.15".
        return RequestBodies.buildConfigurationBody(App.getAppState().getLanguage().apiLanguage,
                DeviceUtils.isTablet(App.getAppContext()), "3.7.15");
    }

    private void reauthenticate(VolleyError error, final String localizedConfigUrl, final String brandingUrl, final String langHeader) {
        // Runs only for a NoConnectionError or a 401 status, only when no re-request is pending, and only
        // when a configuration is set.
        if ((error instanceof NoConnectionError || error instanceof AuthFailureError && error.networkResponse.statusCode == 401) && !this.reauthInProgress && this.configuration != null) {
            // Both copies of the id are cleared before the re-request, so getOpaqueUserId returns
            // null until a successful response fills them again.
            this.cachedOpaqueUserId = null;
            this.configuration.opaqueUserId = null;

            ConfigurationRequest request = new ConfigurationRequest(
                    localizedConfigUrl,
                    brandingUrl,
                    langHeader,
                    new Response.Listener<ConfigurationModel>() {
                        @Override
                        public void onResponse(final ConfigurationModel response) {
                            if (response != null && !TextUtils.isEmpty(response.opaqueUserId)) {
                                Timber.i("Setting opaqueUserId to: %s", response.opaqueUserId);
                                configuration.opaqueUserId = response.opaqueUserId;
                                cachedOpaqueUserId = configuration.opaqueUserId;
                            } else {
                                Timber.w("re-request for user opaque id failed. response is null of opaque id is empty.");
                            }

                            reauthInProgress = false;
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Timber.w("re-request for user opaque id failed with error: %s", error.getMessage());
                            reauthInProgress = false;
                        }
                    }
            );

            // Tagged with the class's simple name, so a caller can cancel a pending re-request
            // with cancelAll using that string.
            request.setTag(ConfigurationRequest.class.getSimpleName());

            // The flag is set before the request is queued, so an error that arrives while it is
            // pending is ignored by the guard above.
            this.reauthInProgress = true;

            // The re-request goes on the general queue, so its URLs are not rewritten.
            requestQueue.add(request);
        }
    }

    //initialize new RequestQueue to reach pairing services
    private void initPairingQueue(Context context) {
        pairingQueue = Volley.newRequestQueue(
                context, new HurlStack(
                        new HurlStack.UrlRewriter() {
                            @Override
                            public String rewriteUrl(String originalUrl) {
                                // Only URLs that contain one of the two seat-link hosts are
                                // rewritten; all other URLs pass through unchanged.
                                if (originalUrl.contains("seatlink.example") || originalUrl.contains("seatlink-legacy.example")) {
                                    try {
                                        URL pairingDomain = new URL(ServerConfig.getPairingDomain());
                                        URL oldPairingUrl = new URL(originalUrl);

                                        String newUrl = originalUrl.replace("seatlink.example",
                                                pairingDomain.getHost()).replace("seatlink-legacy.example",
                                                pairingDomain.getHost());

                                        int desiredPort = pairingDomain.getPort();
                                        int oldPort = oldPairingUrl.getPort();
                                        if (oldPort != desiredPort) {
                                            // A missing port reads as -1, so the port after the host is
                                            // dropped or added whole.
                                            newUrl = newUrl.replace("//" + pairingDomain.getHost() + (oldPort == -1 ? "" : ":" + oldPort),
                                                    "//" + pairingDomain.getHost() + (desiredPort == -1 ? "" : ":" + desiredPort));
                                        }

                                        return newUrl;
                                    } catch (MalformedURLException e) {
                                        // If either URL cannot be parsed, the error is printed and
                                        // the code falls through to return the original URL.
                                        e.printStackTrace();
                                    }
                                }

                                return originalUrl;
                            }
                        },
                        (SSLSocketFactory) SSLSocketFactory.getDefault()
                )
        );
    }

    private boolean hasActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns true whenever any active network info exists; the connected state of that
        // network is not checked.
        if (cm.getActiveNetworkInfo() != null) {
            return true;
        }
        return false;
    }

    /**
     * Installs a default hostname verifier, which accepts only hosts that pass the default
     * verification and are contained in the trusted host list.
     */
    private void installHostnameVerifier() {
        // Reads the verifier that is current when this runs, so the new verifier wraps whatever
        // was the default at that point.
        HostnameVerifier originalVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        // Create a new hostname verifier that checks the host again
        HostnameVerifier hostnameVerifier = new HostnameVerifier() {
            HostnameVerifier defaultVerifier = originalVerifier;

            @Override
            public boolean verify(String hostname, SSLSession session) {

                // Both checks must pass. A host that is in the list but fails the default check is
                // rejected, and so is a host that passes the check but is missing from the list.
                boolean result = defaultVerifier.verify(hostname, session) && trustedHosts.contains(hostname);
                Timber.d("hostname: %s and passed verification: %s", hostname, String.valueOf(result));
                return result;
            }
        };

        // Override current default
        HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
    }

    /**
     * Re-requests the opaque user id if the error indicates an authorization failure.
     */
    public void onRequestError(VolleyError error) {
        // The URLs and language header are built from the app state at the time of the error, then
        // handed to the singleton's reauthenticate.
        String localizedConfigUrl = ServerConfig.getLocalizedConfigUrl(App.getAppState().getLanguage().apiLanguage);
        String brandingUrl = ServerConfig.getBrandingUrl();
        String langHeader = buildLanguageHeader();
        ApiClient.peekInstance().reauthenticate(error, localizedConfigUrl, brandingUrl, langHeader);
    }

    public void setConfiguration(ConfigurationModel configuration) {
        this.configuration = configuration;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public String getApiVersion() {
        return this.apiVersion;
    }

    /**
     * Fills the cache lazily from the configuration, but only when the configuration's id is
     * non-empty, so an empty id still yields null.
     */
    public String getOpaqueUserId() {

        // fall back to the id from the configuration
        if (this.cachedOpaqueUserId == null && this.configuration != null) {
            if (!TextUtils.isEmpty(this.configuration.opaqueUserId)) {
                this.cachedOpaqueUserId = this.configuration.opaqueUserId;
            }
        }

        return this.cachedOpaqueUserId;
    }

    /**
     * Clears only the cache; the next getOpaqueUserId call refills it from the configuration if
     * that still holds an id.
     */
    public void clearOpaqueUserId() {
        this.cachedOpaqueUserId = null;
    }

    public ConfigurationModel getConfiguration() {
        return this.configuration;
    }
}
