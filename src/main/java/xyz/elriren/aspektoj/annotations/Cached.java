/*
 * Declares a method-only annotation kept at runtime, so reflection can read its string.
 */
package xyz.elriren.aspektoj.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Cached {

    /**
     * Has no default, so every use must supply a string.
     */
    String value();

}
