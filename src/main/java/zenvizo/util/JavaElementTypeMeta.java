package zenvizo.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(
        ElementType.METHOD)
/**
 * Annotation to set the elementType of a method that returns a Collection
 *
 */
public @interface JavaElementTypeMeta {
    /**
     * set the elementType for a method
     *
     * @return the elementType
     */
    String value();

}
