/*
 * Defers one of three calls on a target and argument, chosen by e. A value of 0 hands a
 * MediaController and its holder to MediaController.Builder.a. A value of 1 passes a PlayerWrapper
 * to MediaSessionImpl.p. Any other value passes an Intent to MediaSessionService.b.
 */
package androidx.media3.session;

import android.content.Intent;

public final class l_2 implements Runnable {
    public final int e;
    public final Object g;
    public final Object f;

    public l_2(int i, Object target, Object argument) {
        this.e = i;
        this.f = target;
        this.g = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.e) {
            case 0:
                MediaController.Builder.a((MediaControllerHolder) this.f, (MediaController) this.g);
                return;
            case 1:
                MediaSessionImpl.p((MediaSessionImpl) this.f, (PlayerWrapper) this.g);
                return;
            default:
                MediaSessionService.b((MediaSessionImpl) this.f, (Intent) this.g);
                return;
        }
    }
}
