/*
 * Carries one Bundle and hands it to MediaControllerStub.T when run as a controller task, or to
 * MediaSessionImpl.m with a controller callback and sequence number when run as a remote
 * controller task.
 */
package androidx.media3.session;

import android.os.Bundle;
import android.os.RemoteException;

public final class i2_2 implements MediaControllerStub.ControllerTask, MediaSessionImpl.RemoteControllerTask {
    public final Bundle e;

    public i2_2(Bundle bundle) {
        this.e = bundle;
    }

    @Override // androidx.media3.session.MediaControllerStub.ControllerTask
    public final void run(MediaControllerImplBase mediaControllerImplBase) {
        MediaControllerStub.T(this.e, mediaControllerImplBase);
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public final void run(MediaSession.ControllerCb controllerCb, int seq) throws RemoteException {
        MediaSessionImpl.m(this.e, controllerCb, seq);
    }
}
