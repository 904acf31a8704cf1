/*
 * Converts density-independent pixels to whole pixels; 16 dp at density 2.0 gives 32 px.
 */
package app.core.util;

import android.content.Context;

public class DimenUtil {
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
