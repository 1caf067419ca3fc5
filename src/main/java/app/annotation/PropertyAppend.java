package app.annotation;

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
    public CcidException[] props() default { };

    /**
     * Attributes to add.
     *
     * @return Attributes to add
     */
    public AppendAttribute[] attrs() default { };
}
