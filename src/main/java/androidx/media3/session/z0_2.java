package androidx.media3.session;

import android.os.RemoteException;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.util.ListenerSet;

/**
 * Carries one payload and a selector for five roles. As a listener event it sends playback
 * parameters. As a session task it runs a wrapped task or a MediaItem. As a remote session task it
 * drives a SurfaceCallback. As a controller task it applies a ConnectionState. As a remote
 * controller task it sends player commands or tracks. The payload type must match the path used.
 */
public final class z0_2 implements ListenerSet.Event, MediaControllerImplBase.RemoteSessionTask, MediaControllerStub.ControllerTask, MediaSessionImpl.RemoteControllerTask, MediaSessionStub.SessionTask {
    public final int e;
    public final Object f;

    public z0_2(Object obj, int i) {
        this.e = i;
        this.f = obj;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object obj) {
        // Ignores the selector; the payload must be PlaybackParameters.
        MediaControllerImplBase.f((PlaybackParameters) this.f, (Player.Listener) obj);
    }

    @Override // androidx.media3.session.MediaSessionStub.SessionTask
    public final Object run(MediaSessionImpl mediaSessionImpl, MediaSession.ControllerInfo controllerInfo, int i) {
        int kind = this.e;
        Object obj = this.f;
        switch (kind) {
            case 5:
                return MediaSessionStub.D0((MediaSessionStub.SessionTask) obj, mediaSessionImpl, controllerInfo, i);
            // Any selector other than 5 treats the payload as a MediaItem for g1.
            default:
                return MediaSessionStub.g1((MediaItem) obj, mediaSessionImpl, controllerInfo, i);
        }
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession iMediaSession, int i) throws RemoteException {
        // Ignores the selector; the payload must be a SurfaceCallback.
        MediaControllerImplBase.SurfaceCallback.d((MediaControllerImplBase.SurfaceCallback) this.f, iMediaSession, i);
    }

    @Override // androidx.media3.session.MediaControllerStub.ControllerTask
    public final void run(MediaControllerImplBase mediaControllerImplBase) {
        // Ignores the selector; the payload must be a ConnectionState.
        MediaControllerStub.f0((ConnectionState) this.f, mediaControllerImplBase);
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public final void run(MediaSession.ControllerCb controllerCb, int i) throws RemoteException {
        int kind = this.e;
        Object obj = this.f;
        switch (kind) {
            case 3:
                MediaSessionImpl.l((Player.Commands) obj, controllerCb, i);
                return;
            // Selectors other than 3 treat the payload as Tracks.
            default:
                MediaSessionImpl.PlayerListener.t((Tracks) obj, controllerCb, i);
                return;
        }
    }
}
