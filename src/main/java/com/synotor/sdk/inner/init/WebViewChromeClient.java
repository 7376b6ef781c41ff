package com.synotor.sdk.inner.init;

import android.webkit.WebChromeClient;

/**
 * The chrome client of the SDK's web views (the default behaviour).
 */
public final class WebViewChromeClient extends WebChromeClient {
}
