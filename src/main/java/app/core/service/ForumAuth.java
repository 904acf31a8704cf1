/*
 * Persists each forum module's saved user name and password in a private preferences file. The
 * keys include the module's id, so modules never share a sign-in. The getters return null when
 * nothing was saved. save and clear write both keys in one edit and apply it asynchronously.
 */
package app.core.service;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.data.forum.ForumModule;

/** The saved user name (primary) and password (secondary) of each forum module. */
public class ForumAuth {
    private final SharedPreferences prefs;

    public ForumAuth(Context context) {
        prefs = context.getSharedPreferences("forum_auth", Context.MODE_PRIVATE);
    }

    public String getPrimaryPermission(ForumModule module) {
        // For module 5 this reads the key user_5.
        return prefs.getString("user_" + module.id, null);
    }

    public String getSecondaryPermission(ForumModule module) {
        return prefs.getString("password_" + module.id, null);
    }

    public void save(ForumModule module, String user, String password) {
        // A null user or password passed here removes that key instead of storing it.
        prefs.edit().putString("user_" + module.id, user).putString("password_" + module.id, password).apply();
    }

    public void clear(ForumModule module) {
        prefs.edit().remove("user_" + module.id).remove("password_" + module.id).apply();
    }
}
