/*
 * Hands out the theme of the loaded metadata on every call, so a change to appContext.metadata is
 * seen at once; showSnackbar just shows the snackbar it is given.
 */
package com.appyet.context;

import com.appyet.metadata.MetadataTheme;
import com.google.android.material.snackbar.Snackbar;

/** The theme of the settings asset. */
public class ThemeManager {
    private final ApplicationContext appContext;

    public ThemeManager(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public MetadataTheme getTheme() {
        return appContext.metadata.MetadataTheme;
    }

    public boolean isDarkTheme() {
        return getTheme().IsDarkTheme;
    }

    public void showSnackbar(Snackbar snackbar) {
        snackbar.show();
    }
}
