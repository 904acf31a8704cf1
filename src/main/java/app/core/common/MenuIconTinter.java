/*
 * Recolours a menu item's icon in place, and does nothing when the item or its icon is missing.
 */
package app.core.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/** Tints a menu item's icon with a colour resource. */
public class MenuIconTinter {
    public static void tint(Context context, MenuItem item, int colorRes) {
        if (item == null || item.getIcon() == null) {
            return;
        }
        // mutate gives the icon its own state, so the tint does not spread to other users of the
        // same drawable; wrap lets DrawableCompat tint it on older platform versions.
        Drawable icon = DrawableCompat.wrap(item.getIcon().mutate());
        DrawableCompat.setTint(icon, ContextCompat.getColor(context, colorRes));
        item.setIcon(icon);
    }
}
