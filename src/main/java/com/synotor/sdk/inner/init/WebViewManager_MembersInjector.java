/*
 * Dagger members injector for WebViewManager: injectMembers fills jsInterface from its provider,
 * which the WebViewManager constructor needs before configureWebView exposes it as NativeBridge. A
 * null target raises NullPointerException, and create is a static factory for the same object.
 */
package com.synotor.sdk.inner.init;

import com.synotor.sdk.inner.bridge.JSInterface;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class WebViewManager_MembersInjector implements MembersInjector<WebViewManager> {
    private final Provider<JSInterface> jsInterfaceProvider;

    public WebViewManager_MembersInjector(Provider<JSInterface> mJsInterfaceProvider) {
        // Checked only when Java assertions are enabled; otherwise a null provider fails later, in
        // injectMembers.
        assert mJsInterfaceProvider != null;
        this.jsInterfaceProvider = mJsInterfaceProvider;
    }

    public void injectMembers(WebViewManager instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        } else {
            instance.jsInterface = this.jsInterfaceProvider.get();
        }
    }

    public static MembersInjector<WebViewManager> create(Provider<JSInterface> mJsInterfaceProvider) {
        return new WebViewManager_MembersInjector(mJsInterfaceProvider);
    }
}
