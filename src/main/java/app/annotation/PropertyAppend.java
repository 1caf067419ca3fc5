package app.annotation;

import com.fasterxml.jackson.databind.annotation.JsonAppend;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation that lists properties and attributes to add.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface PropertyAppend
{
    /**
     * @return {@code true} if the added entries are prepended
     */
    public boolean prepend() default false;
    
    /**
     * Properties to add.
     *
     * @return Properties to add
     */
    public JsonAppend.Prop[] props() default { };

    /**
     * Attributes to add.
     *
     * @return Attributes to add
     */
    public JsonAppend.Attr[] attrs() default { };
}
