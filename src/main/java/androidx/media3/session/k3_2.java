/*
 * Defers one of four calls on a stored object, chosen by e. A value of 0 calls MediaSessionImpl.n,
 * 1 releases a SequencedFutureManager, 2 releases a MediaController, and any other value calls
 * MediaSessionService.a.
 */
package androidx.media3.session;

public final class k3_2 implements Runnable {
    public final int e;
    public final Object f;

    public k3_2(Object target, int i) {
        this.e = i;
        this.f = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.e) {
            case 0:
                MediaSessionImpl.n((MediaSessionImpl) this.f);
                return;
            case 1:
                ((SequencedFutureManager) this.f).release();
                return;
            case 2:
                ((MediaController) this.f).release();
                return;
            default:
                MediaSessionService.a((MediaSessionService) this.f);
                return;
        }
    }
}
