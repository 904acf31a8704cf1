/*
 * Subclasses BottomSheetBehavior without changing it, so a layout can name it; the (Context,
 * AttributeSet) constructor is the one inflation uses for a behaviour declared in XML.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/** The behaviour of the bar under the list (bottom_sheet_frame), named in the layout. */
public class BottomSheetBehaviorEx<V extends View> extends BottomSheetBehavior<V> {
    public BottomSheetBehaviorEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
