/*
 * Coroutine exception handler that, on Android API levels 26 and 27 only, passes each exception to
 * the handler returned by Thread's static getUncaughtExceptionPreHandler method, which it finds by
 * reflection. The lookup result is cached in a volatile field. The instance itself marks that no
 * lookup has run yet, so a null result is cached as well.
 */
package i5;

import android.os.Build;

import kotlinx.coroutines.CoroutineExceptionHandler;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class b_2 extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    // Holds `this` until the reflective lookup has run, afterwards the cached method or null.
    private volatile Object _preHandler = this;

    public b_2() {
        super(CoroutineExceptionHandler.Key);
    }

    @Override
    public void handleException(CoroutineContext coroutineContext, Throwable exception) {
        try {
            Method method;
            // On every other API level the method returns at once and nothing is forwarded.
            if (Build.VERSION.SDK_INT < 26 || Build.VERSION.SDK_INT >= 28) {
                return;
            }
            Object obj = this._preHandler;
            if (obj != this) {
                method = (Method) obj;
            } else {
                try {
                    Method declaredMethod = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
                    // The method is later invoked with a null receiver, so one that is not both
                    // public and static counts as absent.
                    if (!Modifier.isPublic(declaredMethod.getModifiers()) || !Modifier.isStatic(declaredMethod.getModifiers())) {
                        declaredMethod = null;
                    }
                    method = declaredMethod;
                } catch (Throwable unused) {
                    method = null;
                }
                this._preHandler = method;
            }
            // A missing method gives no handler, and a returned object that is not an
            // UncaughtExceptionHandler is skipped.
            Object preHandler = method != null ? method.invoke(null) : null;
            Thread.UncaughtExceptionHandler uncaughtExceptionHandler = preHandler instanceof Thread.UncaughtExceptionHandler ? (Thread.UncaughtExceptionHandler) preHandler : null;
            if (uncaughtExceptionHandler != null) {
                uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), exception);
            }
        } catch (Throwable throwable) {
            // Failures from invoke or from the handler are rethrown as they are, checked ones
            // included.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
