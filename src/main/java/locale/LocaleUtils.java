/*
 * Locale helpers: a tag parser, and a test that counts two locales as the same when their
 * languages agree and their likely scripts also agree, or, if there is no script, their countries
 * do.
 */
package locale;

import android.icu.util.ULocale;

import java.util.Locale;

public abstract class LocaleUtils {
    public static final Locale[] pseudoLocales = {
            new Locale("en", "XA"),
            new Locale("ar", "XB")
    };

    public static Locale forLanguageTag(String languageTag) {
        return Locale.forLanguageTag(languageTag);
    }

    public static boolean isSameLocale(Locale l1, Locale l2) {
        if (l1.equals(l2)) {
            return true;
        }
        if (!l1.getLanguage().equals(l2.getLanguage())) {
            return false;
        }

        // Both sides are checked against the pseudo-locales, so en-XA and en-US never count as the
        // same even though their languages agree.
        for (Locale loc : pseudoLocales) {
            if (loc.equals(l1)) {
                return false;
            }
        }
        for (Locale loc : pseudoLocales) {
            if (loc.equals(l2)) {
                return false;
            }
        }

        String script1 = ULocale.addLikelySubtags(ULocale.forLocale(l1)).getScript();
        // If l1 maximizes to no script, the check is one-sided: an l1 without a country matches
        // any l2 of its language, while an l1 with a country needs l2 to have that same country.
        if (script1.isEmpty()) {
            final String country = l1.getCountry();
            return country.isEmpty() || country.equals(l2.getCountry());
        } else {
            String script2 = ULocale.addLikelySubtags(ULocale.forLocale(l2)).getScript();
            return script1.equals(script2);
        }
    }
}
