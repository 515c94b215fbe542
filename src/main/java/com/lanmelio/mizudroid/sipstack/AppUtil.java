package com.lanmelio.mizudroid.sipstack;

/**
 * Hook run first on each engine and app background thread. Nothing needs preparing on this
 * platform.
 */
public final class AppUtil {
    public static void init() {
    }
}
