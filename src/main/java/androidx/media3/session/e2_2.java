/*
 * Pairs an object with a flag for two uses: as a listener consumer for the legacy controller
 * callback, and as a session task that returns the result of MediaSessionStub.L0.
 */
package androidx.media3.session;

import androidx.media3.common.MediaItem;
import androidx.media3.common.util.Consumer;

public final class e2_2 implements Consumer, MediaSessionStub.SessionTask {
    /**
     * Must be a ControllerCompatCallback when used as a Consumer and a MediaItem when used as a
     * SessionTask, or the cast throws.
     */
    public final Object f;
    public final boolean e;

    public e2_2(Object target, boolean flag) {
        this.f = target;
        this.e = flag;
    }

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object listener) {
        MediaControllerImplLegacy.ControllerCompatCallback.d((MediaControllerImplLegacy.ControllerCompatCallback) this.f, this.e, (MediaController.Listener) listener);
    }

    @Override // androidx.media3.session.MediaSessionStub.SessionTask
    public final Object run(MediaSessionImpl mediaSessionImpl, MediaSession.ControllerInfo controllerInfo, int seq) {
        return MediaSessionStub.L0((MediaItem) this.f, this.e, mediaSessionImpl, controllerInfo, seq);
    }
}
