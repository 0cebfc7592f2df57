package androidx.media3.session;

/**
 * Remote controller task that holds a flag. Selector 0 sends it to
 * MediaSessionImpl.PlayerListener.k and every other value to f, each with the callback and the
 * caller's int.
 */
public final class y3_2 implements MediaSessionImpl.RemoteControllerTask {
    public final int e;
    public final boolean f;

    public y3_2(boolean flag, int i) {
        this.e = i;
        this.f = flag;
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public final void run(MediaSession.ControllerCb controllerCb, int i) {
        switch (this.e) {
            case 0:
                MediaSessionImpl.PlayerListener.k(this.f, controllerCb, i);
                return;
            // Any selector other than 0 uses f.
            default:
                MediaSessionImpl.PlayerListener.f(this.f, controllerCb, i);
                return;
        }
    }
}
