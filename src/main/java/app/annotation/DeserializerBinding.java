/*
 * Runtime-retained annotation whose deserializer Class value must always be given.
 */
package app.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation holding a deserializer class.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface DeserializerBinding {
    Class value();
}
