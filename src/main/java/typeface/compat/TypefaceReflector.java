/*
 * Creates a Typeface by calling Typeface.createFromFamiliesWithDefault through reflection.
 * findCreateFromFamilies resolves that method by its four parameter types and makes it accessible.
 * createTypeface wraps one font family object in a one-element array and invokes the method with
 * it.
 */
package typeface.compat;

import android.graphics.Typeface;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class TypefaceReflector extends TypefaceCreatorBase {
    @Override
    public final Typeface createTypeface(Object entries) {
        try {
            Object object = Array.newInstance(fontFamilyClass, 1);
            Array.set(object, 0, entries);
            // The null receiver makes this a static call, and sans-serif is passed as the default
            // family name.
            return (Typeface) createFromFamiliesWithDefaultMethod.invoke(null, object, "sans-serif", -1, -1);
        } catch (IllegalAccessException | InvocationTargetException e) {
            // Reflection failures surface as unchecked exceptions.
            throw new RuntimeException(e);
        }
    }

    @Override
    public final Method findCreateFromFamilies(Class fontFamily) throws NoSuchMethodException {
        Class[] params = new Class[4];
        params[0] = Array.newInstance(fontFamily, 1).getClass();
        params[1] = String.class;
        params[2] = int.class;
        params[3] = int.class;
        Method method = Typeface.class.getDeclaredMethod("createFromFamiliesWithDefault", params);
        method.setAccessible(true);
        return method;
    }
}
