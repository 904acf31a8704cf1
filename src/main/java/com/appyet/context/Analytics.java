/*
 * trackScreen overwrites currentScreen on each call, so it holds the last screen tracked, or null
 * before any call.
 */
package com.appyet.context;

/** A stand-in for screen analytics: it only records the current screen's name, sending nothing. */
public class Analytics {
    public String currentScreen;

    public void trackScreen(String screenName) {
        currentScreen = screenName;
    }
}
