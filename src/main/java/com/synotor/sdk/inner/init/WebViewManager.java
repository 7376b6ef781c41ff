/*
 * Wraps one WebView set up for script-driven use: JavaScript, DOM storage, app cache and databases
 * on, a chrome client, the injected JSInterface exposed to pages as NativeBridge, and a
 * transparent background. Callers load HTML or run script through it and must call destroy when
 * done, which removes the bridge, detaches the view and destroys it.
 */
package com.synotor.sdk.inner.init;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.synotor.sdk.api.SynoTor;
import com.synotor.sdk.inner.bridge.JSInterface;

import javax.inject.Inject;

public final class WebViewManager {

    @Inject
    JSInterface jsInterface;

    private WebView webView;

    /**
     * Without layout params the view is sized 0 by 0, so it takes no screen space.
     */
    public WebViewManager(Context context, @Nullable LinearLayout.LayoutParams layoutParams) {
        this(createWebView(context, layoutParams));
    }

    public WebViewManager(WebView webView) {
        // Injection comes before configureWebView, which registers jsInterface with the page.
        SynoTor.getInstance().getSynoTorComponent().inject(this);
        this.webView = webView;
        configureWebView();
    }

    private final static WebView createWebView(Context context, @Nullable LinearLayout.LayoutParams layoutParams) {
        WebView result = new WebView(context);
        if (layoutParams != null) {
            result.setLayoutParams(layoutParams);

        } else {
            result.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
        }
        return result;
    }

    private void configureWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // The database path is set only before KitKat, and only when databases were not already
        // enabled.
        if (!webSettings.getDatabaseEnabled()) {
            webSettings.setDatabaseEnabled(true);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                final String DATABASE_PATH = "/data/data/" + webView.getContext().getPackageName() + "/databases/";
                webSettings.setDatabasePath(DATABASE_PATH);
            }
        }

        webView.setWebChromeClient(new WebViewChromeClient());
        webView.addJavascriptInterface(jsInterface, "NativeBridge");
        webView.setBackgroundColor(ContextCompat.getColor(webView.getContext(), android.R.color.transparent));
    }

    public WebView getWebView() {
        return this.webView;
    }

    public void evaluateJavascript(String javascript) {
        // Runs script by loading a javascript: URL, which works on every API level but returns no
        // result to the caller.
        webView.loadUrl("javascript: " + javascript);
    }

    /**
     * @param base path appended to "http://localhost/" to form the base URL
     */
    public void loadContent(String base, String html) {
        // With an empty base the page's base URL is the localhost root, so relative URLs and the
        // page origin resolve against it.
        webView.loadDataWithBaseURL("http://localhost/" + base, html, "text/html", "UTF-8", null);
    }

    public void loadHtmlContent(String html) {
        loadContent("", html);
    }

    /**
     * Order matters: the bridge is removed first so pages can no longer call it, the view is
     * detached from any parent, then destroyed; a null webView makes this a no-op.
     */
    public final void destroy() {
        if (webView != null) {
            webView.removeJavascriptInterface("NativeBridge");
            webView.removeAllViews();
            ViewParent parent = webView.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(webView);
            }
            webView.destroy();
        }
    }
}
