/*
 * Adapts an object into an Executor. When e is 0, each runnable goes to MediaControllerHolder.b
 * with the stored holder. Otherwise f must be an android Handler, and the runnable is posted to
 * that handler's message queue.
 */
package androidx.media3.session;

import android.os.Handler;

import java.util.concurrent.Executor;

public final class n_2 implements Executor {
    public final int e;
    public final Object f;

    public n_2(Object target, int i) {
        this.e = i;
        this.f = target;
    }

    @Override // java.util.concurrent.Executor
    public final void execute(Runnable runnable) {
        int i = this.e;
        Object obj = this.f;
        switch (i) {
            case 0:
                MediaControllerHolder.b((MediaControllerHolder) obj, runnable);
                return;
            default:
                ((Handler) obj).post(runnable);
                return;
        }
    }
}
