/*
 * Defers a call on a MediaSessionImpl for one controller, chosen by e. A value of 0 calls
 * MediaSessionImpl.g, 1 calls y, and any other value calls s, each with the same session and
 * ControllerInfo.
 */
package androidx.media3.session;

public final class m3_2 implements Runnable {
    public final MediaSession.ControllerInfo g;
    public final MediaSessionImpl f;
    public final int e;

    public m3_2(MediaSessionImpl mediaSessionImpl, MediaSession.ControllerInfo controllerInfo, int i) {
        this.e = i;
        this.f = mediaSessionImpl;
        this.g = controllerInfo;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.e) {
            case 0:
                MediaSessionImpl.g(this.f, this.g);
                return;
            case 1:
                MediaSessionImpl.y(this.f, this.g);
                return;
            default:
                MediaSessionImpl.s(this.f, this.g);
                return;
        }
    }
}
