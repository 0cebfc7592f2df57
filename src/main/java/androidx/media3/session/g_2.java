/*
 * Runnable holding a case number and two objects; run casts the pair to the types of the selected
 * call, which spans browser building, library session, legacy stub, service notification and
 * session stub helpers.
 */
package androidx.media3.session;

public final class g_2 implements Runnable {
    public final int e;
    public final Object f;
    public final Object g;

    public g_2(int caseId, Object first, Object second) {
        this.e = caseId;
        this.f = first;
        this.g = second;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int caseId = this.e;
        Object second = this.g;
        Object first = this.f;
        // Cases 0 to 3 name their helpers; any other value reaches MediaSessionStub.V with a stub
        // and an IMediaController.
        switch (caseId) {
            case 0:
                MediaBrowser.Builder.a((MediaControllerHolder) first, (MediaBrowser) second);
                return;
            case 1:
                MediaLibrarySessionImpl.F((MediaLibrarySessionImpl) first, (com.google.common.util.concurrent.n_2) second);
                return;
            case 2:
                MediaSessionLegacyStub.b((MediaSessionLegacyStub) first, (PlayerWrapper) second);
                return;
            case 3:
                MediaSessionService.c((MediaNotificationManager) first, (MediaSession) second);
                return;
            default:
                MediaSessionStub.V((MediaSessionStub) first, (IMediaController) second);
                return;
        }
    }
}
