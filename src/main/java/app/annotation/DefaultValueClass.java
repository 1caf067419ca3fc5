/*
 * Runtime-retained annotation carrying one Class value, which falls back to Jackson's NoClass when
 * none is given.
 */
package app.annotation;

import com.fasterxml.jackson.databind.annotation.NoClass;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation that names a class for the annotated type or member.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface DefaultValueClass {
    Class value() default NoClass.class;
}
