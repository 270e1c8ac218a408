package com.velnotix.systems.main;

/**
 * Catch-up for the skins other than 3: the same screen as SimpleCatchUpTvActivity.
 */
public class CatchUpTvActivity extends SimpleCatchUpTvActivity {
}
