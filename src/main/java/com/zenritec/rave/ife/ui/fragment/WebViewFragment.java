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

import a.a.a_2;
import com.a.a.m;
import com.a.a.o;
import com.a.a.t;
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

    public static final String TAG = WebViewFragment.class.getSimpleName();

    private FrameLayout webContainer;
    private ProgressBar loadingBar;
    private RaveTextView unsupportedView;
    protected WebView webView;
    private String pageUrl;

    private void showFallback() {
        // The loading bar is hidden here only for fragments that require cookies.
        if (requiresCookies()) {
            FontHelper.apply(getCookieDomain(), j());
            loadingBar.setVisibility(View.GONE);
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "SdCardPath"})
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void loadWebView(Bundle savedInstanceState) {
        loadingBar.setVisibility(View.GONE);
        if (webView == null) {
            webView = new WebView(k().getApplicationContext());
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
                webView.getSettings().setDatabasePath("/data/data/" + k().getPackageName() + "/databases/");
            } else {
                // Remote debugging follows the app's debuggable flag.
                WebView.setWebContentsDebuggingEnabled((k().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            }
            if (isLoadAllowed()) {
                // Loads pageUrl only on creation; a reused view keeps its page.
                webView.loadUrl(pageUrl);
            }
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
        if ((webView != null) && (webContainer != null)) {
            // Added again on every load; h() removes it first because a view can have only one
            // parent.
            webContainer.addView(webView);
        }
    }

    protected abstract int getLayoutResId();

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.a(inflater, container, savedInstanceState);
        View v = inflater.inflate(getLayoutResId(), container, false);
        webContainer = (FrameLayout) v.findViewById(R.id.ra_web_view_placeholder);
        loadingBar = (ProgressBar) v.findViewById(R.id.ra_web_view_progress);
        unsupportedView = (RaveTextView) v.findViewById(R.id.ra_remote_not_supported);
        return v;
    }

    protected m<Boolean> createRequest(final String url, o.b<Boolean> listener, o.a_2 errorListener) {
        return new HeadBooleanRequest(url, listener, errorListener);
    }

    protected boolean supportsWebView() {
        // Default false, so the pre-KitKat fallback runs only in subclasses that override this.
        return false;
    }

    protected abstract String getUrl();

    protected abstract String getCookieDomain();

    @Override
    public void d(final Bundle savedInstanceState) {
        super.d(savedInstanceState);
        loadingBar.setVisibility(View.VISIBLE);
        pageUrl = getUrl();
        if (!isLoadAllowed()) {
            loadingBar.setVisibility(View.GONE);
            a_2.c("Loading is not allowed currently.");
        } else if (supportsWebView() && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Show fallback for API < KitKat
            webContainer.setVisibility(View.GONE);
            loadingBar.setVisibility(View.GONE);
            if (unsupportedView != null) {
                unsupportedView.setVisibility(View.VISIBLE);
            }
        } else {
            // The URL is first checked by a request tagged TAG, and the WebView loads only after
            // it succeeds; an error or an empty URL falls back instead.
            if (!TextUtils.isEmpty(pageUrl)) {
                m<Boolean> request = createRequest(pageUrl, new o.b<Boolean>() {
                    @Override
                    public void a(Boolean response) {
                        loadWebView(savedInstanceState);
                    }
                }, new o.a_2() {
                    @Override
                    public void a(t error) {
                        a_2.d("mUrl[%s] could not be loaded. Error: %s", pageUrl, error.getMessage());
                        showFallback();
                    }
                });
                // Tagged so w() can cancel it and no late callback builds the view after teardown.
                ApiClient.enqueueTagged(request, TAG);
            } else {
                a_2.d("empty mUrl could not be loaded.");
                showFallback();
            }
        }
    }

    protected boolean isLoadAllowed() {
        return true;
    }

    @Override
    public void e(Bundle outState) {
        // keep the web view state in the bundle
        if (webView != null) {
            webView.saveState(outState);
        }
        super.e(outState);
    }

    @Override
    public void h() {
        // Detach so the kept WebView can be added to a new container later.
        if ((webContainer != null) && (webView != null)) {
            webContainer.removeView(webView);
            webContainer = null;
        }
        super.h();
    }

    protected abstract boolean requiresCookies();

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (webView != null) {
            webView.dispatchConfigurationChanged(newConfig);
        }
    }

    @Override
    public void u() {
        super.u();
        if (webView != null) {
            if (!TextUtils.isEmpty(pageUrl) && isLoadAllowed()) {
                webView.loadUrl(pageUrl);
            }
        }
        host.onCategoryChanged(category);
    }

    @Override
    public void v() {
        super.v();
        if (webView != null) {
            // Keeps the URL the user reached so u() reloads that one instead of the first URL.
            pageUrl = webView.getUrl();
            // unload the page content
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
        }
    }

    @Override
    public void w() {
        // Cancel before clearing webView so a pending request callback cannot create a new one.
        ApiClient.cancelAll((Object) TAG);
        if (k() != null) {
            KeyboardUtils.hideKeyboard(k());
        }
        if (webView != null) {
            // unload the page content
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            // Dropped so the next load builds a fresh WebView.
            webView = null;
        }
        super.w();
    }
}
