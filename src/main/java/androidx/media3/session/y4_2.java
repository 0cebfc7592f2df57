package androidx.media3.session;

import java.util.List;

import v2.SessionRequest;

/**
 * Session task holding a list and a flag. When run, it passes both with the session, the
 * controller and the int argument to MediaSessionStub.C0, and returns that result.
 */
public final class y4_2 implements MediaSessionStub.SessionTask {
    public final List e;
    public final boolean f;

    public y4_2(SessionRequest list, boolean flag) {
        this.e = list;
        this.f = flag;
    }

    @Override // androidx.media3.session.MediaSessionStub.SessionTask
    public final Object run(MediaSessionImpl mediaSessionImpl, MediaSession.ControllerInfo controllerInfo, int i) {
        // The list and flag come first, in stored order.
        return MediaSessionStub.C0(this.e, this.f, mediaSessionImpl, controllerInfo, i);
    }
}
