package androidx.media3.session;

import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

/**
 * Holds one PlaybackParameters value and delivers it two ways: to a player listener through
 * MediaControllerImplBase.k1, or to a session's controller callback through
 * MediaSessionImpl.PlayerListener.m with the caller's int.
 */
public final class v_2 implements ListenerSet.Event, MediaSessionImpl.RemoteControllerTask {
    public final PlaybackParameters e;

    public v_2(PlaybackParameters playbackParameters) {
        this.e = playbackParameters;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object obj) {
        MediaControllerImplBase.k1(this.e, (Player.Listener) obj);
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public final void run(MediaSession.ControllerCb controllerCb, int i) {
        MediaSessionImpl.PlayerListener.m(this.e, controllerCb, i);
    }
}
