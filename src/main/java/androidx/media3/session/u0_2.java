/*
 * Remote session task and iteration-finished event bound to one MediaControllerImplBase. When run
 * against an IMediaSession, the selector picks one of five static helpers, and each gets the
 * controller, the session binder and the int argument. As an iteration-finished event it passes
 * the controller, the listener and the collected FlagSet to x0.
 */
package androidx.media3.session;

import android.os.RemoteException;

import androidx.media3.common.FlagSet;
import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

public final class u0_2 implements MediaControllerImplBase.RemoteSessionTask, ListenerSet.IterationFinishedEvent {
    public final int e;
    /**
     * Controller passed as the first argument to every helper, so one instance always acts on the
     * same controller.
     */
    public final MediaControllerImplBase f;

    public u0_2(MediaControllerImplBase mediaControllerImplBase, int i) {
        this.e = i;
        this.f = mediaControllerImplBase;
    }

    @Override // androidx.media3.common.util.ListenerSet.IterationFinishedEvent
    public final void invoke(Object obj, FlagSet flagSet) {
        switch (this.e) {
            default:
                MediaControllerImplBase.x0(this.f, (Player.Listener) obj, flagSet);
                return;
        }
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession iMediaSession, int i) throws RemoteException {
        int kind = this.e;
        MediaControllerImplBase mediaControllerImplBase = this.f;
        switch (kind) {
            case 0:
                MediaControllerImplBase.e1(mediaControllerImplBase, iMediaSession, i);
                return;
            case 1:
                MediaControllerImplBase.I(mediaControllerImplBase, iMediaSession, i);
                return;
            case 2:
                MediaControllerImplBase.g1(mediaControllerImplBase, iMediaSession, i);
                return;
            case 4:
                MediaControllerImplBase.r(mediaControllerImplBase, iMediaSession, i);
                return;
            // Selector 3 and any value outside 0 to 4 go to K0.
            default:
                MediaControllerImplBase.K0(mediaControllerImplBase, iMediaSession, i);
                return;
        }
    }
}
