/*
 * Holds AudioAttributes and delivers them either to a player listener through
 * MediaControllerImplBase.N0 or to a controller callback with a sequence number through
 * MediaSessionImpl.PlayerListener.i.
 */
package androidx.media3.session;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

public final class j1_2 implements ListenerSet.Event, MediaSessionImpl.RemoteControllerTask {
    /**
     * The only state; both paths read it, and neither can change it because it is final.
     */
    public final AudioAttributes e;

    public j1_2(AudioAttributes audioAttributes) {
        this.e = audioAttributes;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object listener) {
        MediaControllerImplBase.N0(this.e, (Player.Listener) listener);
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public final void run(MediaSession.ControllerCb controllerCb, int seq) {
        MediaSessionImpl.PlayerListener.i(this.e, controllerCb, seq);
    }
}
