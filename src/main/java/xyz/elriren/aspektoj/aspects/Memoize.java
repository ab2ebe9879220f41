package xyz.elriren.aspektoj.aspects;

import com.google.common.base.Equivalence;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.runtime.reflect.Factory;

import xyz.elriren.aspektoj.annotations.Memoized;
import xyz.elriren.aspektoj.annotations.Traced;

/**
 * Aspect that provides {@link Memoized} annotation.
 */
@Aspect
public class Memoize {

  /**
   * Collection of cached results indexed by the method's long signature and its target. It is
   * shared by every thread that calls a memoized method.
   */
  private Map<List<Object>, Supplier<Object>> MEMOIZATIONS = new ConcurrentHashMap<>();

  public static JoinPoint.StaticPart ajc$tjp_0;
  public static JoinPoint.StaticPart ajc$tjp_1;
  public static JoinPoint.StaticPart ajc$tjp_2;
  public static JoinPoint.StaticPart ajc$tjp_3;
  public static JoinPoint.StaticPart ajc$tjp_4;
  public static JoinPoint.StaticPart ajc$tjp_5;
  public static JoinPoint.StaticPart ajc$tjp_6;
  public static JoinPoint.StaticPart ajc$tjp_7;
  public static JoinPoint.StaticPart ajc$tjp_8;
  public static JoinPoint.StaticPart ajc$tjp_9;
  public static JoinPoint.StaticPart ajc$tjp_10;
  public static JoinPoint.StaticPart ajc$tjp_11;
  public static JoinPoint.StaticPart ajc$tjp_12;
  public static JoinPoint.StaticPart ajc$tjp_13;

  /**
   * Pointcut that captures all method calls annotated with the {@link Memoized} annotation.
   *
   * @param memoized annotation from the call that triggered the around advice
   */
  @Pointcut(value = "call(@xyz.elriren.aspektoj.annotations.Memoized * *()) && @annotation(memoized)", argNames = "memoized")
  public void memoized(Memoized memoized) {
  }

  /**
   * Executes around advice for all the method calls that are captured by the {@link
   * Memoize#memoized(Memoized)} pointcut.
   *
   * @param memoized the annotation from the method call
   * @param ajc$aroundClosure  AspectJ {@link ProceedingJoinPoint} of the executed method call
   * @param thisJoinPointStaticPart static part of the intercepted join point
   * @return replacement return value of the method call
   */
  @Around(value = "memoized(memoized)", argNames = "memoized,ajc$aroundClosure")
  public Object around$xyz_elriren_aspektoj_aspects_Memoize$1$991ab1c1(Memoized memoized,
      ProceedingJoinPoint ajc$aroundClosure, JoinPoint.StaticPart thisJoinPointStaticPart) {
    // Calls with the same long signature on the same target, compared by identity, share one
    // cached supplier; a static method has a null target. The pointcut only matches methods with
    // no parameters, so arguments never need to be part of the key.
    Signature signature = traced(ajc$tjp_0, () -> thisJoinPointStaticPart.getSignature());
    String name = traced(ajc$tjp_1, () -> signature.toLongString());
    Object target = traced(ajc$tjp_10, () -> ajc$aroundClosure.getTarget());
    Equivalence<Object> identity = traced(ajc$tjp_11, () -> Equivalence.identity());
    Equivalence.Wrapper<Object> sameTarget = traced(ajc$tjp_12, () -> identity.wrap(target));
    List<Object> key = traced(ajc$tjp_13, () -> Arrays.asList(name, sameTarget));
    // The supplier is kept only from the first call for a key. Later calls reuse it, so value() is
    // read and parsed once per key, or once per thread that raced to the same key.
    if(!traced(ajc$tjp_2, () -> MEMOIZATIONS.containsKey(key))) {
      // Nothing runs here. The intercepted method runs only when the expiring supplier decides to
      // recompute.
      Supplier<Object> delegate = () -> {
        try {
          return proceedMemoized(memoized, ajc$aroundClosure);
        } catch (Throwable thrown) {
          // A checked throwable from the method passes through unwrapped. The throw keyword only
          // satisfies the compiler, because rethrow never returns.
          throw rethrow(thrown);
        }
      };
      String value = traced(ajc$tjp_3, () -> memoized.value());
      // value() must be an ISO-8601 duration. For example, "PT5M" gives 300,000,000,000
      // nanoseconds. Unparseable text throws before anything is stored, so the next call fails the
      // same way.
      Duration duration = traced(ajc$tjp_4, () -> Duration.parse(value));
      // This throws ArithmeticException if the duration is too large to fit in a long of
      // nanoseconds.
      long nanos = traced(ajc$tjp_5, () -> duration.toNanos());
      // Guava computes on the first get() and again once the period has passed. It rejects a
      // duration that is not positive, so "PT0S" fails here.
      Supplier<Object> expiring = traced(ajc$tjp_6, () -> Suppliers.memoizeWithExpiration(delegate, nanos, TimeUnit.NANOSECONDS));
      traced(ajc$tjp_7, () -> MEMOIZATIONS.putIfAbsent(key, expiring));
    }
    // This reads the entry just stored, or the one stored by an earlier call or another thread.
    Supplier<Object> memoizedSupplier = traced(ajc$tjp_8, () -> MEMOIZATIONS.get(key));
    // The intercepted method actually runs here, only when nothing is cached or the entry has
    // expired.
    return traced(ajc$tjp_9, () -> memoizedSupplier.get());
  }

