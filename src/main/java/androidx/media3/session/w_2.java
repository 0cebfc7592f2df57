package androidx.media3.session;

import android.os.RemoteException;

/**
 * Pairs an untyped owner with a float. As a remote session task the owner must be a
 * MediaControllerImplBase and goes with the float to S0. As a legacy session task it must be a
 * MediaSessionLegacyStub and goes to e.
 */
public final class w_2 implements MediaControllerImplBase.RemoteSessionTask, MediaSessionLegacyStub.SessionTask {
    /**
     * Owner object; its runtime type decides which run method may be called without a
     * ClassCastException.
     */
    public final Object f;
    public final float e;

    public w_2(Object obj, float value) {
        this.f = obj;
        this.e = value;
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession iMediaSession, int i) throws RemoteException {
        MediaControllerImplBase.S0((MediaControllerImplBase) this.f, this.e, iMediaSession, i);
    }

    @Override // androidx.media3.session.MediaSessionLegacyStub.SessionTask
    public final void run(MediaSession.ControllerInfo controllerInfo) {
        // The float is passed along unchanged with the controller info.
        MediaSessionLegacyStub.e((MediaSessionLegacyStub) this.f, this.e, controllerInfo);
    }
}
