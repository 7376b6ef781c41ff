/*
 * Builds the title-and-message block from an inflated layout, fills its two text views from the
 * applet config and measures them once against a width limit, so the caller can size and place the
 * block before it appears. The container is inflated with the parent supplying layout parameters
 * but is not attached; show() adds it to the parent later and fades it in. The parent and context
 * are held only through weak references.
 */
package com.synotor.sdk.inner.views.spotlight;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synotor.sdk.R;
import com.synotor.sdk.inner.views.AppletConfig;
import com.synotor.sdk.inner.views.AppletUtils;

import java.lang.ref.WeakReference;

public class SpotlightTextContainer {

    private final LinearLayout container;
    private final WeakReference<ViewGroup> parentRef;
    private final WeakReference<Context> contextRef;
    private final TextView titleView, messageView;
    private final int[] size;
    private final AppletConfig config;

    public SpotlightTextContainer(final ViewGroup parent, final AppletConfig config, final int maxContainerWidth) {
        this(parent, config, maxContainerWidth, R.layout.applet_spotlight_text);
    }

    /**
     * Spotlight textContainer, container contains title and message.
     *
     * @param parent             the parent of container
     */
    public SpotlightTextContainer(final ViewGroup parent, final AppletConfig config,
                                  final int maxContainerWidth, @LayoutRes int spotlightTextLayout) {
        this.parentRef = new WeakReference<>(parent);
        this.contextRef = new WeakReference<>(parent.getContext());
        this.config = config;
        // attachToRoot is false, so the container is not yet a child of parent; show() does the
        // adding.
        container = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(spotlightTextLayout, parent, false);
        titleView = (TextView) container.findViewById(R.id.mTvTitle);
        messageView = (TextView) container.findViewById(R.id.mTvMessage);
        // Text must be bound before measuring, or the cached size would be that of empty views.
        bindText();
        // The size is computed only here; later changes to the text, gravity or padding do not
        // update it.
        size = measureContent(maxContainerWidth);
    }

    public LinearLayout getContainer() {
        return container;
    }

    public int getContentHeight() {
        return size[1];
    }

    public int getContentWidth() {
        return size[0];
    }

    public void setTextGravity(final int gravity) {
        titleView.setGravity(gravity);
        messageView.setGravity(gravity);
    }

    public void show() {
        parentRef.get().addView(container);
        AppletUtils.fadeIn(container, null, config.shouldShowAnimations());
    }


    private void bindText() {
        titleView.setText(config.getTitle());
        titleView.setTextColor(config.getPrimaryColor());
        messageView.setText(config.getMessage());
        messageView.setTextColor(config.getSecondaryColor());
    }

    /**
     * Width is the wider of the two views and height is their sum, as if they were stacked; e.g. a
     * 300x40 title and a 250x80 message give 300x120. The container's own padding is not included.
     */
    private int[] measureContent(final int maxWidth) {
        final int[] titleSize = measureView(titleView, maxWidth);
        final int[] infoSize = measureView(messageView, maxWidth);
        return new int[]{
                (titleSize[0] > infoSize[0] ? titleSize[0] : infoSize[0]),
                (titleSize[1] + infoSize[1])
        };
    }

    /**
     * AT_MOST lets text wrap at maxWidth while narrower text keeps its natural width; the
     * UNSPECIFIED height lets the view grow to fit every wrapped line.
     */
    private static int[] measureView(final TextView target, final int maxWidth) {
        target.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return new int[]{target.getMeasuredWidth(), target.getMeasuredHeight()};
    }
}
