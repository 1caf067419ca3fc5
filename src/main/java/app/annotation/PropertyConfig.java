package app.annotation;

import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.util.Converter;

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
    public Class contentUsing() default JsonSerializer.None.class;

    /**
     * Converter class to use for the property value.
     */
    public Class converter() default Converter.None.class;

    /**
     * Converter class to use for content values.
     */
    public Class contentConverter() default Converter.None.class;
    
    /**
     * Explicit type to use for Map keys.
     */
    public Class keyAs() default Void.class;

    /**
     * Handler class to use for Map keys.
     */
    public Class keyUsing() default JsonSerializer.None.class;

    /**
     * Handler class to use for null values.
     */
    public Class nullsUsing() default JsonSerializer.None.class;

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
    public Class using() default JsonSerializer.None.class;
}
