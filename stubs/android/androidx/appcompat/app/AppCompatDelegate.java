/*
 * Stand-in for androidx.appcompat's AppCompatDelegate (not served by the registries here): keeps
 * the app's own language choice for this process and recreates the open activities when it
 * changes, so that they come back in the new language.
 */
package androidx.appcompat.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import androidx.core.os.LocaleListCompat;

import java.util.ArrayList;
import java.util.List;

public abstract class AppCompatDelegate {
    private static LocaleListCompat locales = LocaleListCompat.forLanguageTags("");
    static final List<Activity> open = new ArrayList<>();

    public static void setApplicationLocales(LocaleListCompat chosen) {
        if (chosen.equals(locales)) return;
        locales = chosen;
        for (Activity activity : new ArrayList<>(open)) activity.recreate();
    }

    public static LocaleListCompat getApplicationLocales() {
        return locales;
    }

    /** The context with the chosen language applied, or as it is when none was chosen. */
    static Context apply(Context base) {
        if (locales.isEmpty()) return base;
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(locales.get(0));
        return base.createConfigurationContext(config);
    }
}
