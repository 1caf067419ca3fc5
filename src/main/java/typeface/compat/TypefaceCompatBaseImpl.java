/*
 * Base of typeface.compat.FontFamilyTypefaceBuilder: androidx.core's TypefaceCompatBaseImpl, which
 * the library keeps package-private. Only the entry points the builder overrides.
 */
package typeface.compat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;

import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry;
import androidx.core.provider.FontsContractCompat.FontInfo;

import java.io.InputStream;

public abstract class TypefaceCompatBaseImpl {
    // The builder passes the int through; it is not used.
    public TypefaceCompatBaseImpl(int type) {
    }

    public abstract Typeface createFromFontFamilyEntries(Context context, FontFamilyFilesResourceEntry families, Resources resources, int style);

    public abstract Typeface createFromFontInfos(Context context, FontInfo[] fonts, int style);

    public abstract Typeface createFromStream(Context context, InputStream is);

    public abstract Typeface createFromResourceId(Context context, Resources resources, int resId, String path, int style);

    public abstract FontInfo findMatchingFontInfo(int style, FontInfo[] infos);
}
