package xyz.elriren.aspektoj.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime so that it can be read from the annotated method while the program runs.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Retryable {

    /**
     * The exceptions that start another attempt; each is matched by its exact class.
     */
    Class<? extends Throwable>[] exceptions();

    /**
     * The number of attempts in all, the first one included.
     */
    int times();

}
