/*
 * Executor whose behavior is set by a case number: it either posts to a Handler or routes the
 * runnable through MediaSessionImpl.j.
 */
package androidx.media3.session;

import android.os.Handler;

import java.util.concurrent.Executor;

public final class f_2 implements Executor {
    public final int e;
    public final Object f;

    public f_2(Object target, int caseId) {
        this.e = caseId;
        this.f = target;
    }

    @Override // java.util.concurrent.Executor
    public final void execute(Runnable runnable) {
        int caseId = this.e;
        Object target = this.f;
        // Cases 0 and 1 both post to a Handler; other values need a MediaSessionImpl target.
        switch (caseId) {
            case 0:
                ((Handler) target).post(runnable);
                return;
            case 1:
                ((Handler) target).post(runnable);
                return;
            default:
                MediaSessionImpl.j((MediaSessionImpl) target, runnable);
                return;
        }
    }
}
