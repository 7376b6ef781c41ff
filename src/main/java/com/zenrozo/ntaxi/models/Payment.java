/*
 * An immutable payment choice built from either a string resource or plain text.
 */
package com.zenrozo.ntaxi.models;

/**
 * A payment choice: a label (string resource, or text for in-app cards), an icon and its
 * payment code.
 */
public class Payment {

    private int title, icon;
    /**
     * Only one label form is set. titleString is null when built from a resource, and title is 0
     * when built from text, so callers pick whichever is set.
     */
    private String titleString, code;

    public Payment(int title, int icon, String code) {
        this.title = title;
        this.icon = icon;
        this.code = code;
    }

    public Payment(String titleString, int icon, String code) {
        this.titleString = titleString;
        this.icon = icon;
        this.code = code;
    }

    public int getTitle() {
        return title;
    }

    public String getTitleString() {
        return titleString;
    }

    public int getIcon() {
        return icon;
    }

    public String getCode() {
        return code;
    }
}
