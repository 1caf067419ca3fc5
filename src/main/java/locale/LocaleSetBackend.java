/*
 * The backend type that LocaleSet holds (androidx.core's LocaleListInterface, which the library
 * keeps package-private); PlatformLocaleSetBackend is its one implementation.
 */
package locale;

public interface LocaleSetBackend {
}
