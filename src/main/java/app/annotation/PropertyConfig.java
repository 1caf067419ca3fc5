package app.annotation;

import app.binding.DefaultHandler;
import app.convert.NoConverter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * General-purpose annotation for configuring details of properties.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface PropertyConfig
{
    /**
     * Explicit type to use instead of declared type.
     */
    public Class as() default Void.class;
    
    /**
     * Explicit type to use for content values.
     */
    public Class contentAs() default Void.class;

    /**
     * Handler class to use for content values.
     */
    public Class contentUsing() default DefaultHandler.class;

    /**
     * Converter class to use for the property value.
     */
    public Class converter() default NoConverter.class;

    /**
     * Converter class to use for content values.
     */
    public Class contentConverter() default NoConverter.class;
    
    /**
     * Explicit type to use for Map keys.
     */
    public Class keyAs() default Void.class;

    /**
     * Handler class to use for Map keys.
     */
    public Class keyUsing() default DefaultHandler.class;

    /**
     * Handler class to use for null values.
     */
    public Class nullsUsing() default DefaultHandler.class;

    /**
     * Inclusion rule to use for the property.
     */
    public InclusionMode include() default InclusionMode.DEFAULT_INCLUSION;

    /**
     * Typing to use for the property.
     */
    public TypingMode typing() default TypingMode.DEFAULT_TYPING;

    /**
     * Handler class to use for the property.
     */
    public Class using() default DefaultHandler.class;
}
