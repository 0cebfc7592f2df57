/*
 * Holds a selector int and two objects so that one instance can be handed out as any of six
 * callback kinds. Each callback casts f and g to the types its static target expects. The three
 * switch-based methods use e to choose among targets, while the other three ignore it. So only the
 * callback whose casts match the stored objects' types may be called; any other throws
 * ClassCastException.
 */
package androidx.media3.session;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.RemoteException;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Rating;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet;

public final class j_2 implements Consumer, MediaControllerImplBase.RemoteSessionTask, ListenerSet.Event, MediaSessionImpl.RemoteControllerTask, MediaSessionLegacyStub.SessionTask, MediaSessionStub.SessionTask {
    public final Object f;
    public final Object g;
    /**
     * Read only by the switching methods (accept, invoke and the ControllerCb run); it picks which
     * static target gets f, g and the callback argument.
     */
    public final int e;

    public j_2(int i, Object target, Object argument) {
        this.e = i;
        this.f = target;
        this.g = argument;
    }

    /**
     * Fixes e at 11, a value no switch here names, so any switching method reached would take its
     * default branch. The id lands in g and the params in f, matching the casts in
     * run(MediaSessionImpl, ControllerInfo, int).
     */
    public j_2(String id, MediaLibraryService.LibraryParams libraryParams) {
        this.e = 11;
        this.g = id;
        this.f = libraryParams;
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession iMediaSession, int i) throws RemoteException {
        // Ignores e: f must be the controller and g the PlaybackParameters.
        MediaControllerImplBase.x((MediaControllerImplBase) this.f, (PlaybackParameters) this.g, iMediaSession, i);
    }

    @Override // androidx.media3.session.MediaSessionStub.SessionTask
    public final Object run(MediaSessionImpl mediaSessionImpl, MediaSession.ControllerInfo controllerInfo, int i) {
        return MediaSessionStub.i0((String) this.g, (MediaLibraryService.LibraryParams) this.f, (MediaLibrarySessionImpl) mediaSessionImpl, controllerInfo, i);
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public final void run(MediaSession.ControllerCb controllerCb, int i) throws RemoteException {
        // Tag 8 treats f and g as SessionCommands and Player.Commands. Every other tag falls to
        // default, which casts both to PlayerWrapper; for example, an instance built with e 8 but
        // given two PlayerWrappers would throw here.
        switch (this.e) {
            case 8:
                MediaSessionImpl.f((SessionCommands) this.f, (Player.Commands) this.g, controllerCb, i);
                return;
            default:
                MediaSessionImpl.a((PlayerWrapper) this.f, (PlayerWrapper) this.g, controllerCb, i);
                return;
        }
    }

    @Override // androidx.media3.session.MediaSessionLegacyStub.SessionTask
    public final void run(MediaSession.ControllerInfo controllerInfo) {
        MediaSessionLegacyStub.t((MediaSessionLegacyStub) this.f, (Rating) this.g, controllerInfo);
    }

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object obj) {
        // Tags 0, 4 and 5 each have their own target. Any other value reaches default, so an
        // instance built with e 1 would cast f to MediaControllerImplLegacy and g to its
        // ControllerInfo.
        switch (this.e) {
            case 0:
                MediaBrowserImplLegacy$2.b((MediaBrowserImplLegacy$2) this.f, (String) this.g, (MediaBrowser.Listener) obj);
                return;
            case 4:
                MediaControllerImplBase.O0((MediaControllerImplBase) this.f, (Bundle) this.g, (MediaController.Listener) obj);
                return;
            case 5:
                MediaControllerImplBase.h((MediaControllerImplBase) this.f, (PendingIntent) this.g, (MediaController.Listener) obj);
                return;
            default:
                MediaControllerImplLegacy.n((MediaControllerImplLegacy) this.f, (MediaControllerImplLegacy.ControllerInfo) this.g, (MediaController.Listener) obj);
                return;
        }
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object obj) {
        // Tags 2 and 3 read f as PlayerInfo or MediaItem. Any other value casts f to
        // MediaControllerImplLegacy.ControllerInfo. In every branch g must be an Integer.
        switch (this.e) {
            case 2:
                MediaControllerImplBase.P((PlayerInfo) this.f, (Integer) this.g, (Player.Listener) obj);
                return;
            case 3:
                MediaControllerImplBase.U0((MediaItem) this.f, (Integer) this.g, (Player.Listener) obj);
                return;
            default:
                MediaControllerImplLegacy.q((MediaControllerImplLegacy.ControllerInfo) this.f, (Integer) this.g, (Player.Listener) obj);
                return;
        }
    }
}
