/*
 * Adapts a Handler to an Executor, with a case number set at construction choosing whether
 * runnables go through MediaNotificationManager.d or straight to the handler's queue.
 */
package androidx.media3.session;

import android.os.Handler;

import java.util.concurrent.Executor;

public final class d3_2 implements Executor {
    public final int e;
    public final Handler f;

    public d3_2(int caseId, Handler handler) {
        this.e = caseId;
        this.f = handler;
    }

    @Override // java.util.concurrent.Executor
    public final void execute(Runnable runnable) {
        int caseId = this.e;
        Handler handler = this.f;
        switch (caseId) {
            case 0:
                MediaNotificationManager.d(handler, runnable);
                return;
            default:
                // Handler.post queues the runnable on the handler's looper thread, so it runs
                // later and never inline in execute.
                handler.post(runnable);
                return;
        }
    }
}
