/*
 * Loads the native library once, when this class is initialized.
 */
package app.reader;

public final class NativeLib
{
	static
	{
		System.loadLibrary("native-lib");
	}
}
