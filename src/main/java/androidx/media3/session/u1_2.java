package androidx.media3.session;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.Surface;

import androidx.media3.common.DeviceInfo;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.Consumer;

/**
 * Holds one untyped object whose runtime type must match the method and selector in use, since
 * each path casts it differently. As a consumer it sets a Surface on a player or notifies a
 * MediaController listener. As a session task it wraps another task for a library session. As a
 * remote session task it drives a SurfaceCallback. As a remote controller task it sends one of
 * four player or session values to a controller callback.
 */
public final class u1_2 implements MediaControllerImplBase.RemoteSessionTask, MediaSessionImpl.RemoteControllerTask, Consumer, MediaSessionStub.SessionTask {
    public final int e;
    /**
     * Payload whose type depends on the use: Surface, MediaController, SessionTask,
     * SurfaceCallback, TrackSelectionParameters, Bundle, DeviceInfo or VideoSize.
     */
    public final Object f;

    public u1_2(Object obj, int i) {
        this.e = i;
        this.f = obj;
    }

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object obj) {
        int i = this.e;
        Object arg = this.f;
        switch (i) {
            case 5:
                MediaSessionStub.l0((Surface) arg, (PlayerWrapper) obj);
                return;
            // Selectors other than 5 treat the payload as the MediaController and the argument as
            // its listener.
            default:
                MediaController.a((MediaController) arg, (MediaController.Listener) obj);
                return;
        }
    }

    @Override // androidx.media3.session.MediaSessionStub.SessionTask
    public final Object run(MediaSessionImpl mediaSessionImpl, MediaSession.ControllerInfo controllerInfo, int i) {
        // Ignores the selector; the session must be a MediaLibrarySessionImpl and the payload a
        // SessionTask, or a cast fails.
        return MediaSessionStub.M0((MediaSessionStub.SessionTask) this.f, (MediaLibrarySessionImpl) mediaSessionImpl, controllerInfo, i);
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession iMediaSession, int i) throws RemoteException {
        MediaControllerImplBase.SurfaceCallback.a((MediaControllerImplBase.SurfaceCallback) this.f, iMediaSession, i);
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public final void run(MediaSession.ControllerCb controllerCb, int i) throws RemoteException {
        int kind = this.e;
        Object obj = this.f;
        switch (kind) {
            case 0:
            // Selector 0 and any value outside 1 to 3 send track selection parameters.
            default:
                MediaSessionImpl.PlayerListener.s((TrackSelectionParameters) obj, controllerCb, i);
                return;
            case 1:
                MediaSessionImpl.D((Bundle) obj, controllerCb, i);
                return;
            case 2:
                MediaSessionImpl.PlayerListener.v((DeviceInfo) obj, controllerCb, i);
                return;
            case 3:
                MediaSessionImpl.PlayerListener.c((VideoSize) obj, controllerCb, i);
                return;
        }
    }
}
