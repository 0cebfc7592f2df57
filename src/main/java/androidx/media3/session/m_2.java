/*
 * Defers one of five two-argument calls chosen by e, casting f and g to what each target expects.
 * Tag 0 hands a MediaController to MediaControllerHolder.a. Tag 1 passes a future and an l_2 to
 * MediaLibraryServiceLegacyStub.o. Tag 2 passes a PlayerWrapper to MediaSessionLegacyStub.l. Tag 3
 * runs a SessionTask for a controller via MediaSessionLegacyStub.B. Any other value passes a
 * Consumer and a listener to MediaBrowser.b.
 */
package androidx.media3.session;

import androidx.media3.common.util.Consumer;

import com.google.common.util.concurrent.ListenableFuture;

public final class m_2 implements Runnable {
    public final Object f;
    public final Object g;
    public final int e;

    public m_2(int i, Object target, Object argument) {
        this.e = i;
        this.f = target;
        this.g = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int e = this.e;
        Object g = this.g;
        Object f = this.f;
        switch (e) {
            case 0:
                MediaControllerHolder.a((MediaControllerHolder) f, (MediaController) g);
                return;
            case 1:
                MediaLibraryServiceLegacyStub.o((ListenableFuture) f, (androidx.media.a_2.l_2) g);
                return;
            case 2:
                MediaSessionLegacyStub.l((MediaSessionLegacyStub) f, (PlayerWrapper) g);
                return;
            case 3:
                MediaSessionLegacyStub.B((MediaSessionLegacyStub.SessionTask) f, (MediaSession.ControllerInfo) g);
                return;
            default:
                MediaBrowser.b((Consumer) f, (MediaBrowser.Listener) g);
                return;
        }
    }
}
