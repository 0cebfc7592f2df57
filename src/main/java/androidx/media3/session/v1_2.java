package androidx.media3.session;

import android.os.Bundle;
import android.os.RemoteException;

import androidx.media3.common.Player;

import java.util.List;

/**
 * Carries one payload and a selector for four task roles. As a session task it runs a wrapped
 * player task, a list or library params. As a remote session task it drives a SurfaceCallback. As
 * a controller task it applies position info or player commands to a MediaControllerImplBase. As a
 * remote controller task it sends a Bundle to a controller callback. The payload type must match
 * the path taken.
 */
public final class v1_2 implements MediaControllerImplBase.RemoteSessionTask, MediaControllerStub.ControllerTask, MediaSessionImpl.RemoteControllerTask, MediaSessionStub.SessionTask {
    public final int e;
    public final Object f;

    public v1_2(Object obj, int i) {
        this.e = i;
        this.f = obj;
    }

    @Override // androidx.media3.session.MediaSessionStub.SessionTask
    public final Object run(MediaSessionImpl mediaSessionImpl, MediaSession.ControllerInfo controllerInfo, int i) {
        int kind = this.e;
        Object obj = this.f;
        switch (kind) {
            // Selector 4 wraps a ControllerPlayerTask and 5 a list.
            case 4:
                return MediaSessionStub.Q0((MediaSessionStub.ControllerPlayerTask) obj, mediaSessionImpl, controllerInfo, i);
            case 5:
                return MediaSessionStub.j1((List) obj, mediaSessionImpl, controllerInfo, i);
            // Every other selector needs library params and a MediaLibrarySessionImpl session, or
            // a cast fails.
            default:
                return MediaSessionStub.T0((MediaLibraryService.LibraryParams) obj, (MediaLibrarySessionImpl) mediaSessionImpl, controllerInfo, i);
        }
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession iMediaSession, int i) throws RemoteException {
        // Ignores the selector; the payload must be a SurfaceCallback.
        MediaControllerImplBase.SurfaceCallback.b((MediaControllerImplBase.SurfaceCallback) this.f, iMediaSession, i);
    }

    @Override // androidx.media3.session.MediaControllerStub.ControllerTask
    public final void run(MediaControllerImplBase mediaControllerImplBase) {
        int i = this.e;
        Object obj = this.f;
        switch (i) {
            case 0:
            // Selector 0 and any value other than 1 treat the payload as SessionPositionInfo.
            default:
                MediaControllerStub.U((SessionPositionInfo) obj, mediaControllerImplBase);
                return;
            case 1:
                MediaControllerStub.b0((Player.Commands) obj, mediaControllerImplBase);
                return;
        }
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public final void run(MediaSession.ControllerCb controllerCb, int i) throws RemoteException {
        // Ignores the selector; the payload must be a Bundle.
        MediaSessionImpl.B((Bundle) this.f, controllerCb, i);
    }
}
