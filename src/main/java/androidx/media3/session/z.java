package androidx.media3.session;

import android.os.RemoteException;

import androidx.media3.common.Bundleable;
import androidx.media3.common.MediaItem;

/**
 * Holds an untyped first object, an int and a Bundleable, read differently by each role. As a
 * remote session task they are a controller, an int and a MediaItem for MediaControllerImplBase.H.
 * As a remote controller task they are a String, an int and library params for
 * MediaLibrarySessionImpl.K.
 */
public final class z implements MediaControllerImplBase.RemoteSessionTask, MediaSessionImpl.RemoteControllerTask {
    public final Object f;
    public final int e;
    /**
     * Must be a MediaItem for the session path and LibraryParams for the controller path, or the
     * cast fails.
     */
    public final Bundleable g;

    public z(Object obj, int i, Bundleable bundleable) {
        this.f = obj;
        this.e = i;
        this.g = bundleable;
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession iMediaSession, int i) throws RemoteException {
        MediaControllerImplBase.H((MediaControllerImplBase) this.f, this.e, (MediaItem) this.g, iMediaSession, i);
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public final void run(MediaSession.ControllerCb controllerCb, int i) throws RemoteException {
        // The first object must be a String here, so an instance built with a controller cannot
        // take this path.
        MediaLibrarySessionImpl.K((String) this.f, this.e, (MediaLibraryService.LibraryParams) this.g, controllerCb, i);
    }
}
