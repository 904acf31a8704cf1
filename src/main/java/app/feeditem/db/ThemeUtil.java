/*
 * Recolours the activity's toolbar with the theme's action bar background colour.
 */
package app.feeditem.db;

import android.app.Activity;
import android.graphics.Color;

import com.appyet.context.ApplicationContext;
import com.donate.funds.search.R;

/** Applies the settings' theme colours to an activity's views again (after a configuration change). */
public class ThemeUtil {
    public static void applyTheme(Activity activity) {
        ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
        // The activity needs a view with the id toolbar, and the colour string must parse with
        // Color.parseColor, or this throws.
        activity.findViewById(R.id.toolbar).setBackgroundColor(Color.parseColor(appContext.themeManager.getTheme().ActionBarBgColor));
    }
}
