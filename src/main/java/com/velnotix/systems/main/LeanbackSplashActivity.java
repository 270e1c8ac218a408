package com.velnotix.systems.main;

/**
 * The splash for TV devices, started from the leanback launcher and by SwitchUserActivity on a TV:
 * the same screen, extras and flow as SplashActivity.
 */
public class LeanbackSplashActivity extends SplashActivity {
}
