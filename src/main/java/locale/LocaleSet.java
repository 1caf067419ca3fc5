/*
 * Value wrapper over a locale-list backend. parse turns a comma-separated tag string into a
 * LocaleSet and falls back to the shared DEFAULT for null or empty input. Equality, hashing and
 * text all defer to the backend.
 */
package locale;

import android.os.LocaleList;

import java.util.Locale;

public final class LocaleSet {
    public final LocaleSetBackend delegate;

    public LocaleSet(PlatformLocaleSetBackend list) {
        delegate = list;
    }

    public static final LocaleSet DEFAULT;

    public static LocaleSet parse(String localeList) {
        if (localeList == null || localeList.isEmpty()){
            return DEFAULT;
        }
        // The -1 limit keeps trailing empty tags, so "en-US,fr," yields three entries, the last
        // one parsed from an empty tag.
        final String[] tags = localeList.split(",", -1);
        final int length = tags.length;
        final Locale[] localeArray = new Locale[length];
        for (int i=0; i<length; i++){
            localeArray[i] = LocaleUtils.forLanguageTag(tags[i]);
        }
        return new LocaleSet(new PlatformLocaleSetBackend(new LocaleList(localeArray)));
    }

    static {
        // DEFAULT is built once when the class loads, so every parse call with null or empty input
        // returns this same instance.
        DEFAULT = new LocaleSet(new PlatformLocaleSetBackend(LocaleList.getDefault()));
    }

    public int size() {
        // The cast holds because the constructor accepts only a PlatformLocaleSetBackend.
        return ((PlatformLocaleSetBackend) delegate).mLocaleList.size();
    }

    @Override
    public boolean equals(Object other) {

        return other instanceof LocaleSet && delegate.equals(((LocaleSet) other).delegate);
    }

    @Override
    public int hashCode() {
        return delegate.hashCode();
    }

    @Override
    public String toString() {
        return delegate.toString();
    }
}
