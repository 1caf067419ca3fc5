/*
 * Builds Typefaces from resource fonts or content-provider font files using the Font, FontFamily
 * and Typeface.CustomFallbackBuilder APIs. Both family paths load each font, leave out any that
 * fail with IOException, and put the rest into one FontFamily. The Typeface then takes the style
 * of the font that findBestFont ranks closest to the requested style bits. A family with no
 * loadable font gives null, and so does any other failure, while the stream and FontInfo-matching
 * entry points always throw.
 */
package typeface.compat;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.graphics.fonts.FontStyle;
import android.os.ParcelFileDescriptor;

import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry;
import androidx.core.content.res.FontResourcesParserCompat.FontFileResourceEntry;
import androidx.core.provider.FontsContractCompat.FontInfo;

import java.io.IOException;
import java.io.InputStream;

public final class FontFamilyTypefaceBuilder extends TypefaceCompatBaseImpl {
    /**
     * Reads every entry's resource font with its weight, slant, collection index and variation
     * settings.
     */
    @Override
    public final Typeface createFromFontFamilyEntries(Context context, FontFamilyFilesResourceEntry families, Resources resources, int style) {
        try {
            FontFamily.Builder builder = null;
            FontFileResourceEntry[] entries = families.getEntries();
            for (FontFileResourceEntry entry : entries) {
                try {
                    // Slant 1 marks italic and 0 upright; a font whose loading throws IOException
                    // is left out and the loop moves on.
                    Font font = new Font.Builder(resources, entry.getResourceId()).setWeight(entry.getWeight()).setSlant(entry.isItalic() ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT).setTtcIndex(entry.getTtcIndex()).setFontVariationSettings(entry.getVariationSettings()).build();
                    // The first loaded font seeds the builder, so a non-null builder always holds
                    // at least one font, which findBestFont relies on when it reads index 0.
                    if (builder == null) {
                        builder = new FontFamily.Builder(font);
                    } else {
                        builder.addFont(font);
                    }
                } catch (IOException ignored) {
                }
            }
            if (builder == null) {
                return null;
            }
            FontFamily family = builder.build();
            FontStyle bestStyle = FontFamilyTypefaceBuilder.findBestFont(family, style).getStyle();
            Typeface.CustomFallbackBuilder fallbackBuilder = new Typeface.CustomFallbackBuilder(family).setStyle(bestStyle);
            return fallbackBuilder.build();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Lower is closer. Each full 100 of weight difference counts 1, and because of integer
     * division a gap of 50 counts 0. A slant mismatch adds 2, so 700 upright against 400 italic
     * scores 3 + 2 = 5.
     */
    public static int styleDistance(FontStyle font, FontStyle fontStyle) {
        return Math.abs(font.getWeight() - fontStyle.getWeight()) / 100 + (font.getSlant() == fontStyle.getSlant() ? 0 : 2);
    }

    public static Font findBestFont(FontFamily family, int style) {
        Font candidate;
        // Bit 0x1 of style asks for bold (weight 700, else 400) and bit 0x2 for italic, so style 3
        // wants 700 italic.
        FontStyle wantedStyle = new FontStyle(
              (style & Typeface.BOLD) != 0 ? FontStyle.FONT_WEIGHT_BOLD : FontStyle.FONT_WEIGHT_NORMAL,
              (style & Typeface.ITALIC) != 0 ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT
        );

        Font best = family.getFont(0);
        int bestScore = styleDistance(wantedStyle, best.getStyle());

        for (int i = 1; i < family.getSize(); i++) {
            candidate = family.getFont(i);
            int score = styleDistance(wantedStyle, candidate.getStyle());
            // Strict comparison keeps the earliest font on a tie.
            if (score < bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    @Override
    public final Typeface createFromFontInfos(Context context, FontInfo[] fonts, int style) {
        ContentResolver resolver = context.getContentResolver();
        try {
            FontFamily.Builder builder = null;
            for (FontInfo fontInfo : fonts) {
                try {
                    // A null descriptor just skips that entry.
                    ParcelFileDescriptor pfd = resolver.openFileDescriptor(fontInfo.getUri(), "r", null);
                    if (pfd == null) {
                        continue;
                    }
                    try {
                        Font font = new Font.Builder(pfd).setWeight(fontInfo.getWeight()).setSlant(fontInfo.isItalic() ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT).setTtcIndex(fontInfo.getTtcIndex()).build();
                        if (builder == null) {
                            builder = new FontFamily.Builder(font);
                        } else {
                            builder.addFont(font);
                        }
                    } catch (Throwable e) {
                        // The descriptor is closed on failure too, with any close error attached
                        // as suppressed before the original is rethrown. An IOException then skips
                        // only this font, while other exceptions end in the outer catch and return
                        // null.
                        try {
                            pfd.close();
                        } catch (Throwable e2) {
                            e.addSuppressed(e2);
                        }
                        throw e;
                    }
                    pfd.close();
                    continue;
                } catch (IOException ignored) {
                }
            }
            if (builder != null) {
                FontFamily family = builder.build();
                FontStyle bestStyle = FontFamilyTypefaceBuilder.findBestFont(family, style).getStyle();
                Typeface.CustomFallbackBuilder fallbackBuilder = new Typeface.CustomFallbackBuilder(family).setStyle(bestStyle);
                return fallbackBuilder.build();
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public final Typeface createFromStream(Context context, InputStream is) {
        throw new RuntimeException("Do not use this function in API 29 or later.");
    }

    @Override
    public final Typeface createFromResourceId(Context context, Resources resources, int resId, String path, int style) {
        try {
            // A single font forms the family, and the Typeface takes that font's own style.
            Font font = new Font.Builder(resources, resId).build();
            FontFamily family = new FontFamily.Builder(font).build();
            return new Typeface.CustomFallbackBuilder(family).setStyle(font.getStyle()).build();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public final FontInfo findMatchingFontInfo(int style, FontInfo[] infos) {
        throw new RuntimeException("Do not use this function in API 29 or later.");
    }

    public FontFamilyTypefaceBuilder(int type) {
        super(type);
    }
}
