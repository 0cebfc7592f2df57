/*
 * Runnable that applies one of three actions to its stored target, chosen by a case number, with
 * the target cast to the type that case expects.
 */
package androidx.media3.session;

import android.os.HandlerThread;

public final class e1_2 implements Runnable {
    public final int e;
    public final Object f;

    public e1_2(Object target, int caseId) {
        this.e = caseId;
        this.f = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int caseId = this.e;
        Object target = this.f;
        switch (caseId) {
            case 0:
                MediaControllerImplBase.b1((MediaControllerImplBase) target);
                return;
            case 1:
                MediaControllerImplLegacy.x((MediaControllerImplLegacy) target);
                return;
            default:
                ((HandlerThread) target).quit();
                return;
        }
    }
}
