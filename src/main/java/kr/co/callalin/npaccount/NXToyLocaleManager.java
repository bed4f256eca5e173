/*
 * A lazily made singleton that holds the application context. getLocale and getCountry read the
 * preference on each call and wrap its value. getString builds a context whose configuration
 * carries that locale and looks the resource up there. The getInstance form with no arguments
 * takes its context from NXPApplicationManager.
 */
package kr.co.callalin.npaccount;

import android.content.Context;
import android.content.res.Configuration;

import com.callalin.core.android.NXPApplicationManager;
import com.callalin.core.preference.NXToyCommonPreferenceController;

import java.util.Locale;

/**
 * The SDK's locale and country, which NXToyCommonPreferenceController keeps (a locale code such as
 * "en_US"), and the SDK's strings in that locale.
 */
public class NXToyLocaleManager {

    private static NXToyLocaleManager instance;
    private Context context;

    public static NXToyLocaleManager getInstance() {
        return getInstance(NXPApplicationManager.getInstance().getApplicationContext());
    }

    public static synchronized NXToyLocaleManager getInstance(Context context) {
        if (instance == null) {
            instance = new NXToyLocaleManager();
        }
        // A null context keeps the context stored before; getString needs one to have been stored
        // at some point.
        if (context != null) {
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    public String getString(int resId) {
        // Example: en_US splits into language en and country US, while ko has no underscore, so
        // its country is empty.
        String[] parts = getLocale().getLocaleCode().split("_");
        // The configuration is copied so that setLocale does not change the app's own
        // configuration.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(parts[0], parts.length > 1 ? parts[1] : ""));
        // A new configuration context is built on every call; nothing is cached between lookups.
        return context.createConfigurationContext(configuration).getString(resId);
    }

    public NXToyLocale getLocale() {
        return new NXToyLocale(NXToyCommonPreferenceController.getInstance().getLocale());
    }

    public NXToyCountry getCountry() {
        return new NXToyCountry(NXToyCommonPreferenceController.getInstance().getCountry());
    }

    public static class NXToyLocale {
        private final String localeCode;

        NXToyLocale(String localeCode) {
            this.localeCode = localeCode;
        }

        public String getLocaleCode() {
            return localeCode;
        }
    }

    public static class NXToyCountry {
        private final String countryCode;

        NXToyCountry(String countryCode) {
            this.countryCode = countryCode;
        }

        public String getCountryCode() {
            return countryCode;
        }
    }
}
