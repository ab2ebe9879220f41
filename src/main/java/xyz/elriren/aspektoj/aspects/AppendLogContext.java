/*
 * Around each call to a LogContext method whose first parameter carries ContextVar, puts that
 * argument into Log4j's ThreadContext under the annotation's value, runs the call, then removes
 * the key in a finally block, so the entry lasts only for that call on that thread. The static
 * initializer creates a single instance, which aspectOf hands out; if creation fails, the cause is
 * kept and aspectOf reports it. Throwables from the call reach the caller unchanged through
 * ajc$rethrow.
 */
package xyz.elriren.aspektoj.aspects;

import org.apache.logging.log4j.ThreadContext;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.runtime.reflect.Factory;

import xyz.elriren.aspektoj.annotations.ContextVar;
import xyz.elriren.aspektoj.util.AnnotatedArgument;

@Aspect
public class AppendLogContext {
    /**
     * Set only when the static initializer fails to create the instance, and passed by aspectOf as
     * the cause of NoAspectBoundException.
     */
    private static Throwable ajc$initFailureCause;
    public static AppendLogContext ajc$perSingletonInstance;
    /**
     * Static join point data for the calls made inside the advice, filled in by ajc$preClinit
     * before the instance is created.
     */
    public static JoinPoint.StaticPart ajc$tjp_0;
    public static JoinPoint.StaticPart ajc$tjp_1;
    public static JoinPoint.StaticPart ajc$tjp_2;
    public static JoinPoint.StaticPart ajc$tjp_3;
    public static JoinPoint.StaticPart ajc$tjp_4;
    public static JoinPoint.StaticPart ajc$tjp_5;
    public static JoinPoint.StaticPart ajc$tjp_6;
    public static JoinPoint.StaticPart ajc$tjp_7;

    public AppendLogContext() {
    }

    /**
     * Matches calls rather than executions, so the context is set at the call site; the first
     * parameter must carry ContextVar, and any further parameters are unrestricted.
     */
    @Pointcut(
            value = "call(@xyz.elriren.aspektoj.annotations.LogContext * *(@xyz.elriren.aspektoj.annotations.ContextVar (*), ..))",
            argNames = ""
    )
    public void logContext() {
    }

    @Around(
            value = "logContext()",
            argNames = "ajc$aroundClosure"
    )
    public Object around$xyz_elriren_aspektoj_aspects_AppendLogContext$1$76da740c(ProceedingJoinPoint ajc$aroundClosure, JoinPoint thisJoinPoint) {
        try {
            // Built from the join point and the ContextVar type; both the key and the value come
            // from it.
            AnnotatedArgument annotatedArgument = new AnnotatedArgument(thisJoinPoint, ContextVar.class);
            String key = ((ContextVar)annotatedArgument.getAnnotation()).value();
            // A null argument is put into the context as "null".
            String value = String.valueOf(annotatedArgument.getArgument());
            ThreadContext.put(key, value);
            Object res;
            try {
                res = proceed(ajc$aroundClosure);
            } finally {
                // The key is read again from the annotation, and the removal sits in finally so
                // the entry is dropped even when the call throws; otherwise it would stay on the
                // thread for later log lines.
                ThreadContext.remove(((ContextVar)annotatedArgument.getAnnotation()).value());
            }
            return res;
        } catch (Throwable undeclared) {
            throw ajc$rethrow(undeclared);
        }
    }

    static Object proceed(ProceedingJoinPoint closure) throws Throwable {
        return closure.proceed();
    }

    /**
     * Returns the single instance, or throws NoAspectBoundException carrying ajc$initFailureCause
     * when the static initializer could not create it.
     */
    public static AppendLogContext aspectOf() {
        if (ajc$perSingletonInstance == null) {
            throw new NoAspectBoundException("xyz_elriren_aspektoj_aspects_AppendLogContext", ajc$initFailureCause);
        } else {
            return ajc$perSingletonInstance;
        }
    }

    public static boolean hasAspect() {
        return ajc$perSingletonInstance != null;
    }

    private static void ajc$postClinit() {
        ajc$perSingletonInstance = new AppendLogContext();
    }

    static {
        // Join point data is built before the instance, and it is built outside the try, so a
        // failure there is not recorded in ajc$initFailureCause.
        ajc$preClinit();

        try {
            ajc$postClinit();
        } catch (Throwable e) {
            ajc$initFailureCause = e;
        }

    }

    private static void ajc$preClinit() {
        Factory factory = new Factory("AppendLogContext.aj", AppendLogContext.class);
        ajc$tjp_0 = factory.makeSJP("method-call", factory.makeMethodSig("1", "getAnnotation", "xyz.elriren.aspektoj.util.AnnotatedArgument", "", "", "", "java.lang.annotation.Annotation"), 18);
        ajc$tjp_1 = factory.makeSJP("method-call", factory.makeMethodSig("401", "value", "xyz.elriren.aspektoj.annotations.ContextVar", "", "", "", "java.lang.String"), 18);
        ajc$tjp_2 = factory.makeSJP("method-call", factory.makeMethodSig("1", "getArgument", "xyz.elriren.aspektoj.util.AnnotatedArgument", "", "", "", "java.lang.Object"), 18);
        ajc$tjp_3 = factory.makeSJP("method-call", factory.makeMethodSig("9", "valueOf", "java.lang.String", "java.lang.Object", "obj", "", "java.lang.String"), 18);
        ajc$tjp_4 = factory.makeSJP("method-call", factory.makeMethodSig("9", "put", "org.apache.logging.log4j.ThreadContext", "java.lang.String:java.lang.String", "key:value", "", "void"), 18);
        ajc$tjp_5 = factory.makeSJP("method-call", factory.makeMethodSig("1", "getAnnotation", "xyz.elriren.aspektoj.util.AnnotatedArgument", "", "", "", "java.lang.annotation.Annotation"), 20);
        ajc$tjp_6 = factory.makeSJP("method-call", factory.makeMethodSig("401", "value", "xyz.elriren.aspektoj.annotations.ContextVar", "", "", "", "java.lang.String"), 20);
        ajc$tjp_7 = factory.makeSJP("method-call", factory.makeMethodSig("9", "remove", "org.apache.logging.log4j.ThreadContext", "java.lang.String", "key", "", "void"), 20);

    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException ajc$rethrow(Throwable throwable) throws T {
        // The cast to T is unchecked and erased, so the throwable is thrown as is; the
        // RuntimeException return type lets callers write throw before the call.
        throw (T) throwable;
    }

}
