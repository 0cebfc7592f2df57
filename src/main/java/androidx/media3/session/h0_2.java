/*
 * Remote session task that, given the session binder and a sequence number, calls one of three
 * static helpers with the stored controller as the first argument.
 */
package androidx.media3.session;

import android.os.RemoteException;

public final class h0_2 implements MediaControllerImplBase.RemoteSessionTask {
    public final int e;
    public final MediaControllerImplBase f;

    public h0_2(MediaControllerImplBase mediaControllerImplBase, int caseId) {
        this.e = caseId;
        this.f = mediaControllerImplBase;
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession iMediaSession, int seq) throws RemoteException {
        int caseId = this.e;
        MediaControllerImplBase mediaControllerImplBase = this.f;
        // 0 and 1 pick i0 and h0; any other value, for example 2 or 7, picks c0. A RemoteException
        // from the helper propagates to whoever runs the task.
        switch (caseId) {
            case 0:
                MediaControllerImplBase.i0(mediaControllerImplBase, iMediaSession, seq);
                return;
            case 1:
                MediaControllerImplBase.h0(mediaControllerImplBase, iMediaSession, seq);
                return;
            default:
                MediaControllerImplBase.c0(mediaControllerImplBase, iMediaSession, seq);
                return;
        }
    }
}
