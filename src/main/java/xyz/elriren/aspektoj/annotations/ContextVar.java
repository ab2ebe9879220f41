/*
 * Marks a parameter with a required value, which AppendLogContext uses as the ThreadContext key
 * for that argument.
 */
package xyz.elriren.aspektoj.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface ContextVar {

    String value();

}
