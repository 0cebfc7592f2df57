/*
 * Pairs a SessionCommand with a Bundle for two directions: on the session side as a task whose
 * result comes from MediaSessionStub.s0, and as a remote controller task sent through
 * MediaSessionImpl.v.
 */
package androidx.media3.session;

import android.os.Bundle;
import android.os.RemoteException;

public final class i3_2 implements MediaSessionImpl.RemoteControllerTask, MediaSessionStub.SessionTask {
    public final Bundle f;
    public final SessionCommand e;

    public i3_2(SessionCommand sessionCommand, Bundle bundle) {
        this.e = sessionCommand;
        this.f = bundle;
    }

    @Override // androidx.media3.session.MediaSessionStub.SessionTask
    public final Object run(MediaSessionImpl mediaSessionImpl, MediaSession.ControllerInfo controllerInfo, int seq) {
        // The returned object is whatever s0 produces; this class adds nothing to it.
        return MediaSessionStub.s0(this.e, this.f, mediaSessionImpl, controllerInfo, seq);
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public final void run(MediaSession.ControllerCb controllerCb, int seq) throws RemoteException {
        MediaSessionImpl.v(this.e, this.f, controllerCb, seq);
    }
}
