/*
 * Runnable that binds a session, two objects and a case number; run casts the two objects
 * according to the case and calls a static helper on the session or the session stub.
 */
package androidx.media3.session;

public final class g3_2 implements Runnable {
    public final int e;
    public final MediaSessionImpl f;
    public final Object g;
    public final Object h;

    /**
     * h and g are filled from the second and third arguments. In cases 0 and 1, h is controller
     * info and g a Runnable, but in the default case h is a player task and g the media items with
     * start position.
     */
    public g3_2(MediaSessionImpl mediaSessionImpl, Object controller, Object task, int caseId) {
        this.e = caseId;
        this.f = mediaSessionImpl;
        this.h = controller;
        this.g = task;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int caseId = this.e;
        MediaSessionImpl mediaSessionImpl = this.f;
        Object task = this.g;
        Object controller = this.h;
        switch (caseId) {
            case 0:
                MediaSessionImpl.e((MediaSession.ControllerInfo) controller, mediaSessionImpl, (Runnable) task);
                return;
            case 1:
                Runnable runnable = (Runnable) task;
                MediaSessionImpl.x((MediaSession.ControllerInfo) controller, mediaSessionImpl, runnable);
                return;
            default:
                MediaSessionStub.u0(mediaSessionImpl, (MediaSessionStub.MediaItemsWithStartPositionPlayerTask) controller, (MediaSession.MediaItemsWithStartPosition) task);
                return;
        }
    }

    public g3_2(MediaSession.ControllerInfo controllerInfo, MediaSessionImpl mediaSessionImpl, Runnable runnable) {
        this.e = 1;
        this.f = mediaSessionImpl;
        this.g = runnable;
        this.h = controllerInfo;
    }
}
