/*
 * Defers a call on a MediaSessionImpl for one controller. When e is 0 it calls MediaSessionImpl.o;
 * any other value calls k, both with the stored session and ControllerInfo.
 */
package androidx.media3.session;

public final class n3_2 implements Runnable {
    public final MediaSession.ControllerInfo g;
    public final MediaSessionImpl f;
    public final int e;

    public n3_2(MediaSessionImpl mediaSessionImpl, MediaSession.ControllerInfo controllerInfo, int i) {
        this.e = i;
        this.f = mediaSessionImpl;
        this.g = controllerInfo;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.e) {
            case 0:
                MediaSessionImpl.o(this.f, this.g);
                return;
            default:
                MediaSessionImpl.k(this.f, this.g);
                return;
        }
    }
}
