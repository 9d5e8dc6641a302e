package es.lannerio.verba7.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Language Manager between Catalan and Spanish
 */
public final class LanguageManager {

    private static final String PREFERENCES_LOCALE = "es.lannerio.verba7:LOCALE";
    private static final String SPANISH = "es";
    private static final String CATALAN = "ca";

    private LanguageManager() {
    }

    /**
     * Read the device locale and set it by default.
     * The locale recorded in SharedPreferences will be consulted (in case it exists).
     */
    public static void setDefaultLanguage(Context context) {

        Configuration config = context.getApplicationContext().getResources().getConfiguration();
        String lang = config.locale.getLanguage();

        // Check in the SharedPreferences if there is selected a language
        SharedPreferences prefs = context.getSharedPreferences("es.lannerio.verba7:Preferences", Context.MODE_PRIVATE);
        // Once any language is stored, it wins over the device locale on every later start. Only
        // the first run records the device language, and it may be neither "ca" nor "es".
        if (prefs.contains(PREFERENCES_LOCALE)) {
            // The "ca" fallback is not reached here, because contains() was checked just above.
            lang = prefs.getString(PREFERENCES_LOCALE, CATALAN);  // Catalan by default
        } else {
            // Record in SharedPreferences the locale of the device
            storeLanguage(context, lang);
        }
        // Apply the language
        setLanguage(context, lang);
    }

    /**
     * Set Catalan by default
     */
    public static void setCatalan(Context context) {
        // The choice is stored before it is applied, so isCatalan() and isSpanish() reflect it
        // immediately.
        storeLanguage(context, CATALAN);
        setLanguage(context, CATALAN);
    }

    /**
     * Set Spanish by default
     */
    public static void setSpanish(Context context) {
        storeLanguage(context, SPANISH);
        setLanguage(context, SPANISH);
    }

    /**
     * Get if Spanish is the current language
     */
    public static boolean isSpanish(Context context) {
        // retrieveLanguage() falls back to "ca" when nothing is stored. A stored device language
        // such as "en" makes both isSpanish() and isCatalan() false.
        return retrieveLanguage(context).equalsIgnoreCase(SPANISH);
    }

    /**
     * Get if Catalan is the current language
     */
    public static boolean isCatalan(Context context) {
        return retrieveLanguage(context).equalsIgnoreCase(CATALAN);
    }

    /**
     * Apply the locale with the specified language
     */
    private static void setLanguage(Context context, String lang) {
        // The Locale is built from the language code only, with no country. setDefault changes the
        // process-wide default used by locale-dependent formatting.
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        context.getApplicationContext().getResources().updateConfiguration(config,
                null);
    }

    /**
     * Record in SharedPreferences the locale with the specified language
     */
    private static boolean storeLanguage(Context context, String lang) {
        SharedPreferences prefs = context.getSharedPreferences("es.lannerio.verba7:Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(PREFERENCES_LOCALE, lang);
        // commit() writes synchronously and returns whether the write succeeded.
        return prefsEditor.commit();
    }

    /**
     * Retrieve the stored language from SharedPreferences
     */
    private static String retrieveLanguage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("es.lannerio.verba7:Preferences", Context.MODE_PRIVATE);
        return prefs.getString(PREFERENCES_LOCALE, CATALAN);  // Catalan by default
    }

}
