package androidx.media3.session;

import androidx.media3.common.MediaMetadata;
import androidx.media3.common.util.Consumer;

/**
 * Holds one MediaMetadata value. As a player consumer it applies the value through
 * MediaSessionStub.b1. As a remote controller task it sends it to a controller callback through
 * MediaSessionImpl.PlayerListener.h with the caller's int.
 */
public final class w3_2 implements MediaSessionImpl.RemoteControllerTask, Consumer {
    public final MediaMetadata e;

    public w3_2(MediaMetadata mediaMetadata) {
        this.e = mediaMetadata;
    }

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object obj) {
        MediaSessionStub.b1(this.e, (PlayerWrapper) obj);
    }

    @Override // androidx.media3.session.MediaSessionImpl.RemoteControllerTask
    public final void run(MediaSession.ControllerCb controllerCb, int i) {
        MediaSessionImpl.PlayerListener.h(this.e, controllerCb, i);
    }
}
