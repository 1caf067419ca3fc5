/*
 * Backend that wraps an android.os.LocaleList and forwards equals, hashCode and toString to it.
 */
package locale;

import android.os.LocaleList;

public final class PlatformLocaleSetBackend implements LocaleSetBackend {
    public final LocaleList mLocaleList;

    public PlatformLocaleSetBackend(Object list) {
        mLocaleList = (LocaleList)list;
    }

    @Override
    public boolean equals(Object other) {
        // The unchecked cast holds for LocaleSet.equals, which only passes in another LocaleSet's
        // delegate, and that delegate is always a PlatformLocaleSetBackend.
        final PlatformLocaleSetBackend delegate = (PlatformLocaleSetBackend) other;
        return mLocaleList.equals(delegate.mLocaleList);
    }

    @Override
    public int hashCode() {
        return mLocaleList.hashCode();
    }

    @Override
    public String toString(){
        return mLocaleList.toString();
    }
}
