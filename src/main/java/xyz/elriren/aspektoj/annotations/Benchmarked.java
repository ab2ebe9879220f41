/*
 * Marks methods with a logger name, defaulting to "stdout", and is kept at run time so reflection
 * can read it.
 */
package xyz.elriren.aspektoj.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Benchmarked {

    String logger() default "stdout";

}
