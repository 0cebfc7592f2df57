package androidx.media3.session;

import android.os.RemoteException;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

/**
 * Binds one MediaControllerImplBase and an int. As a listener event it passes the controller, the
 * int and the listener to MediaControllerImplBase.j. As a remote session task it passes the
 * controller, the int, the session binder and the call's int to J0.
 */
public final class x0_2 implements MediaControllerImplBase.RemoteSessionTask, ListenerSet.Event {
    public final MediaControllerImplBase e;
    /**
     * Stored int, passed on as data in both roles.
     */
    public final int f;

    public x0_2(MediaControllerImplBase mediaControllerImplBase, int i) {
        this.e = mediaControllerImplBase;
        this.f = i;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object obj) {
        int i = this.f;
        Player.Listener listener = (Player.Listener) obj;
        MediaControllerImplBase.j(this.e, i, listener);
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession iMediaSession, int i) throws RemoteException {
        // Two ints reach J0: the stored one first and the call's own second.
        MediaControllerImplBase.J0(this.e, this.f, iMediaSession, i);
    }
}
