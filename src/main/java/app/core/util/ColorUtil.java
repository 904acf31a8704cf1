/*
 * Picks black or white text for a background colour by its weighted brightness.
 */
package app.core.util;

import android.graphics.Color;

/** Picks white or black, whichever reads better on a background colour. */
public class ColorUtil {
    public static int getContrastColor(String color) {
        // Accepts strings Color.parseColor understands, such as "#RRGGBB"; any other string throws
        // IllegalArgumentException.
        return getTitleColor(Color.parseColor(color));
    }

    public static int getTitleColor(int color) {
        // Green weighs most: pure green (0, 255, 0) gives 0.587, which is above 0.5, so the text
        // is black.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
