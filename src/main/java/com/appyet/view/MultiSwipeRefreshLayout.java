/*
 * Lets a SwipeRefreshLayout decide whether a pull may start by checking several children by id
 * instead of a single target. setSwipeableChildren must supply the ids; until then the array is
 * empty and any pull may start a refresh.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/** A pull-to-refresh layout whose gesture works on whichever of several children (a list, its empty view) shows. */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    private int[] swipeableChildren = new int[0];

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(int... ids) {
        swipeableChildren = ids;
    }

    /** A pull starts a refresh only when every shown swipeable child is scrolled to its top. */
    @Override
    public boolean canChildScrollUp() {
        // Looks each id up at every check, skipping missing or hidden children. For example, a
        // shown list scrolled down returns true, so the pull scrolls it instead of refreshing.
        for (int id : swipeableChildren) {
            View child = findViewById(id);
            if (child != null && child.isShown() && child.canScrollVertically(-1)) {
                return true;
            }
        }
        return false;
    }
}
