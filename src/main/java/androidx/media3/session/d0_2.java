/*
 * Holds one target object and a flag, and forwards both with the caller's argument to a static
 * helper, one helper for each implemented callback interface.
 */
package androidx.media3.session;

import android.os.Bundle;
import android.os.RemoteException;

import androidx.media3.common.Player;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet;

public final class d0_2 implements ListenerSet.Event, MediaControllerImplBase.RemoteSessionTask, Consumer {
    /**
     * Cast to Bundle in accept but to MediaControllerImplBase in invoke and run, so only the
     * methods matching the stored type can be called without a ClassCastException.
     */
    public final Object e;
    public final boolean f;

    public d0_2(Object target, boolean flag) {
        this.e = target;
        this.f = flag;
    }

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object value) {
        MediaSessionStub.Y0((Bundle) this.e, this.f, (PlayerWrapper) value);
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object listener) {
        MediaControllerImplBase.o0((MediaControllerImplBase) this.e, this.f, (Player.Listener) listener);
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession iMediaSession, int seq) throws RemoteException {
        MediaControllerImplBase.z0((MediaControllerImplBase) this.e, this.f, iMediaSession, seq);
    }
}
