package xyz.elriren.aspektoj.aspects;

import java.util.Arrays;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.runtime.reflect.Factory;

import xyz.elriren.aspektoj.annotations.Retryable;
import xyz.elriren.aspektoj.annotations.Traced;

/**
 * Aspect that provides the Retryable annotation. It repeats a call that fails with one of the
 * listed exceptions.
 */
@Aspect
public class Retry {

  public static JoinPoint.StaticPart ajc$tjp_0;
  public static JoinPoint.StaticPart ajc$tjp_1;
  public static JoinPoint.StaticPart ajc$tjp_2;
  public static JoinPoint.StaticPart ajc$tjp_3;
  private static JoinPoint.StaticPart ajc$tjp_4;
  private static JoinPoint.StaticPart ajc$tjp_5;

  /**
   * Pointcut that captures all method calls annotated with the {@link Retryable} annotation.
   *
   * @param retryable annotation from the call that triggered the around advice
   */
  @Pointcut(value = "call(@xyz.elriren.aspektoj.annotations.Retryable * *(..)) && @annotation(retryable)", argNames = "retryable")
  public void retryable(Retryable retryable) {
  }

  /**
   * @param retryable the annotation of the method call
   * @param ajc$aroundClosure  AspectJ {@link ProceedingJoinPoint} of the executed method call
   * @return replacement return value of the method call
   */
  @Around(value = "retryable(retryable)", argNames = "retryable,ajc$aroundClosure")
  public Object around$xyz_elriren_aspektoj_aspects_Retry$1$1160f14d(Retryable retryable,
      ProceedingJoinPoint ajc$aroundClosure) {

    // times() counts total attempts, not extra retries, and is re-read before each attempt. A
    // value of zero or less never calls the method and returns null.
    Throwable lastThrown = null;
    for(int timesRetried = 0; timesRetried < traced(ajc$tjp_3, () -> retryable.times()); timesRetried++) {
      try {
        // A successful attempt ends the loop immediately with the method's result.
        return proceedRetryable(retryable, ajc$aroundClosure);
      } catch(Throwable throwable) {
        lastThrown = throwable;
        Class[] exceptions = traced(ajc$tjp_0, () -> retryable.exceptions());
        // A new stream is built on each failure because a stream can be consumed only once.
        Stream<Class> exceptionStream = traced(ajc$tjp_1, () -> Arrays.stream(exceptions));
        // The match uses the exact class. A subclass of a listed exception is not retried.
        Predicate<Class> isRetryableException = t -> {
          Class<?> thrownClass = traced(ajc$tjp_4, () -> throwable.getClass());
          return traced(ajc$tjp_5, () -> t.equals(thrownClass));
        };
        if(!traced(ajc$tjp_2, () -> exceptionStream.anyMatch(isRetryableException))) {
          // Any other throwable stops retrying and is wrapped, so checked exceptions escape
          // undeclared.
          throw new RuntimeException(throwable);
        }
      }
    }

    // Reached when every attempt failed with a listed exception, which is then wrapped like any
    // other, or when times() allowed none.
    if(lastThrown != null) {
      throw new RuntimeException(lastThrown);
    }
    return null;
  }

  /**
   * Performs the method call.
   *
   * @param retryable the {@code Retryable} used to annotate the method
   * @param closure AspectJ {@link ProceedingJoinPoint} of the executed method call
   * @return value of the method call
   */
  static Object proceedRetryable(Retryable retryable, ProceedingJoinPoint closure) throws Throwable {
    // The call runs again with its own arguments; an array passed here would replace them.
    return closure.proceed();
  }

  public static Retry ajc$perSingletonInstance;

  private static void ajc$postClinit() {
    ajc$perSingletonInstance = new Retry();
  }

  public static Retry aspectOf() {
    if (Retry.ajc$perSingletonInstance == null) {
      throw new NoAspectBoundException("xyz_elriren_aspektoj_aspects_Retry",
          Retry.ajc$initFailureCause);
    }
    return Retry.ajc$perSingletonInstance;
  }

  public static boolean hasAspect() {
    return Retry.ajc$perSingletonInstance != null;
  }

  private static Throwable ajc$initFailureCause;

  static {
    ajc$preClinit();
    try {
      // A failure here is stored and reported later by aspectOf.
      ajc$postClinit();
    } catch (Throwable throwable) {
      Retry.ajc$initFailureCause = throwable;
    }
  }

  private static void ajc$preClinit() {
    Factory factory = new Factory("Retry.aj", Retry.class);
    ajc$tjp_0 = factory.makeSJP("method-call",
        factory.makeMethodSig("401", "exceptions", "xyz.elriren.aspektoj.annotations.Retryable", "", "", "",
            "[Ljava.lang.Class;"), 18);
    ajc$tjp_1 = factory.makeSJP("method-call",
        factory.makeMethodSig("9", "stream", "java.util.Arrays", "[Ljava.lang.Object;", "array", "",
            "java.util.stream.Stream"), 18);
    ajc$tjp_2 = factory.makeSJP("method-call",
        factory.makeMethodSig("401", "anyMatch", "java.util.stream.Stream", "java.util.function.Predicate",
            "arg0", "", "boolean"), 18);
    ajc$tjp_3 = factory.makeSJP("method-call",
        factory.makeMethodSig("401", "times", "xyz.elriren.aspektoj.annotations.Retryable", "", "", "", "int"),
        14);
    ajc$tjp_4 = factory.makeSJP("method-call",
        factory.makeMethodSig("111", "getClass", "java.lang.Object", "", "", "", "java.lang.Class"), 18);
    ajc$tjp_5 = factory.makeSJP("method-call",
        factory.makeMethodSig("1", "equals", "java.lang.Object", "java.lang.Object", "obj", "", "boolean"), 18);
  }

  /**
   * Runs a call inside the before / after advice of the enclosing {@link Traced} call, if there is one.
   */
  private static <T> T traced(JoinPoint.StaticPart joinPoint, java.util.function.Supplier<T> call) {
    try {
      // Before advice applies only inside a Traced control flow. The after advice sits in finally,
      // so it also runs when the call throws.
      if (Trace.ajc$cflowStack$0.isValid()) {
        Trace.aspectOf()
            .ajc$before$xyz_elriren_aspektoj_aspects_Trace$1$54ddcbe1((Traced) Trace.ajc$cflowStack$0.get(0), joinPoint);
      }
      return call.get();
    } finally {
      if (Trace.ajc$cflowStack$0.isValid()) {
        Trace.aspectOf()
            .ajc$after$xyz_elriren_aspektoj_aspects_Trace$2$54ddcbe1((Traced) Trace.ajc$cflowStack$0.get(0));
      }
    }
  }
}
