/*
 * Defers one of three three-argument calls, chosen by e and built from f, g and h. Tag 0 passes a
 * ListenableFuture, a q_2 and a MediaItem to MediaLibraryServiceLegacyStub.c. Tag 1 passes the
 * stub, a controller and a String to k. Any other tag passes a play/pause key handler, a
 * controller and a KeyEvent to MediaPlayPauseKeyHandler.a.
 */
package androidx.media3.session;

import android.view.KeyEvent;

import androidx.media3.common.MediaItem;

import com.google.common.util.concurrent.ListenableFuture;

public final class m2_2 implements Runnable {
    public final Object f;
    public final Object g;
    public final Object h;
    public final int e;

    public m2_2(Object first, Object second, Object third, int i) {
        this.e = i;
        this.f = first;
        this.g = second;
        this.h = third;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int e = this.e;
        Object h = this.h;
        Object g = this.g;
        switch (e) {
            case 0:
                MediaLibraryServiceLegacyStub.c((ListenableFuture) this.f, (com.google.common.util.concurrent.q_2) g, (MediaItem) h);
                return;
            case 1:
                MediaLibraryServiceLegacyStub.k((MediaLibraryServiceLegacyStub) this.f, (MediaSession.ControllerInfo) g, (String) h);
                return;
            default:
                MediaSessionImpl.MediaPlayPauseKeyHandler.a((MediaSessionImpl.MediaPlayPauseKeyHandler) this.f, (MediaSession.ControllerInfo) g, (KeyEvent) h);
                return;
        }
    }
}
