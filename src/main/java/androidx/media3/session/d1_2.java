/*
 * Captures a controller and an int and replays them either as a listener event or as a remote
 * session call; for the remote call, a case number set at construction selects between two static
 * helpers.
 */
package androidx.media3.session;

import android.os.RemoteException;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;

public final class d1_2 implements MediaControllerImplBase.RemoteSessionTask, ListenerSet.Event {
    public final int e;
    public final int g;
    public final MediaControllerImplBase f;

    public d1_2(MediaControllerImplBase mediaControllerImplBase, int index, int caseId) {
        this.e = caseId;
        this.f = mediaControllerImplBase;
        this.g = index;
    }

    @Override // androidx.media3.common.util.ListenerSet.Event
    public final void invoke(Object listener) {
        // The listener path ignores the case number and always calls G.
        MediaControllerImplBase.G(this.f, this.g, (Player.Listener) listener);
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession iMediaSession, int seq) throws RemoteException {
        // Case 0 goes to T0; every other value falls to K, so an unexpected number is not
        // rejected.
        switch (this.e) {
            case 0:
                MediaControllerImplBase.T0(this.f, this.g, iMediaSession, seq);
                return;
            default:
                MediaControllerImplBase.K(this.f, this.g, iMediaSession, seq);
                return;
        }
    }
}
