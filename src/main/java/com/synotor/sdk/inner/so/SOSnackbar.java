/*
 * Shows one BridgeDataPojo's HTML in a WebView inflated into a host ViewGroup, and slides it in
 * from the bottom once the page has loaded. It can end in two ways. If the host detaches from its
 * window, a user-closed event is posted with the close id and the overlay is dismissed at once. A
 * matching library close event instead slides the WebView out and dismisses it when the animation
 * ends, without posting anything.
 */
package com.synotor.sdk.inner.so;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.synotor.sdk.R;
import com.synotor.sdk.api.SynoTor;
import com.synotor.sdk.inner.init.WebViewManager;
import com.synotor.sdk.inner.pojo.BridgeDataPojo;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Overlay added as a child of the given ViewGroup. It registers on the bus and on the parent's
 * attach state at construction and unregisters from both only in dismiss.
 */
public final class SOSnackbar implements View.OnAttachStateChangeListener, ISO {
    // region Members
    private volatile boolean dismissed = false;

    private final WebViewManager webViewManager;
    private final String dataId;
    private final String closeEvent;
    private final ViewGroup parent;
    private final RelativeLayout snackbarView;
    /**
     * Held weakly; the animations load their resources through it.
     */
    private final WeakReference<Context> contextRef;
    // endregion

    //region LIFECYCLE
    public SOSnackbar(ViewGroup root, BridgeDataPojo data, String onClose) {
        SynoTor.getInstance().getBus().register(this);
        parent = root;
        contextRef = new WeakReference<>(root.getContext());
        dataId = data.getId();
        closeEvent = onClose;
        // Inflated with attachToRoot false so the parent's layout params apply, and added
        // explicitly below once the WebView has its client and content.
        snackbarView = (RelativeLayout) LayoutInflater.from(contextRef.get()).inflate(R.layout.applet_so_snackbar, parent, false);
        WebView webView = (WebView) snackbarView.findViewById(R.id.snackWebView);
        webViewManager = new WebViewManager(webView);

        webViewManager.getWebView().setWebViewClient(new ViewClient());
        webViewManager.loadContent(data.getId(), data.getHtml());

        parent.addView(snackbarView);
        // Listening on the parent ties the overlay's lifetime to the host, so leaving the window
        // ends it through onViewDetachedFromWindow.
        parent.addOnAttachStateChangeListener(this);
    }
    //endregion

    //region ViewClient
    private class ViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            view.startAnimation(AnimationUtils.loadAnimation(contextRef.get(), R.anim.slide_in_at_bottom));
        }

    }
    //endregion

    //region Destroy
    @Override
    public void onViewAttachedToWindow(View v) {
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        // Only this path reports a user close, and the event goes out before dismiss unregisters
        // from the bus.
        SynoTor.getInstance().getBus().post(new SOClosedByUserEvent(closeEvent));
        dismiss();
    }

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventClosedByLib(SOClosedByLibEvent event) {
        if (event.getId().equals(dataId) || event.getId().equals("close.all.sos")) {
            // The slide-out runs on the WebView and dismiss follows in onAnimationEnd, so the
            // views stay attached until the animation finishes.
            animateOut();
        }
    }

    private void animateOut() {
        Animation anim = AnimationUtils.loadAnimation(contextRef.get(), R.anim.slide_out_at_bottom);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                dismiss();
            }

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        webViewManager.getWebView().startAnimation(anim);
    }

    /**
     * The dismissed flag keeps detach and a library close from both unregistering, removing views
     * and destroying the WebView; once dismissed, a later detach of the parent reports nothing.
     */
    private void dismiss() {
        if (!dismissed) {
            dismissed = true;
            SynoTor.getInstance().getBus().unregister(this);
            parent.removeOnAttachStateChangeListener(this);
            // Children are cleared before the container is removed, and the WebView is destroyed
            // last, once it is out of the hierarchy.
            snackbarView.removeAllViews();
            parent.removeView(snackbarView);
            webViewManager.destroy();
        }
    }
    //endregion
}