  /**
   * Proceeds with the intercepted method call.
   *
   * @param closure AspectJ {@link ProceedingJoinPoint} of the executed method call
   * @param memoized the annotation from the method call
   * @return value of the method call
   */
  static Object proceedMemoized(Memoized memoized, ProceedingJoinPoint closure) throws Throwable {
    // The call runs with its own arguments; an array passed here would replace them.
    return closure.proceed();
  }

  public static Memoize ajc$perSingletonInstance;

  private static void ajc$postClinit() {
    ajc$perSingletonInstance = new Memoize();
  }

  /**
   * This throws when static initialisation failed, carrying the cause that was captured at that
   * point.
   */
  public static Memoize aspectOf() {
    if (Memoize.ajc$perSingletonInstance == null) {
      throw new NoAspectBoundException("xyz_elriren_aspektoj_aspects_Memoize",
          Memoize.ajc$initFailureCause);
    }
    return Memoize.ajc$perSingletonInstance;
  }

  public static boolean hasAspect() {
    return Memoize.ajc$perSingletonInstance != null;
  }

  public static Map<List<Object>, Supplier<Object>> ajc$inlineAccessFieldGet$xyz_elriren_aspektoj_aspects_Memoize$xyz_elriren_aspektoj_aspects_Memoize$MEMOIZATIONS(Memoize memoize) {
    return memoize.MEMOIZATIONS;
  }

  public static void ajc$inlineAccessFieldSet$xyz_elriren_aspektoj_aspects_Memoize$xyz_elriren_aspektoj_aspects_Memoize$MEMOIZATIONS(Memoize memoize,
      Map<List<Object>, Supplier<Object>> map) {
    memoize.MEMOIZATIONS = map;
  }

  // Aspect's annotation plumbing
  private static Throwable ajc$initFailureCause;

  static {
    // The join point statics must exist before the singleton is created. A failure while creating
    // it is kept for aspectOf instead of breaking class loading.
    ajc$preClinit();
    try {
      ajc$postClinit();
    } catch (Throwable throwable) {
      Memoize.ajc$initFailureCause = throwable;
    }
  }

