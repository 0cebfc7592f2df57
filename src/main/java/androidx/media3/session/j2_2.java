/*
 * Binds an int and one object so that a single instance can serve as any of four callback kinds.
 * Each callback casts f to the type its static target expects and passes e along. Which callback
 * is valid depends on what was stored in f. An instance built with a PendingIntent only fits
 * run(MediaControllerImplBase). With the other constructor, the stored object must match the cast
 * in whichever method is later called, or a ClassCastException is thrown.
 */
package androidx.media3.session;

import android.app.PendingIntent;

import androidx.media3.common.util.Consumer;

import com.google.common.util.concurrent.ListenableFuture;

public final class j2_2 implements MediaControllerStub.ControllerTask, MediaSessionLegacyStub.SessionTask, Consumer, MediaSessionStub.ControllerPlayerTask {
    public final int e;
    public final Object f;

    public j2_2(int i, PendingIntent pendingIntent) {
        this.e = i;
        this.f = pendingIntent;
    }

    @Override // androidx.media3.session.MediaControllerStub.ControllerTask
    public final void run(MediaControllerImplBase mediaControllerImplBase) {
        MediaControllerStub.e0(this.e, (PendingIntent) this.f, mediaControllerImplBase);
    }

    @Override // androidx.media3.session.MediaSessionLegacyStub.SessionTask
    public final void run(MediaSession.ControllerInfo controllerInfo) {
        MediaSessionLegacyStub.d((MediaSessionLegacyStub) this.f, controllerInfo, this.e);
    }

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object obj) {
        MediaSessionStub.B0((MediaSession.ControllerInfo) this.f, this.e, (ListenableFuture) obj);
    }

    @Override // androidx.media3.session.MediaSessionStub.ControllerPlayerTask
    public final void run(PlayerWrapper playerWrapper, MediaSession.ControllerInfo controllerInfo) {
        MediaSessionStub.c0((MediaSessionStub) this.f, this.e, playerWrapper, controllerInfo);
    }

    /**
     * The argument order is reversed from the PendingIntent constructor: here the object comes
     * first and the int second, but both end up in the same fields.
     */
    public j2_2(Object target, int i) {
        this.f = target;
        this.e = i;
    }
}
