package xyz.elriren.aspektoj.aspects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.ThreadContext;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.runtime.internal.CFlowStack;

import xyz.elriren.aspektoj.annotations.Traced;

/**
 * Aspect that provides {@link Traced} annotation. Every call made in the control flow of a Traced
 * call, that call included, is logged to the logger the annotation names, nested under the calls
 * that enclose it.
 */
@Aspect
public class Trace {

  /**
   * Valid while a Traced call is under way; {@code get(0)} is the annotation of the innermost one.
   */
  public static CFlowStack ajc$cflowStack$0;

  /**
   * Pointcut that captures all method calls annotated with the {@link Traced} annotation.
   *
   * @param traced annotation from the call
   */
  @Pointcut(value = "call(@xyz.elriren.aspektoj.annotations.Traced * *(..)) && @annotation(traced)", argNames = "traced")
  public void traced(Traced traced) {
  }

  /**
   * Opens the control flow of a Traced call. It is declared first, so it runs before that call is
   * logged.
   */
  @Before(value = "traced(traced)", argNames = "traced")
  public void enterTraced(Traced traced) {
    // One frame for each Traced call, so nested Traced calls each log to their own logger and
    // get(0) names the innermost.
    ajc$cflowStack$0.push(new Object[]{traced});
  }

  /**
   * Logs every call in the control flow of a Traced call, as Memoize and Retry do for the calls in
   * their advice.
   */
  @Before("call(* *(..))")
  public void beforeCall(JoinPoint.StaticPart thisJoinPointStaticPart) {
    // Outside any Traced call the stack is empty, and nothing is logged or pushed.
    if (ajc$cflowStack$0.isValid()) {
      ajc$before$xyz_elriren_aspektoj_aspects_Trace$1$54ddcbe1((Traced) ajc$cflowStack$0.get(0), thisJoinPointStaticPart);
    }
  }

  /**
   * Ends what {@link #beforeCall} began, also when the call throws.
   */
  @After("call(* *(..))")
  public void afterCall() {
    // For the Traced call itself the stack is still valid here, because exitTraced runs after
    // this, so its own push is popped too.
    if (ajc$cflowStack$0.isValid()) {
      ajc$after$xyz_elriren_aspektoj_aspects_Trace$2$54ddcbe1((Traced) ajc$cflowStack$0.get(0));
    }
  }

  /**
   * Closes the control flow of a Traced call. After advice declared later runs later, so this
   * comes after the call's own after advice.
   */
  @After(value = "traced(traced)", argNames = "traced")
  public void exitTraced(Traced traced) {
    // @After runs whether the call returns or throws, so a failing Traced call does not leave
    // later calls logged as if inside it.
    ajc$cflowStack$0.pop();
  }

  /**
   * Logs the call's signature, then nests what follows under it until the after advice.
   */
  public void ajc$before$xyz_elriren_aspektoj_aspects_Trace$1$54ddcbe1(Traced traced,
      JoinPoint.StaticPart thisJoinPointStaticPart) {
    // The logger is looked up on every call by the annotation's name, and the message is the full
    // signature, for example "String xyz.elriren.aspektoj.aspects.TraceTest.inner(int)".
    LogManager.getLogger(traced.logger()).trace("{}", thisJoinPointStaticPart.getSignature());
    // The short form, for example "TraceTest.outer(..)", appears in the brackets of every line
    // logged until the matching pop.
    ThreadContext.push(thisJoinPointStaticPart.getSignature().toShortString());
  }

  public void ajc$after$xyz_elriren_aspektoj_aspects_Trace$2$54ddcbe1(Traced traced) {
    ThreadContext.pop();
  }

  public static Trace ajc$perSingletonInstance;

  private static void ajc$postClinit() {
    ajc$perSingletonInstance = new Trace();
  }

  public static Trace aspectOf() {
    // This is null only when creating the instance in the static initializer threw, and the cause
    // kept there is passed on.
    if (Trace.ajc$perSingletonInstance == null) {
      throw new NoAspectBoundException("xyz_elriren_aspektoj_aspects_Trace",
          Trace.ajc$initFailureCause);
    }
    return Trace.ajc$perSingletonInstance;
  }

  public static boolean hasAspect() {
    return Trace.ajc$perSingletonInstance != null;
  }

  private static Throwable ajc$initFailureCause;

  static {
    // The stack is created before the instance, so it exists even if creating the instance fails.
    ajc$preClinit();
    try {
      ajc$postClinit();
    } catch (Throwable throwable) {
      // The error is kept rather than rethrown, so the class still loads and aspectOf reports the
      // cause later.
      Trace.ajc$initFailureCause = throwable;
    }
  }

  private static void ajc$preClinit() {
    ajc$cflowStack$0 = new CFlowStack();
  }
}