  private static void ajc$preClinit() {
    // Each static part describes one wrapped call, matched to traced() by its ajc$tjp index.
    Factory factory = new Factory("Memoize.aj", Memoize.class);
    ajc$tjp_0 = factory.makeSJP("method-call",
        factory.makeMethodSig("401", "getSignature", "org.aspectj.lang.JoinPoint$StaticPart", "", "", "",
            "org.aspectj.lang.Signature"), 18);
    ajc$tjp_1 = factory.makeSJP("method-call",
        factory.makeMethodSig("401", "toLongString", "org.aspectj.lang.Signature", "", "", "",
            "java.lang.String"), 18);
    ajc$tjp_2 = factory.makeSJP("method-call",
        factory.makeMethodSig("401", "containsKey", "java.util.Map", "java.lang.Object", "arg0", "", "boolean"),
        20);
    ajc$tjp_3 = factory.makeSJP("method-call",
        factory.makeMethodSig("401", "value", "xyz.elriren.aspektoj.annotations.Memoized", "", "", "",
            "java.lang.String"), 23);
    ajc$tjp_4 = factory.makeSJP("method-call",
        factory.makeMethodSig("9", "parse", "java.time.Duration", "java.lang.CharSequence", "text", "",
            "java.time.Duration"), 23);
    ajc$tjp_5 = factory.makeSJP("method-call",
        factory.makeMethodSig("1", "toNanos", "java.time.Duration", "", "", "", "long"), 23);
    ajc$tjp_6 = factory.makeSJP("method-call",
        factory.makeMethodSig("9", "memoizeWithExpiration", "com.google.common.base.Suppliers",
            "com.google.common.base.Supplier:long:java.util.concurrent.TimeUnit", "delegate:duration:unit", "",
            "com.google.common.base.Supplier"), 21);
    ajc$tjp_7 = factory.makeSJP("method-call",
        factory.makeMethodSig("1", "putIfAbsent", "java.util.Map", "java.lang.Object:java.lang.Object", "arg0:arg1",
            "", "java.lang.Object"), 21);
    ajc$tjp_8 = factory.makeSJP("method-call",
        factory.makeMethodSig("401", "get", "java.util.Map", "java.lang.Object", "arg0", "", "java.lang.Object"),
        27);
    ajc$tjp_9 = factory.makeSJP("method-call",
        factory.makeMethodSig("401", "get", "com.google.common.base.Supplier", "", "", "", "java.lang.Object"),
        27);
    ajc$tjp_10 = factory.makeSJP("method-call",
        factory.makeMethodSig("401", "getTarget", "org.aspectj.lang.JoinPoint", "", "", "", "java.lang.Object"), 18);
    ajc$tjp_11 = factory.makeSJP("method-call",
        factory.makeMethodSig("9", "identity", "com.google.common.base.Equivalence", "", "", "",
            "com.google.common.base.Equivalence"), 18);
    ajc$tjp_12 = factory.makeSJP("method-call",
        factory.makeMethodSig("11", "wrap", "com.google.common.base.Equivalence", "java.lang.Object", "reference",
            "", "com.google.common.base.Equivalence$Wrapper"), 18);
    ajc$tjp_13 = factory.makeSJP("method-call",
        factory.makeMethodSig("89", "asList", "java.util.Arrays", "[Ljava.lang.Object;", "a", "",
            "java.util.List"), 18);
  }

  /**
   * Runs a call inside the before / after advice of the enclosing {@link Traced} call, if there is one.
   */
  private static <T> T traced(JoinPoint.StaticPart joinPoint, java.util.function.Supplier<T> call) {
    try {
      // The before advice runs only when the call sits inside the control flow of a Traced method.
      if (Trace.ajc$cflowStack$0.isValid()) {
        Trace.aspectOf()
            .ajc$before$xyz_elriren_aspektoj_aspects_Trace$1$54ddcbe1((Traced) Trace.ajc$cflowStack$0.get(0), joinPoint);
      }
      return call.get();
    } finally {
      // The after advice is in finally, so it still runs when the call throws.
      if (Trace.ajc$cflowStack$0.isValid()) {
        Trace.aspectOf()
            .ajc$after$xyz_elriren_aspektoj_aspects_Trace$2$54ddcbe1((Traced) Trace.ajc$cflowStack$0.get(0));
      }
    }
  }

  /**
   * Rethrows a checked throwable without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // Generic erasure makes this cast a no-op. The checked throwable is thrown as-is, without
    // declaring it.
    throw (T) thrown;
  }
}
