/*
 * Stand-in for androidx.core's LocaleListCompat (androidx is not served by the registries here):
 * the members the app calls, over the framework's LocaleList.
 */
package androidx.core.os;

import android.os.LocaleList;

import java.util.Locale;

public final class LocaleListCompat {
    private final LocaleList list;

    private LocaleListCompat(LocaleList list) {
        this.list = list;
    }

    /** Comma-separated language tags, such as "sw" or "en-GB,en". */
    public static LocaleListCompat forLanguageTags(String tags) {
        return new LocaleListCompat(LocaleList.forLanguageTags(tags));
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public Locale get(int index) {
        return list.get(index);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LocaleListCompat && ((LocaleListCompat) other).list.equals(list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }
}
