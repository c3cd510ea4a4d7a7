package zenvizo.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(
        ElementType.METHOD)
/**
 * Annotation to set the name of a method return or parameter
 *
 */
public @interface MethodInvisible {
    /**
     * set the real name for the method
     *
     * @return the real name
     */
    String value();

}
