package com.synotor.sdk.inner.finder;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;

import com.synotor.sdk.inner.finder.pojos.ViewPathPojo;
import com.synotor.sdk.inner.finder.pojos.ViewPathWrapperPojo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Resolves a serialized view path back to a live View in the given activity, and records whether
 * that view is visible and lies fully inside the screen.
 */
public class JsonToView {

    private final WeakReference<Activity> activityRef;
    private final List<ViewPathPojo> path;
    private final ViewPathWrapperPojo pathWrapper;
    private int offScreen;

    private View view;

    @Retention(RetentionPolicy.SOURCE)
    public @interface ViewState {
    }

    /**
     * Screen bounds in pixels from the default display's metrics, with the origin at (0,0). For
     * example, a 1080x1920 display gives Rect(0,0,1080,1920).
     */
    private static Rect getScreenRect(Activity activity){
        Context context = activity.getApplicationContext();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        return new Rect(0,0,width,height);
    }

    /**
     * The view is resolved once, here; getView() never resolves it again. offScreen is computed
     * right after, from that resolved view.
     */
    public JsonToView(WeakReference<Activity> activityRef, ViewPathWrapperPojo pathPojo) {
        this.activityRef = activityRef;
        this.pathWrapper = pathPojo;
        this.path = pathWrapper.getPath();
        this.view = this.resolveView();
        offScreen = (this.view == null) ? 1 : checkOffScreen(getScreenRect(activityRef.get()));
    }

    public final View getView() {
        return this.view;
    }

    public int getOffScreen() {
        return this.offScreen;
    }

    /**
     * Returns 1 when the view is null or not shown, when its rect on the screen is not inside
     * screenRect, or when a NullPointerException is thrown. Otherwise returns 0. The rect is where
     * the view lies on the screen, not its left/top/right/bottom relative to its parent.
     */
    private int checkOffScreen(Rect screenRect) {

        try {
            int[] onScreen = new int[2];
            if ((this.view == null) || (!this.view.isShown()))
                return 1;
            this.view.getLocationOnScreen(onScreen);
            if (!screenRect.contains(new Rect(onScreen[0], onScreen[1],
                    onScreen[0] + this.view.getWidth(), onScreen[1] + this.view.getHeight())))
                return 1;
            else
                return 0;
        }
        catch (NullPointerException ex) {
            return 1;
        }
    }

    /**
     * Returns null if the activity has been collected, if its canonical class name differs from
     * the recorded one, or if the path is empty. Otherwise the view is resolved either through the
     * list or from the outermost entry.
     */
    private final View resolveView() {
        if (activityRef.get() == null) {
            return null;
        }

        if (!activityRef.get().getClass().getCanonicalName().equals(pathWrapper.getActivityName())) {
            return null;
        }

        if (path.isEmpty()) {
            return null;
        } else {
            if (pathWrapper.isInList()) {
                return resolveViewInList();
            } else {
                // We assume that the first item in the path is the "closest" to the actual view
                return findViewFromRoot();
            }
        }
    }

    /**
     * Entry 0 is the target and the last entry is the outermost recorded ancestor. Each entry
     * holds the index of the entry below it among its children. For a path of size 3, entry 2 is
     * found by id, then it steps to the child at entry 2's index, then to the child at entry 1's
     * index. The walk stops early and returns the current view if that view is not a ViewGroup.
     */
    private final View findViewFromRoot() {
        View foundView;
        int n = path.size() - 1;
        ViewPathPojo rootPojo = path.get(n);
        foundView = activityRef.get().findViewById(rootPojo.getId());

        if (n != 0) {
            while (n > 0) {
                ViewPathPojo parentPojo = path.get(n);

                if (foundView instanceof ViewGroup) {
                    foundView = ((ViewGroup) foundView).getChildAt(parentPojo.getIndexOfChild());
                } else {
                    return foundView;
                }

                --n;
            }
        }
        return foundView;
    }

    /**
     * Returns null when the list container cannot be located or the item is not laid out.
     */
    private final View resolveViewInList() {
        ViewGroup container = findContainerGroup();
        if (container == null) {
            return null;
        }
        return findChildView(container);
    }

    /**
     * Starts from the item view at the recorded position and descends to the target. If the target
     * entry has an id, it is looked up by id inside the item. Otherwise it walks child indexes
     * starting just below the list entry. For a list at index 3, the item is entry 2, and the walk
     * steps through entries 2 and 1 to reach entry 0.
     */
    private final View findChildView(@NonNull ViewGroup container) {
        View itemView = findItemView(container);

        // At this point we have the closest view to our target,
        // either the actual view, if it has ID, or the closest relative if not.
        ViewPathPojo bottomPojo = path.get(0);

        if (itemView != null && itemView.getId() != bottomPojo.getId()) {
            if (bottomPojo.hasId()) {
                itemView = itemView.findViewById(bottomPojo.getId());
            } else {
                int n = pathWrapper.getIndexOfListInPath() - 1;

                while (n > 0) {
                    ViewPathPojo pojo = path.get(n);
                    itemView = ((ViewGroup) itemView).getChildAt(pojo.getIndexOfChild());

                    --n;
                }
            }
        }
        return itemView;
    }

    /**
     * A ListView only holds its visible rows as children, so the adapter position is offset by the
     * first visible position. For example, position 12 with first visible 10 gives child 2. A row
     * or item that is not laid out, or any other list type, returns null.
     */
    @Nullable
    private final View findItemView(@NonNull ViewGroup container) {
        View itemView = null;
        ViewPathPojo containerPojo = path.get(pathWrapper.getIndexOfListInPath());

        switch (containerPojo.getListType()) {
            case ViewPathPojo.List.LIST_VIEW:
                AdapterView listView = (AdapterView) container;
                itemView = listView.getChildAt(pathWrapper.getViewPositionInList() - listView.getFirstVisiblePosition());
                break;
            case ViewPathPojo.List.RECYCLER_VIEW:
                RecyclerView recyclerView = (RecyclerView) container;
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(pathWrapper.getViewPositionInList());
                itemView = (holder == null) ? null : holder.itemView;
                break;
        }

        return itemView;
    }

    /**
     * When the list entry has no id, the walk needs some entry above the list that has an id to
     * anchor on. Each entry with an id re-anchors the walk. If no entry has an id, this returns
     * null.
     */
    @Nullable
    private final ViewGroup findContainerGroup() {
        ViewGroup containerGroup;
        ViewPathPojo containerPojo = path.get(pathWrapper.getIndexOfListInPath());

        if (containerPojo.hasId()) {
            containerGroup = (ViewGroup) activityRef.get().findViewById(containerPojo.getId());
        } else {
            int n = path.size() - 1;
            View findParentView = null;

            ViewPathPojo pojo = null;

            while (n > pathWrapper.getIndexOfListInPath()) {
                pojo = path.get(n);

                if (pojo.hasId()) {
                    findParentView = activityRef.get().findViewById(pojo.getId());
                } else {
                    if (findParentView != null) {
                        findParentView = ((ViewGroup) findParentView).getChildAt(path.get(n + 1).getIndexOfChild());
                    }
                }
                --n;
            }

            if (findParentView == null) {
                containerGroup = null;
            } else {
                findParentView = ((ViewGroup) findParentView).getChildAt(pojo.getIndexOfChild());
                containerGroup = (ViewGroup) findParentView;
            }
        }

        return containerGroup;
    }
}
