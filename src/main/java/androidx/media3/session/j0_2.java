/*
 * Serves either as a listener event, where it always calls MediaControllerImplBase.R with the
 * stored controller, or as a remote session task, where a case number chooses among five helpers.
 * The case number plays no part in the listener path.
 */
package androidx.media3.session;

import android.os.RemoteException;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

public final class j0_2 implements MediaControllerImplBase.RemoteSessionTask, ListenerSet.Event {
    public final int e;
    public final MediaControllerImplBase f;

    public j0_2(MediaControllerImplBase mediaControllerImplBase, int caseId) {
        this.e = caseId;
        this.f = mediaControllerImplBase;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object listener) {
        MediaControllerImplBase.R(this.f, (Player.Listener) listener);
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession iMediaSession, int seq) throws RemoteException {
        int caseId = this.e;
        MediaControllerImplBase mediaControllerImplBase = this.f;
        // Cases 0 to 3 pick C0, F0, b and v0; any other value, including 4 or a negative number,
        // picks M. The session binder and sequence number are passed on unchanged.
        switch (caseId) {
            case 0:
                MediaControllerImplBase.C0(mediaControllerImplBase, iMediaSession, seq);
                return;
            case 1:
                MediaControllerImplBase.F0(mediaControllerImplBase, iMediaSession, seq);
                return;
            case 2:
                MediaControllerImplBase.b(mediaControllerImplBase, iMediaSession, seq);
                return;
            case 3:
                MediaControllerImplBase.v0(mediaControllerImplBase, iMediaSession, seq);
                return;
            default:
                MediaControllerImplBase.M(mediaControllerImplBase, iMediaSession, seq);
                return;
        }
    }
}
