/*
 * Base of TypefaceReflector: androidx.core's TypefaceCompatApi26Impl, which the library keeps
 * package-private. It looks up the hidden android.graphics.FontFamily class and asks the subclass
 * for the createFromFamiliesWithDefault method; either is null when the platform lacks it.
 */
package typeface.compat;

import android.graphics.Typeface;

import java.lang.reflect.Method;

public abstract class TypefaceCreatorBase {
    public Class fontFamilyClass;
    public Method createFromFamiliesWithDefaultMethod;

    public TypefaceCreatorBase() {
        try {
            fontFamilyClass = Class.forName("android.graphics.FontFamily");
            createFromFamiliesWithDefaultMethod = findCreateFromFamilies(fontFamilyClass);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            createFromFamiliesWithDefaultMethod = null;
        }
    }

    public abstract Typeface createTypeface(Object entries);

    public abstract Method findCreateFromFamilies(Class fontFamily) throws NoSuchMethodException;
}
