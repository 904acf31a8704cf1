/*
 * Carries the theme flag and colours; the colour defaults apply when the JSON omits them.
 */
package com.appyet.metadata;

/** The theme's colours, as #RRGGBB. */
public class MetadataTheme {
    public boolean IsDarkTheme;
    public String ActionBarBgColor = "#3F51B5";
    public String FloatActionButtonBgColor = "#FF4081";
}
