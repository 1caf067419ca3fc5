/*
 * Runtime-retained annotation with a required serializer Class value and no default.
 */
package app.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation holding a serializer class.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface SerializerBinding {
    Class value();
}
