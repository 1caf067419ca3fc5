/*
 * Five inclusion choices; DEFAULT_INCLUSION is what PropertyConfig.include() uses when unset.
 */
package app.annotation;

/**
 * Enumeration used with {@link PropertyConfig} annotation to indicate property
 * inclusion
 * setting to use.
 */
public enum InclusionMode {
    ALWAYS,

    NON_NULL,

    NON_DEFAULT,

    NON_EMPTY,

    DEFAULT_INCLUSION
}
