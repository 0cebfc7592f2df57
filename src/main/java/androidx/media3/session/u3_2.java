package androidx.media3.session;

/**
 * Remote controller task that stores a flag and an int. When run, it forwards both to
 * MediaSessionImpl.PlayerListener.q with the callback and the caller's int, putting the stored int
 * before the flag.
 */
public final class u3_2 implements MediaSessionImpl.RemoteControllerTask {
    public final boolean e;
    public final int f;

    public u3_2(boolean flag, int i) {
        this.e = flag;
        this.f = i;
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public final void run(MediaSession.ControllerCb controllerCb, int i) {
        boolean flag = this.e;
        MediaSessionImpl.PlayerListener.q(this.f, flag, controllerCb, i);
    }
}
