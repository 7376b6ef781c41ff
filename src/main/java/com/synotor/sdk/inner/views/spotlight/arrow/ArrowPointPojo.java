/*
 * Holds one arrow segment's start and end as floats built from ints; only the x values can change
 * after construction, through the int setters.
 */
package com.synotor.sdk.inner.views.spotlight.arrow;

/**
 * One segment of the arrow: from (curX, curY) to (moveX, moveY).
 */
public final class ArrowPointPojo {
    private float curX, curY, moveX, moveY;

    public ArrowPointPojo(int curX, int curY, int moveX, int moveY) {
        this.curX = curX;
        this.curY = curY;
        this.moveX = moveX;
        this.moveY = moveY;
    }

    public float getCurX() {
        return curX;
    }

    public float getCurY() {
        return curY;
    }

    public float getMoveX() {
        return moveX;
    }

    public float getMoveY() {
        return moveY;
    }

    /**
     * Takes an int, so a fractional x cannot be set.
     */
    public void setCurX(int curX) {
        this.curX = curX;
    }

    public void setMoveX(int moveX) {
        this.moveX = moveX;
    }
}
