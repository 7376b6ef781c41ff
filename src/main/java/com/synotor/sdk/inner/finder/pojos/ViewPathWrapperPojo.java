package com.synotor.sdk.inner.finder.pojos;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Serialized view path with the activity's canonical name. For list items it also holds the list
 * entry's index in path and the item's position in the list.
 */
public class ViewPathWrapperPojo {

    @Expose
    @SerializedName("indexOfListInPath")
    private int indexOfListInPath;
    @Expose
    @SerializedName("viewPositionInList")
    private int viewPositionInList;
    @Expose
    @SerializedName("activity")
    private String activityName;
    @Expose
    @SerializedName("path")
    private List<ViewPathPojo> path;

    public ViewPathWrapperPojo() {}

    public ViewPathWrapperPojo(String activityName, List<ViewPathPojo> path, int positionOfListInSuspects, int positionInList) {
        this.activityName = activityName;
        this.path = path;
        indexOfListInPath = positionOfListInSuspects;
        viewPositionInList = positionInList;
    }

    public String getActivityName() {
        return activityName;
    }

    public List<ViewPathPojo> getPath() {
        return path;
    }

    /**
     * An indexOfListInPath of -1 means the view is not located through a list.
     */
    public boolean isInList() {
        return indexOfListInPath != -1;
    }

    public int getViewPositionInList() {
        return viewPositionInList;
    }

    public int getIndexOfListInPath() {
        return indexOfListInPath;
    }
}
