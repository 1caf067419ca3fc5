/*
 * Base of typeface.compat.FontFamilyTypefaceBuilder: androidx.core's TypefaceCompatBaseImpl, which
 * the library keeps package-private. Only the entry points the builder overrides.
 */
package b;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry;
import androidx.core.provider.FontsContractCompat.FontInfo;

import java.io.InputStream;

public abstract class HexConverter {
    // The int picks the API level variant in the shrunk library; the builder passes its own.
    public HexConverter(int type) {
    }

    public abstract Typeface createFromFontFamilyEntries(Context context, FontFamilyFilesResourceEntry families, Resources resources, int style);

    public abstract Typeface createFromFontInfos(Context context, FontInfo[] fonts, int style);

    public abstract Typeface createFromStream(Context context, InputStream is);

    public abstract Typeface createFromResourceId(Context context, Resources resources, int resId, String path, int style);

    public abstract FontInfo findMatchingFontInfo(int style, FontInfo[] infos);
}
