/*
 * Shows a spotlight whose highlight is a thin border in the config's primary colour plus a pulsing
 * glow, with a text box placed beside, below or above the target. onBeforeShow builds both border
 * views and the text container and works out where the text fits; if no position fits it reports
 * no room and dismisses. With animations off, the text and border appear at once and no glow is
 * added. With animations on, onAfterShow fades the border in, starts the glow as that fade begins
 * and reveals the text when it ends.
 */
package com.synotor.sdk.inner.views.spotlight.aura;

import android.app.Activity;
import android.graphics.Canvas;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.synotor.sdk.R;
import com.synotor.sdk.inner.utils.AndroidUtils;
import com.synotor.sdk.inner.views.AppletConfig;
import com.synotor.sdk.inner.views.AppletUtils;
import com.synotor.sdk.inner.views.spotlight.SpotlightTextContainer;
import com.synotor.sdk.inner.views.spotlight.base.SpotlightBase;

public class AuraSpotlightView extends SpotlightBase {

    //Objects
    private GlowingBorderView glowBorder;
    private BorderView borderView;
    private SpotlightTextContainer textContainer;

    //Fields
    private LayoutParams textLayoutParams;
    /**
     * Gap in pixels around the target for the glow; computeLayoutParams doubles it to get the text
     * box padding.
     */
    public final int glowPadding = AndroidUtils.dpToPx(10);

    public AuraSpotlightView(Activity activity, View targetView, AppletConfig config) {
        super(activity, targetView, config);

        setWillNotDraw(false);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    public void onBeforeShow() {
        int border = AndroidUtils.dpToPx(2);

        borderView = new BorderView(getContext(), getTargetView(), getConfig().getPrimaryColor(), border);
        glowBorder = new GlowingBorderView(getContext(), getTargetView(), getConfig().getPrimaryColor(), border, glowPadding);

        // Text width cap: the resource integer times a tenth of getTargetView().getWidth(), the
        // width SpotlightBase also uses for its overlay bitmap. The division is done first in
        // integers, so a value of 6 and a width of 1085 give 6 * 108 = 648.
        int maxWidth = (int) ((double) getResources().getInteger(R.integer.spotlight_default_width_percent) * (getTargetView().getWidth() / 10));
        textContainer = new SpotlightTextContainer(this, getConfig(), maxWidth);
        textLayoutParams = computeLayoutParams(maxWidth);
        // Null means the text fits in none of the four positions, so the spotlight reports no room
        // and hides itself.
        if(textLayoutParams == null) {
            reportSpotlightHasNoRoom();
            dismiss();
            setVisibility(View.GONE);
        } else {
            textContainer.getContainer().setLayoutParams(textLayoutParams);

            if(!getConfig().shouldShowAnimations()) {
                textContainer.show();

                addView(borderView);
                AppletUtils.fadeIn(borderView, null, false);
            }
        }
    }

    @Override
    public void onBeforeDraw(Canvas canvas) {

    }

    @Override
    public void onAfterShow() {

        if(getConfig().shouldShowAnimations()) {
            addView(borderView);
            AppletUtils.fadeIn(borderView, new AppletUtils.AnimationListener() {
                @Override
                public void onStart(Animation animation) {
                    addView(glowBorder);
                    glowBorder.startGlow();
                }

                @Override
                public void onEnd(Animation animation) {
                    textContainer.show();
                }
            }, true);
        }
    }

    @Nullable
    private LayoutParams computeLayoutParams(int maxWidth) {

        // The padding is twice glowPadding on every side, so the box is the content size plus 2 *
        // padding in each direction.
        int padding = glowPadding * 2;
        textContainer.getContainer().setPadding(padding, padding, padding, padding);

        int margins = getTargetView().getPadding() * 2;

        int width = (textContainer.getContentWidth() + ((padding) * 2));
        int height = (textContainer.getContentHeight() + ((padding) * 2));

        boolean spotFits = true;
        LayoutParams params = new LayoutParams(width, height);

        //Determine Left and Right of element
        if (getTargetView().getScreenX() + margins > maxWidth) {

            //Text to the left of the element
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // This works out to width - screenX + margins, so the box's right edge sits margins
            // pixels left of the target's left edge. Example: width 1080, screenX 700 and margins
            // 16 give rightMargin 396.
            params.rightMargin = (getTargetView().getWidth() - getTargetView().getScreenX() -
                    getTargetView().getTargetView().getWidth()) + getTargetView().getTargetView().getWidth() + margins;
        } else if ((getTargetView().getWidth() - getTargetView().getScreenX() -
                getTargetView().getTargetView().getWidth() - margins) > maxWidth) {

            //Text to the right of the element
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            // Puts the box's left edge margins pixels right of the target's right edge.
            params.leftMargin = getTargetView().getScreenX() + margins + getTargetView().getTargetView().getWidth();
        } else {
            // Neither side has more than maxWidth free, so the box is instead centred horizontally
            // above or below the target.
            spotFits = false;
        }

        //Determine vertical position
        if (spotFits) {

            //Center on the element, kept inside the screen
            int top = getTargetView().getCenter().y - height / 2;
            // Clamps the centred top into [0, height - box height]. A target centred at y 100 with
            // a 300 px box gives top -50, which becomes 0.
            if (top < 0) {
                params.topMargin = 0;
            } else if ((top + height) > getTargetView().getHeight()) {
                params.topMargin = (getTargetView().getHeight() - height);
            } else {
                params.topMargin = top;
            }

        } else if ((getTargetView().getHeight() - (getTargetView().getScreenY() + getTargetView().getTargetView().getHeight())) - (margins) > height) {

            //Below the element
            textContainer.setTextGravity(Gravity.CENTER_HORIZONTAL);

            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            // Below the target: the room under its bottom edge, minus margins, must exceed the box
            // height, and the box starts margins pixels below the target.
            params.topMargin = getTargetView().getScreenY() + getTargetView().getTargetView().getHeight() + margins;
        } else if ((getTargetView().getScreenY() - margins) > height) {

            //Above the element
            textContainer.setTextGravity(Gravity.CENTER_HORIZONTAL);

            params.addRule(RelativeLayout.CENTER_HORIZONTAL);

            // Above the target: the box ends margins pixels above the target's top edge.
            params.topMargin = getTargetView().getScreenY() - height - margins;
        } else {
            return null;
        }
        return params;
    }
}
