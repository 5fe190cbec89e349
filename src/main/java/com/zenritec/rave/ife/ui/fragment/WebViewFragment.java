/*
 * Shows the page from getUrl() in a WebView the fragment builds itself, after first sending the
 * Boolean request from createRequest() through ApiClient. onActivityCreated() chooses the path:
 * when loading is not allowed nothing is sent; subclasses reporting supportsWebView() on devices
 * before KitKat get the unsupported message; an empty URL or a failed request shows the fallback;
 * and any response calls loadWebView(). The WebView field outlives the fragment's view: it is
 * detached in onDestroyView(), added again on the next load, blanked in onPause(), reloaded in
 * onResume(), and released in onDestroy() together with the tagged request.
 */
package com.zenritec.rave.ife.ui.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import timber.log.Timber;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.lufthansa.secondscreen.R;
import com.zenritec.rave.ife.core.ApiClient;
import com.zenritec.rave.ife.loaders.HeadBooleanRequest;
import com.zenritec.rave.ife.util.FontHelper;
import com.zenritec.rave.ife.util.KeyboardUtils;
import com.zenritec.rave.ife.view.RaveTextView;

/**
 * Fragment to display web view content from provided url.
 */
public abstract class WebViewFragment extends CategoryFragment {

    /**
     * Tag used both to enqueue the URL check and to cancel it in onDestroy().
     */
    public static final String TAG = WebViewFragment.class.getSimpleName();

    private FrameLayout webContainer;
    private ProgressBar loadingBar;
    private RaveTextView unsupportedView;
    protected WebView webView;
    /**
     * Starts as getUrl() and is replaced by the WebView's current URL on each pause.
     */
    private String pageUrl;

    /**
     * Hides the progress bar in both cases, and no web view is built.
     */
    private void showFallback() {
        // The message shows only while shouldShowFailureMessage() allows it.
        if (shouldShowFailureMessage()) {
            FontHelper.showToast(getLoadingFailedMessage(), getContext());
        }
        loadingBar.setVisibility(View.GONE);
    }

    @SuppressLint({"SetJavaScriptEnabled", "SdCardPath"})
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void loadWebView(Bundle savedInstanceState) {
        loadingBar.setVisibility(View.GONE);
        // Built only once per fragment; later calls reuse it and at most restore saved state.
        if (webView == null) {
            webView = new WebView(getActivity().getApplicationContext());
            webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            webView.setWebViewClient(new WebViewClient());
            webView.setWebChromeClient(new WebChromeClient());
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            webView.setScrollbarFadingEnabled(true);
            webView.getSettings().setSupportZoom(false);
            webView.getSettings().setBuiltInZoomControls(false);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setDatabaseEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            webView.setBackgroundColor(Color.TRANSPARENT);
            // before KitKat the database path is set explicitly
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                webView.getSettings().setDatabasePath("/data/data/" + getActivity().getPackageName() + "/databases/");
            } else {
                // Remote content debugging is on only when the app carries the debuggable flag.
                WebView.setWebContentsDebuggingEnabled((getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            }
            // A newly built view loads pageUrl only when loading is allowed; a reused one is
            // reloaded by onResume().
            if (isLoadAllowed()) {
                webView.loadUrl(pageUrl);
            }
        } else if (savedInstanceState != null) {
            // Restores what onSaveInstanceState() wrote into the bundle.
            webView.restoreState(savedInstanceState);
        }
        if ((webView != null) && (webContainer != null)) {
            // Added again on every load; onDestroyView() removes it first because a view can have only one
            // parent.
            webContainer.addView(webView);
        }
    }

    protected abstract int getLayoutResId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(getLayoutResId(), container, false);
        webContainer = (FrameLayout) v.findViewById(R.id.ra_web_view_placeholder);
        loadingBar = (ProgressBar) v.findViewById(R.id.ra_web_view_progress);
        unsupportedView = (RaveTextView) v.findViewById(R.id.ra_remote_not_supported);
        return v;
    }

    /**
     * Subclasses can swap the check request; the Boolean result is not inspected, since any
     * response leads to loadWebView().
     */
    protected Request<Boolean> createRequest(final String url, Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
        return new HeadBooleanRequest(url, listener, errorListener);
    }

    /**
     * Subclasses return true to get the unsupported message instead of a web view on devices
     * before KitKat.
     */
    protected boolean supportsWebView() {
        return false;
    }

    protected abstract String getUrl();

    protected abstract String getLoadingFailedMessage();

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadingBar.setVisibility(View.VISIBLE);
        pageUrl = getUrl();
        // Keeps the spinner hidden and sends no request.
        if (!isLoadAllowed()) {
            loadingBar.setVisibility(View.GONE);
            Timber.i("Loading is not allowed currently.");
        } else if (supportsWebView() && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Show fallback for API < KitKat
            webContainer.setVisibility(View.GONE);
            loadingBar.setVisibility(View.GONE);
            if (unsupportedView != null) {
                unsupportedView.setVisibility(View.VISIBLE);
            }
        } else {
            if (!TextUtils.isEmpty(pageUrl)) {
                Request<Boolean> request = createRequest(pageUrl, new Response.Listener<Boolean>() {
                    @Override
                    public void onResponse(Boolean response) {
                        loadWebView(savedInstanceState);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Timber.w("mUrl[%s] could not be loaded. Error: %s", pageUrl, error.getMessage());
                        showFallback();
                    }
                });
                // Tagged so onDestroy() can cancel it and no late callback builds the view after teardown.
                ApiClient.enqueueTagged(request, TAG);
            } else {
                Timber.w("empty mUrl could not be loaded.");
                showFallback();
            }
        }
    }

    /**
     * Default allows loading; the same check gates the request, the first load and the reload on
     * resume.
     */
    protected boolean isLoadAllowed() {
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // keep the web view state in the bundle
        if (webView != null) {
            webView.saveState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        if ((webContainer != null) && (webView != null)) {
            webContainer.removeView(webView);
            webContainer = null;
        }
        super.onDestroyView();
    }

    protected abstract boolean shouldShowFailureMessage();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (webView != null) {
            webView.dispatchConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            // Reloads the page that onPause() blanked, using the URL saved there.
            if (!TextUtils.isEmpty(pageUrl) && isLoadAllowed()) {
                webView.loadUrl(pageUrl);
            }
        }
        // host is used without a null check, so the attached context must implement
        // CategoryListener.
        host.onCategoryChanged(category);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            // Keeps the URL the user reached so onResume() reloads that one instead of the first URL.
            pageUrl = webView.getUrl();
            // unload the page content
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        }
    }

    @Override
    public void onDestroy() {
        ApiClient.cancelAll(TAG);
        if (getActivity() != null) {
            // Dismisses the keyboard only while the activity is still reachable.
            KeyboardUtils.hideKeyboard(getActivity());
        }
        if (webView != null) {
            // unload the page content
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView = null;
        }
        super.onDestroy();
    }
}
