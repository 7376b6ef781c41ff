/*
 * Activity that shows the HTML of one BridgeDataPojo in a WebView, either as a dialog-sized panel
 * or full screen when the view type asks for it. start passes the data and a close-event id
 * through the Intent, and onCreate reads them, picks the layout and sizes the WebView. The overlay
 * closes when the background is tapped or when the bus delivers a library close event for its id
 * or for all overlays. Every destroy posts a user-closed event that carries the close id.
 */
package com.synotor.sdk.inner.so;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.synotor.sdk.R;
import com.synotor.sdk.api.SynoTor;
import com.synotor.sdk.inner.di.SynoTorComponent;
import com.synotor.sdk.inner.global.base.BaseActivity;
import com.synotor.sdk.inner.init.WebViewManager;
import com.synotor.sdk.inner.pojo.BridgeDataPojo;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class SOAlert extends BaseActivity implements View.OnClickListener, ISO {
    // region Static

    public static void start(Activity activity, BridgeDataPojo data, String onClose) {
        Intent intent = new Intent(activity, SOAlert.class);
        // BridgeDataPojo travels as a Parcelable, so only the fields it writes to the parcel reach
        // onCreate.
        intent.putExtra("DATA", data);
        intent.putExtra("CLOSE", onClose);
        // Keeps the overlay out of the recent-apps list.
        intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(intent);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    // endregion

    // region Members
    private String dataId;
    /**
     * Close script id handed back in SOClosedByUserEvent from onDestroy; it stays null when the
     * activity ended early for lack of data.
     */
    private String closeEvent;

    private RelativeLayout rootLayout;
    private WebViewManager webViewManager;

    private int screenWidth;
    private int screenHeight;

    /**
     * Set in onCreate before createWebView, which reads it together with the screen sizes.
     */
    private boolean isFullScreen;

    // endregion

    @Override
    public void inject(SynoTorComponent component) {

    }

    @Override
    protected boolean shouldRegisterWithBus() {
        // Opts in to bus registration, which onEventClosedByLib depends on.
        return true;
    }

    //region LIFECYCLE

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        BridgeDataPojo data = getIntent().getParcelableExtra("DATA");
        // Without data there is nothing to show, so the activity ends before any view or WebView
        // is created; super.finish skips the fade-out of the root layout, which does not exist.
        if (data == null) {
            super.onCreate(savedInstanceState);
            super.finish();
            return;
        }
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;

        // view type 30 shows the overlay full screen
        isFullScreen = data.getViewType() == 30;
        if (!isFullScreen) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.applet_so_alert_dialog);
        } else {
            // The theme has to be set before super.onCreate, or the full-screen style would not
            // apply to the window.
            setTheme(R.style.SynoTor_AppTheme_SO_Full);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.applet_so_alert_full);
        }

        // The layout root is both the tap-to-close background and the WebView's container.
        rootLayout = (RelativeLayout) findViewById(R.id.bg);
        rootLayout.setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
        rootLayout.setOnClickListener(this);

        dataId = data.getId();
        closeEvent = getIntent().getStringExtra("CLOSE");
        // Must run after rootLayout and the screen metrics are set, because createWebView reads
        // them and adds the WebView to rootLayout.
        WebView webView = createWebView();
        webViewManager = new WebViewManager(webView);
        webViewManager.getWebView().setWebViewClient(new ViewClient(rootLayout));
        webViewManager.loadContent(dataId, data.getHtml());
    }

    @Override
    protected void onDestroy() {
        // webViewManager is null when onCreate returned early, hence the check; the closed event
        // is posted in both cases.
        if (webViewManager != null) webViewManager.destroy();
        SynoTor.getInstance().getBus().post(new SOClosedByUserEvent(closeEvent));
        super.onDestroy();
    }
    //endregion

    //region WebView

    private static class ViewClient extends WebViewClient {
        private final WeakReference<ViewGroup> viewRef;

        public ViewClient(ViewGroup view) {
            super();
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void onPageFinished(final WebView view, String url) {
            super.onPageFinished(view, url);
            // Fades in the container once the page has loaded, and when that animation starts the
            // WebView gets its own fade-in too. viewRef holds the layout weakly so the client does
            // not keep it alive.
            Animation anim = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    Animation fadein = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in);
                    view.startAnimation(fadein);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            viewRef.get().startAnimation(anim);
        }
    }

    private WebView createWebView() {
        final ViewGroup.LayoutParams webViewLayoutParams;
        if (!isFullScreen) {
            final boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
            // Uses the screen's shorter side as the width base, since in landscape the display
            // height is the portrait width. Example: a 1080x1920 phone gives 0.8 × 1080 = 864 px
            // in either orientation, while a tablet uses 0.4.
            int portraitWidth = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? screenHeight
                    : screenWidth;
            float widthPercent = isTablet ? 0.4f : 0.8f;

            webViewLayoutParams = new ViewGroup.LayoutParams((int) (widthPercent * portraitWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            webViewLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        WebView webView = new WebView(getApplicationContext());
        webView.setLayoutParams(webViewLayoutParams);
        rootLayout.addView(webView);

        return webView;
    }
    //endregion

    //region Clicks
    @Override
    public void onClick(View v) {
        finish();
    }
    //endregion

    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventClosedByLib(SOClosedByLibEvent event) {
        // Matches either this overlay's id or the shared close-all id; any other event is ignored.
        if (event.getId().equals(dataId) || event.getId().equals("close.all.sos")) {
            finish();
        }
    }

    //region Activity

    @Override
    public void finish() {
        // super.finish runs first; then the root fades out, and when the animation ends the root
        // and the WebView are hidden. This path needs rootLayout and webViewManager, which exist
        // only when onCreate got data.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        super.finish();

        Animation anim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                rootLayout.setVisibility(View.GONE);
                webViewManager.getWebView().setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        rootLayout.startAnimation(anim);
    }
    //endregion
}
