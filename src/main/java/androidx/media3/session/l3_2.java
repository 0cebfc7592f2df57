/*
 * Holds one SessionRequest and forwards it in one of two ways. As a session task it goes to
 * MediaSessionStub.n0, whose result is returned. As a per-controller task it goes to
 * MediaSessionImpl.u with the ControllerCb and int.
 */
package androidx.media3.session;

import android.os.RemoteException;

import v2.SessionRequest;

public final class l3_2 implements MediaSessionImpl.RemoteControllerTask, MediaSessionStub.SessionTask {
    public final SessionRequest e;

    public l3_2(SessionRequest sessionRequest) {
        this.e = sessionRequest;
    }

    @Override // androidx.media3.session.MediaSessionStub.SessionTask
    public final Object run(MediaSessionImpl mediaSessionImpl, MediaSession.ControllerInfo controllerInfo, int i) {
        return MediaSessionStub.n0(this.e, mediaSessionImpl, controllerInfo, i);
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public final void run(MediaSession.ControllerCb controllerCb, int i) throws RemoteException {
        MediaSessionImpl.u(this.e, controllerCb, i);
    }
}
