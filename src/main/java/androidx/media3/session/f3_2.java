/*
 * Runnable that calls one of three static helpers on its stored target, chosen by a case number.
 */
package androidx.media3.session;

public final class f3_2 implements Runnable {
    public final int e;
    public final Object f;

    public f3_2(Object target, int caseId) {
        this.e = caseId;
        this.f = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int caseId = this.e;
        Object target = this.f;
        // Cases 0 and 1 expect a MediaSessionImpl and any other number expects a
        // MediaControllerImplLegacy, so a mismatch throws ClassCastException when run executes.
        switch (caseId) {
            case 0:
                MediaSessionImpl.d((MediaSessionImpl) target);
                return;
            case 1:
                MediaSessionImpl.E((MediaSessionImpl) target);
                return;
            default:
                MediaControllerImplLegacy.c((MediaControllerImplLegacy) target);
                return;
        }
    }
}
