package com.synotor.sdk.inner.finder.pojos;

import android.support.annotation.IntRange;
import android.view.View;
import android.widget.TextView;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

public final class ViewPathPojo {

    /**
     * POSITION marks a view without an id, which is located through indexOfChild instead.
     */
    @Retention(RetentionPolicy.SOURCE)
    protected @interface Type {
        int ID = 0;
        int POSITION = 1;
    }

    /**
     * listType stays 0 unless it is set, so 0 means the entry is not a list.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface List {
        int LIST_VIEW = 10;
        int RECYCLER_VIEW = 20;
    }

    @Expose
    @SerializedName("description")
    private String description;
    @Expose
    @SerializedName("listType")
    private int listType;
    @Expose
    @SerializedName("id")
    private int id;
    @Expose
    @SerializedName("viewClassCanonicalName")
    private String className;
    @Expose
    @SerializedName("sizeLayoutParams")
    private int[] sizeLayoutParams;
    /**
     * -1 for the target view itself, which has no child index recorded.
     */
    @Expose
    @SerializedName("indexOfChild")
    @IntRange(from = -1)
    private int indexOfChild;
    @Expose
    @SerializedName("suspectType")
    private int suspectType;

    public ViewPathPojo() {}

    public ViewPathPojo(final View v) {
        this(v, -1);
    }

    /**
     * Requires v.getLayoutParams() to be non-null. Sizes are stored with height first, then width.
     */
    public ViewPathPojo(final View v, @IntRange(from = -1) final int indexOfChild) {
        className = v.getClass().getCanonicalName();
        id = v.getId();
        if (id == View.NO_ID) {
            suspectType = Type.POSITION;
        } else {
            suspectType = Type.ID;
        }
        sizeLayoutParams = new int[] {v.getLayoutParams().height, v.getLayoutParams().width};
        this.indexOfChild = indexOfChild;

        String text = null;

        if (v instanceof TextView) {
            text = ((TextView) v).getText().toString();
        } else if (v.getContentDescription() != null){
            text = v.getContentDescription().toString();
        }

        // Text is capped at 200 characters. description stays null for a view that is not a
        // TextView and has no content description.
        if (text != null && text.length() > 200) {
            text = text.substring(0, 200);
        }

        description = text;

    }

    @Override
    public String toString() {
        return "ViewPathPojo{" +
                "type=" + suspectType +
                ", listType=" + listType +
                ", id=" + id +
                ", className='" + className + '\'' +
                ", layoutParams=" + Arrays.toString(sizeLayoutParams) +
                ", indexOfChild=" + indexOfChild +
                ", description='" + description + '\'' +
                '}';
    }

    public final boolean hasId() {
        return suspectType == Type.ID;
    }

    public final boolean isListItem() {
        return listType == List.RECYCLER_VIEW || listType == List.LIST_VIEW;
    }

    public void setListType(int listType) {
        this.listType = listType;
    }

    public int getId() {
        return id;
    }

    public int getIndexOfChild() {
        return indexOfChild;
    }

    public int getListType() {
        return listType;
    }
}
