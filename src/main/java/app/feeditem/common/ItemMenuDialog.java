/*
 * Gives a feed item's menu its own bottom-sheet dialog type, styled by the theme the caller
 * passes.
 */
package app.feeditem.common;

import android.content.Context;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/** The bottom sheet that holds a feed item's menu. */
public class ItemMenuDialog extends BottomSheetDialog {
    public ItemMenuDialog(Context context, int theme) {
        super(context, theme);
    }
}
