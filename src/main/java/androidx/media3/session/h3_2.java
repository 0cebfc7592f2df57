/*
 * Wraps a MediaSessionImpl for two roles: a remote controller task forwarded to
 * MediaSessionImpl.q, and a legacy session task that asks the session to handle a play request
 * from the given controller.
 */
package androidx.media3.session;

public final class h3_2 implements MediaSessionImpl.RemoteControllerTask, MediaSessionLegacyStub.SessionTask {
    public final MediaSessionImpl e;

    public h3_2(MediaSessionImpl mediaSessionImpl) {
        this.e = mediaSessionImpl;
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public final void run(MediaSession.ControllerCb controllerCb, int seq) {
        MediaSessionImpl.q(this.e, controllerCb, seq);
    }

    @Override // androidx.media3.session.MediaSessionLegacyStub.SessionTask
    public final void run(MediaSession.ControllerInfo controllerInfo) {
        this.e.handleMediaControllerPlayRequest(controllerInfo);
    }
}
