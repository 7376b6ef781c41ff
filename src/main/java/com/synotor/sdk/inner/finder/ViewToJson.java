package com.synotor.sdk.inner.finder;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;

import com.synotor.sdk.inner.finder.pojos.ViewPathPojo;
import com.synotor.sdk.inner.finder.pojos.ViewPathWrapperPojo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Records the path from a view up through its ancestors so that JsonToView can find the view
 * again. Entry 0 is the view itself. Each later entry is a parent that holds the index of the
 * previous entry among its children.
 */
public final class ViewToJson {
    private final WeakReference<View> viewRef;
    private final String activityName;
    private final ViewPathWrapperPojo wrapper;
    private List<ViewPathPojo> path;

    private boolean hasId;
    private boolean positionFound = false;
    private int positionInList = -1;
    private int indexOfListInPath = -1;

    public ViewToJson(final View convertedView, final Activity activityOfView) {
        viewRef = new WeakReference<>(convertedView);

        activityName = activityOfView.getClass().getCanonicalName();

        path = new ArrayList<>();

        ViewPathPojo firstSuspect = new ViewPathPojo(viewRef.get());

        path.add(firstSuspect);
        hasId = firstSuspect.hasId();

        buildPath(viewRef.get());

        // There are three outcomes. If the view is in a list with a known position, the path is
        // cut at the first entry with an id above a list entry. If it has no id and no list
        // position, the path is cut at the first ancestor with an id. If it has an id and no list
        // position, the path is just the view. When no entry qualifies, the full path to the root
        // is kept.
        if (positionFound || !hasId) {
            if (positionFound) {
                int n = 1;
                final int aLength = path.size();

                while (n < aLength) {
                    ViewPathPojo pojo = path.get(n);

                    if (indexOfListInPath != -1 && pojo.hasId()) {
                        path = path.subList(0, n + 1);
                        break;
                    }
                    if (pojo.isListItem()) {
                        indexOfListInPath = n;
                    }

                    ++n;
                }

            } else {
                int n = 1;
                final int aLength = path.size();

                while (n < aLength) {
                    ViewPathPojo pojo = path.get(n);
                    if (pojo.hasId()) {
                        path = path.subList(0, n + 1);
                        break;
                    }

                    ++n;
                }
            }
        } else {
            path.clear();
            path.add(firstSuspect);
        }

        wrapper = new ViewPathWrapperPojo(activityName, path, indexOfListInPath, positionInList);
    }

    public ViewPathWrapperPojo getWrapper() {
        return wrapper;
    }

    /**
     * Climbs recursively to the root. At an AdapterView or RecyclerView it records the item
     * position and stops climbing if that list has an id, because the list can then be found by
     * id.
     */
    private void buildPath(final View view) {
        final ViewParent parentRaw = view.getParent();
        if (parentRaw instanceof ViewGroup) {
            final ViewGroup parent = (ViewGroup) parentRaw;

            final int indexOfChild = parent.indexOfChild(view);
            final ViewPathPojo parentSuspect = new ViewPathPojo(parent, indexOfChild);
            path.add(parentSuspect);

            if (parent instanceof AdapterView) {
                parentSuspect.setListType(ViewPathPojo.List.LIST_VIEW);
                recordAdapterPosition((AdapterView) parent, view);
                if (!parentSuspect.hasId()) {
                    buildPath(parent);
                }
            } else if (parent instanceof RecyclerView) {
                parentSuspect.setListType(ViewPathPojo.List.RECYCLER_VIEW);
                recordRecyclerPosition((RecyclerView) parent, view);
                if (!parentSuspect.hasId()) {
                    buildPath(parent);
                }
            } else {
                buildPath(parent);
            }
        } else {
            if (path.size() > 0) {
                path.get(path.size() - 1).toString();
            }
        }
    }

    /**
     * INVALID_POSITION leaves positionFound and positionInList unchanged.
     */
    private void recordAdapterPosition(@NonNull final AdapterView adapterView, final View view) {
        int pos = adapterView.getPositionForView(view);
        if (pos != AdapterView.INVALID_POSITION) {
            positionFound = true;
            positionInList = pos;
        }
    }

    /**
     * Uses the layout position. NO_POSITION leaves the earlier values unchanged.
     */
    private void recordRecyclerPosition(@NonNull final RecyclerView recyclerView, final View view) {
        int pos = recyclerView.getChildLayoutPosition(view);
        if (pos != RecyclerView.NO_POSITION) {
            positionFound = true;
            positionInList = pos;
        }
    }
}
