/*
 * Binds a MediaSessionStub and an int index into a per-item player task. When run with a
 * PlayerWrapper, a controller and a List, it forwards all of them with the index to E0 when e is
 * 0, and to J0 otherwise.
 */
package androidx.media3.session;

import java.util.List;

public final class m4_2 implements MediaSessionStub.MediaItemPlayerTask {
    public final int g;
    public final MediaSessionStub f;
    public final int e;

    /**
     * The index goes to g and the selector to e. Swapping the two ints would change both the
     * target and the position passed.
     */
    public m4_2(MediaSessionStub mediaSessionStub, int index, int i) {
        this.e = i;
        this.f = mediaSessionStub;
        this.g = index;
    }

    @Override // androidx.media3.session.MediaSessionStub.MediaItemPlayerTask
    public final void run(PlayerWrapper playerWrapper, MediaSession.ControllerInfo controllerInfo, List list) {
        int e = this.e;
        int g = this.g;
        MediaSessionStub mediaSessionStub = this.f;
        switch (e) {
            case 0:
                MediaSessionStub.E0(mediaSessionStub, g, playerWrapper, controllerInfo, list);
                return;
            default:
                MediaSessionStub.J0(mediaSessionStub, g, playerWrapper, controllerInfo, list);
                return;
        }
    }
}
