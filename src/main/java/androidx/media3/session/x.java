package androidx.media3.session;

import androidx.media3.common.Player;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet;

/**
 * Holds one float and delivers it three ways. It applies it to a player through
 * MediaSessionStub.h1, notifies a player listener through MediaControllerImplBase.f1, and sends it
 * to a controller callback through MediaSessionImpl.PlayerListener.a.
 */
public final class x implements ListenerSet.Event, MediaSessionImpl.RemoteControllerTask, Consumer {
    public final float e;

    public x(float value) {
        this.e = value;
    }

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object obj) {
        // The argument must be a PlayerWrapper or the cast throws.
        MediaSessionStub.h1(this.e, (PlayerWrapper) obj);
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object obj) {
        MediaControllerImplBase.f1(this.e, (Player.Listener) obj);
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public final void run(MediaSession.ControllerCb controllerCb, int i) {
        // The caller's int is passed through next to the stored float.
        MediaSessionImpl.PlayerListener.a(this.e, controllerCb, i);
    }
}
