/*
 * Pairs a selector e with a target f and an argument g so that one instance can be passed as any
 * of seven callback kinds. Three methods switch on e to pick a static target; the rest ignore it
 * and cast f and g directly. A caller must only invoke the callback whose casts match the stored
 * objects, since a mismatch throws ClassCastException.
 */
package androidx.media3.session;

import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.view.Surface;

import androidx.media3.common.Player;
import androidx.media3.common.Rating;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet;

import java.util.List;

public final class l0_2 implements ListenerSet.Event, MediaControllerImplBase.RemoteSessionTask, Consumer, MediaControllerStub.ControllerTask, MediaSessionImpl.RemoteControllerTask, MediaSessionLegacyStub.SessionTask, MediaSessionStub.SessionTask {
    public final Object g;
    public final Object f;
    public final int e;

    public l0_2(int i, Object target, Object argument) {
        this.e = i;
        this.f = target;
        this.g = argument;
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession iMediaSession, int i) throws RemoteException {
        // Tag 1 treats g as a List and calls Z0. Any other tag casts g to Surface and calls D. In
        // both cases f is the controller.
        switch (this.e) {
            case 1:
                MediaControllerImplBase.Z0((MediaControllerImplBase) this.f, (List) this.g, iMediaSession, i);
                return;
            default:
                MediaControllerImplBase.D((MediaControllerImplBase) this.f, (Surface) this.g, iMediaSession, i);
                return;
        }
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public final void run(MediaSession.ControllerCb controllerCb, int i) throws RemoteException {
        // Ignores e: f must hold a SessionCommand and g its Bundle.
        MediaSessionImpl.C((SessionCommand) this.f, (Bundle) this.g, controllerCb, i);
    }

    @Override // androidx.media3.session.MediaSessionLegacyStub.SessionTask
    public final void run(MediaSession.ControllerInfo controllerInfo) {
        // Ignores e: f must be the legacy stub and g a MediaDescriptionCompat.
        MediaSessionLegacyStub.s((MediaSessionLegacyStub) this.f, (MediaDescriptionCompat) this.g, controllerInfo);
    }

    @Override // androidx.media3.session.MediaControllerStub.ControllerTask
    public final void run(MediaControllerImplBase mediaControllerImplBase) {
        // Ignores e and reads f and g as a PlayerInfo and its BundlingExclusions.
        MediaControllerStub.Y((PlayerInfo) this.f, (PlayerInfo.BundlingExclusions) this.g, mediaControllerImplBase);
    }

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object obj) {
        MediaControllerImplBase.N((MediaControllerImplBase) this.f, (SessionCommands) this.g, (MediaController.Listener) obj);
    }

    @Override // androidx.media3.session.MediaSessionStub.SessionTask
    public final Object run(MediaSessionImpl mediaSessionImpl, MediaSession.ControllerInfo controllerInfo, int i) {
        // Tag 7 reads f as a String and g as a Rating. Tag 8 reads them as an outer SessionTask
        // and a player task and passes both to I0. Any other tag reads f as a String and g as
        // LibraryParams, and also requires the session to be a MediaLibrarySessionImpl, or the
        // cast throws.
        switch (this.e) {
            case 7:
                return MediaSessionStub.A0((String) this.f, (Rating) this.g, mediaSessionImpl, controllerInfo, i);
            case 8:
                return MediaSessionStub.I0((MediaSessionStub.SessionTask) this.f, (MediaSessionStub.MediaItemsWithStartPositionPlayerTask) this.g, mediaSessionImpl, controllerInfo, i);
            default:
                return MediaSessionStub.P0((String) this.f, (MediaLibraryService.LibraryParams) this.g, (MediaLibrarySessionImpl) mediaSessionImpl, controllerInfo, i);
        }
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object obj) {
        // Ignores e: g must be an Integer, so an int given to the constructor arrives here already
        // boxed.
        MediaControllerImplBase.X((PlayerInfo) this.f, (Integer) this.g, (Player.Listener) obj);
    }
}
