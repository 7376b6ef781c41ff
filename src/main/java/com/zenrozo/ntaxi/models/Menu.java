/*
 * An immutable trio of ints fixed at construction.
 */
package com.zenrozo.ntaxi.models;

/**
 * A side menu item: label and icon resources and the action code MenuFeature runs.
 */
public class Menu {

    /**
     * title and icon are resource ids; action is a code handed back unchanged.
     */
    private int title, icon, action;

    public Menu(int title, int icon, int action) {
        this.title = title;
        this.icon = icon;
        this.action = action;
    }

    public int getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public int getAction() {
        return action;
    }
}
