/*
 * Session task that carries one MediaItem and a selector. When run, it forwards the item, the
 * session, the controller and the int argument to MediaSessionStub.O0 for selector 0, or to
 * MediaSessionStub.i1 for any other value, and returns that call's result.
 */
package androidx.media3.session;

import androidx.media3.common.MediaItem;

public final class t4_2 implements MediaSessionStub.SessionTask {
    public final int e;
    public final MediaItem f;

    public t4_2(MediaItem mediaItem, int i) {
        this.e = i;
        this.f = mediaItem;
    }

    @Override // androidx.media3.session.MediaSessionStub.SessionTask
    public final Object run(MediaSessionImpl mediaSessionImpl, MediaSession.ControllerInfo controllerInfo, int i) {
        int kind = this.e;
        MediaItem mediaItem = this.f;
        switch (kind) {
            case 0:
                return MediaSessionStub.O0(mediaItem, mediaSessionImpl, controllerInfo, i);
            // Any selector other than 0, such as 1, takes this branch.
            default:
                return MediaSessionStub.i1(mediaItem, mediaSessionImpl, controllerInfo, i);
        }
    }
}
