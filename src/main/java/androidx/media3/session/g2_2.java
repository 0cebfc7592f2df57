/*
 * Carries an int and one object for two uses. As a Consumer it forwards controller info, the int
 * and the received value to MediaSessionStub.K0; as a controller task it forwards the int and a
 * List to MediaControllerStub.Z.
 */
package androidx.media3.session;

import androidx.media3.common.util.Consumer;

import java.util.List;

import v2.SessionRequest;

public final class g2_2 implements MediaControllerStub.ControllerTask, Consumer {
    public final int e;
    public final Object f;

    public g2_2(int caseId, SessionRequest sessionRequest) {
        this.e = caseId;
        this.f = sessionRequest;
    }

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object future) {
        MediaSessionStub.K0((MediaSession.ControllerInfo) this.f, this.e, (com.google.common.util.concurrent.n_2) future);
    }

    @Override // androidx.media3.session.MediaControllerStub.ControllerTask
    public final void run(MediaControllerImplBase mediaControllerImplBase) {
        List list = (List) this.f;
        MediaControllerStub.Z(this.e, list, mediaControllerImplBase);
    }

    /**
     * Stores controller info, which is the type accept casts f to.
     */
    public g2_2(MediaSession.ControllerInfo controllerInfo, int caseId) {
        this.f = controllerInfo;
        this.e = caseId;
    }
}
