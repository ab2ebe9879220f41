package xyz.elriren.aspektoj.util;

import java.lang.annotation.Annotation;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.reflect.MethodSignature;

/**
 * The argument of one call whose parameter carries a given annotation, together with that
 * annotation.
 */
public class AnnotatedArgument {

  private Annotation annotation;
  private Object argument;

  /**
   * Looks through the called method's parameters for the first one annotated with
   * {@code annotationType}, and keeps that call's argument for it.
   */
  public AnnotatedArgument(JoinPoint joinPoint, Class<? extends Annotation> annotationType) {
    // Only method signatures are handled, and any other signature fails this cast.
    Annotation[][] parameterAnnotations = ((MethodSignature) joinPoint.getSignature()).getMethod()
        .getParameterAnnotations();
    // The search stops at the first annotated parameter; if none matches, both fields stay null,
    // the same as for a null argument.
    for (int i = 0; i < parameterAnnotations.length && annotation == null; i++) {
      for (Annotation candidate : parameterAnnotations[i]) {
        if (annotationType.isInstance(candidate)) {
          annotation = candidate;
          // Argument index i is the same as parameter index i.
          argument = joinPoint.getArgs()[i];
          break;
        }
      }
    }
  }

  public Annotation getAnnotation() {
    return annotation;
  }

  public Object getArgument() {
    return argument;
  }
}
