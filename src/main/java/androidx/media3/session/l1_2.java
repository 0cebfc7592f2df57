/*
 * Wraps a single boolean and hands it to three kinds of receiver. Session-side controller
 * callbacks get it via PlayerListener.w, each PlayerWrapper via MediaSessionStub.d0, and each
 * Player.Listener via MediaControllerImplBase.p0.
 */
package androidx.media3.session;

import androidx.media3.common.Player;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet;

public final class l1_2 implements ListenerSet.Event, MediaSessionImpl.RemoteControllerTask, Consumer {
    /**
     * The only state, and it is final, so every callback an instance serves sees the same value.
     */
    public final boolean e;

    public l1_2(boolean value) {
        this.e = value;
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public final void run(MediaSession.ControllerCb controllerCb, int i) {
        MediaSessionImpl.PlayerListener.w(this.e, controllerCb, i);
    }

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object obj) {
        MediaSessionStub.d0(this.e, (PlayerWrapper) obj);
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object obj) {
        MediaControllerImplBase.p0(this.e, (Player.Listener) obj);
    }
}
