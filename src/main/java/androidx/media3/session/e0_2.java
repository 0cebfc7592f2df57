/*
 * Runnable that, depending on a case number, either releases a MediaController or hands a
 * MediaSessionImpl to MediaSessionImpl.b.
 */
package androidx.media3.session;

public final class e0_2 implements Runnable {
    public final int e;
    public final Object f;

    public e0_2(Object target, int caseId) {
        this.e = caseId;
        this.f = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int caseId = this.e;
        Object target = this.f;
        // Cases 0 through 3 all release the controller; any other number treats the target as a
        // MediaSessionImpl, so the stored object must match the chosen case.
        switch (caseId) {
            case 0:
                ((MediaController) target).release();
                return;
            case 1:
                ((MediaController) target).release();
                return;
            case 2:
                ((MediaController) target).release();
                return;
            case 3:
                ((MediaController) target).release();
                return;
            default:
                MediaSessionImpl.b((MediaSessionImpl) target);
                return;
        }
    }
}
