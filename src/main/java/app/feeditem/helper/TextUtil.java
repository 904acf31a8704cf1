/*
 * Turns a display name into text, reading "@string/" references from the app's resources.
 */
package app.feeditem.helper;

import android.content.Context;

public class TextUtil {
    /** A name written as "@string/key" is read from the app's strings; any other name is shown as it is. */
    public static String localizeName(Context context, String name) {
        if (name != null && name.startsWith("@string/")) {
            // substring(8) drops the eight-character "@string/" prefix; getIdentifier returns 0
            // when no such string exists, and the raw name is then returned.
            int id = context.getResources().getIdentifier(name.substring(8), "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return name;
    }
}
