package com.velnotix.systems.utils;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class LocaleHelper {

    // The context with the app's locale (the default one) applied.
    public static Context onAttach(Context context) {
        // Whatever the default locale holds when called is what gets applied.
        Locale locale = Locale.getDefault();
        Configuration configuration = context.getResources().getConfiguration();
        // When the locale already matches, the context comes back as it is and no new
        // configuration context is made.
        if (locale.equals(configuration.getLocales().get(0))) {
            return context;
        }
        // Works on a copy so the Configuration shared by the resources is not changed.
        Configuration localized = new Configuration(configuration);
        localized.setLocale(locale);
        return context.createConfigurationContext(localized);
    }
}
