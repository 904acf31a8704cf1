/*
 * Darkens colours by scaling their red, green and blue channels towards zero.
 */
package app.core.helper;

import android.graphics.Color;

public class ColorBlender {
    /** Blends a colour towards black by the given ratio (0 leaves it, 1 gives black). */
    public static int blend(int color, double ratio) {
        // With ratio 0.25, keep is 0.75, so a red channel of 200 becomes 150; alpha is never
        // changed, and the int cast truncates.
        double keep = 1 - ratio;
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * keep), (int) (Color.green(color) * keep), (int) (Color.blue(color) * keep));
    }
}
