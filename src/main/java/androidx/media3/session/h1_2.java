/*
 * Remote session task that keeps a controller and two int arguments and forwards them, with the
 * session and sequence number, to one of two static helpers chosen by a case number.
 */
package androidx.media3.session;

import android.os.RemoteException;

public final class h1_2 implements MediaControllerImplBase.RemoteSessionTask {
    public final int e;
    public final int h;
    public final int g;
    public final MediaControllerImplBase f;

    /**
     * The second constructor argument is stored in g and the third in h, and run passes g before
     * h, so the argument order is kept from constructor to helper.
     */
    public h1_2(MediaControllerImplBase mediaControllerImplBase, int startIndex, int from, int caseId) {
        this.e = caseId;
        this.f = mediaControllerImplBase;
        this.g = startIndex;
        this.h = from;
    }

    @Override // androidx.media3.session.MediaControllerImplBase.RemoteSessionTask
    public final void run(IMediaSession iMediaSession, int seq) throws RemoteException {
        int caseId = this.e;
        MediaControllerImplBase mediaControllerImplBase = this.f;
        int from = this.h;
        int startIndex = this.g;
        switch (caseId) {
            case 0:
                MediaControllerImplBase.l0(mediaControllerImplBase, startIndex, from, iMediaSession, seq);
                return;
            default:
                MediaControllerImplBase.Y0(mediaControllerImplBase, startIndex, from, iMediaSession, seq);
                return;
        }
    }
}
