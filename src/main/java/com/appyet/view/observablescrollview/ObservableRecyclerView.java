/*
 * Tracks one vertical gesture through two hooks. dispatchTouchEvent marks the start and end of the
 * gesture. onScrolled runs on each scroll, including a fling after the finger lifts; it reports
 * the offset and records the direction of the latest change. firstScroll is true only for the
 * first report after a finger down, and dragging stays true until the finger goes up or the
 * gesture is cancelled. While no callbacks are set, nothing is reported and prevScrollY is not
 * updated, so the first comparison after setting callbacks uses a stale offset.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;

/**
 * A RecyclerView that reports its scrolling to ObservableScrollViewCallbacks: a finger down, each
 * scroll with the content's offset, and at a finger up or cancel which way the gesture scrolled
 * (UP when the content moved up, toward the end of the list; DOWN toward its start; STOP if not).
 */
public class ObservableRecyclerView extends RecyclerView {
    private ObservableScrollViewCallbacks callbacks;
    private int prevScrollY;
    private ScrollState scrollState = ScrollState.STOP;
    private boolean firstScroll;
    private boolean dragging;

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (callbacks == null)
            return;
        // Takes the offset from the view rather than summing dy, so prevScrollY always holds the
        // last offset that was reported.
        int scrollY = computeVerticalScrollOffset();
        callbacks.onScrollChanged(scrollY, firstScroll, dragging);
        firstScroll = false;
        // For example, with prevScrollY 120 a scrollY of 180 gives UP and 80 gives DOWN. An equal
        // value keeps the earlier state, so the gesture ends with the last direction seen, or STOP
        // if it never moved.
        if (scrollY > prevScrollY)
            scrollState = ScrollState.UP;
        else if (scrollY < prevScrollY)
            scrollState = ScrollState.DOWN;
        prevScrollY = scrollY;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (callbacks != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // prevScrollY is not reset here, so the first scroll of a new gesture is
                    // compared with the last offset of the previous one.
                    firstScroll = dragging = true;
                    scrollState = ScrollState.STOP;
                    callbacks.onDownMotionEvent();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    firstScroll = dragging = false;
                    callbacks.onUpOrCancelMotionEvent(scrollState);
                    break;
                default:
                    break;
            }
        }
        // Every event still reaches RecyclerView after the callbacks have seen it, and its result
        // is returned unchanged.
        return super.dispatchTouchEvent(ev);
    }
}
