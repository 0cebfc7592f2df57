/*
 * Carries one MediaMetadata to two kinds of receiver. Session-side controller callbacks get it via
 * PlayerListener.p with the ControllerCb and int. Controller-side Player.Listeners get it via
 * MediaControllerImplBase.U.
 */
package androidx.media3.session;

import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

public final class m1_2 implements ListenerSet.Event, MediaSessionImpl.RemoteControllerTask {
    /**
     * Shared by both callbacks; the same instance goes to every receiver.
     */
    public final MediaMetadata e;

    public m1_2(MediaMetadata mediaMetadata) {
        this.e = mediaMetadata;
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public final void run(MediaSession.ControllerCb controllerCb, int i) {
        MediaSessionImpl.PlayerListener.p(this.e, controllerCb, i);
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object obj) {
        MediaControllerImplBase.U(this.e, (Player.Listener) obj);
    }
}
