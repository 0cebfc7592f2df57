package androidx.media3.session;

import android.os.Bundle;
import android.os.RemoteException;

import java.util.List;

/**
 * Holds three untyped objects, and each role reads them as different types. As an async function
 * the first is a session, the second a controller, and the third a player task applied to the
 * resolved items. As a remote session task they are a controller, a SessionCommand and a Bundle.
 * As a legacy session task the first is a MediaSessionLegacyStub and the rest a command and a
 * Bundle.
 */
public final class w0_2 implements MediaControllerImplBase.RemoteSessionTask, MediaSessionLegacyStub.SessionTask, com.google.common.util.concurrent.AsyncFunction {
    public final int e;
    /**
     * First constructor argument; despite the field order, h is assigned first.
     */
    public final Object h;
    public final Object f;
    public final Object g;

    public w0_2(Object first, Object second, Object third, int i) {
        this.e = i;
        this.h = first;
        this.f = second;
        this.g = third;
    }

    @Override // com.google.common.util.concurrent.AsyncFunction
    public final com.google.common.util.concurrent.ListenableFuture apply(Object obj) {
        int i = this.e;
        Object task = this.g;
        MediaSessionImpl mediaSessionImpl = (MediaSessionImpl) this.h;
        MediaSession.ControllerInfo controllerInfo = (MediaSession.ControllerInfo) this.f;
        switch (i) {
            case 2:
                // Selector 2 expects items with a start position and a matching task type.
                return MediaSessionStub.o0(mediaSessionImpl, controllerInfo, (MediaSessionStub.MediaItemsWithStartPositionPlayerTask) task, (MediaSession.MediaItemsWithStartPosition) obj);
            default:
                // Any other selector expects a list of items and a MediaItemPlayerTask.
                return MediaSessionStub.f1(mediaSessionImpl, controllerInfo, (MediaSessionStub.MediaItemPlayerTask) task, (List) obj);
        }
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession iMediaSession, int i) throws RemoteException {
        // Ignores the selector; the first object must be the controller.
        MediaControllerImplBase.M0((MediaControllerImplBase) this.h, (SessionCommand) this.f, (Bundle) this.g, iMediaSession, i);
    }

    @Override // androidx.media3.session.MediaSessionLegacyStub.SessionTask
    public final void run(MediaSession.ControllerInfo controllerInfo) {
        // The first object must be a MediaSessionLegacyStub here, so an instance built for the
        // async path fails this cast.
        MediaSessionLegacyStub.n((MediaSessionLegacyStub) this.h, (SessionCommand) this.f, (Bundle) this.g, controllerInfo);
    }
}
