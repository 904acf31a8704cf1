// Stand-in for an analytics service: it only records the screen the user is on.
package com.appyet.context;

public class Analytics {
    public String currentScreen;

    public void trackScreen(String screen) {
        currentScreen = screen;
    }
}
