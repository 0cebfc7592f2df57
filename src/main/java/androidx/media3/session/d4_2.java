/*
 * Legacy session task that, given the calling controller's info, runs one of two static helpers on
 * the stored stub.
 */
package androidx.media3.session;

public final class d4_2 implements MediaSessionLegacyStub.SessionTask {
    public final int e;
    public final MediaSessionLegacyStub f;

    public d4_2(MediaSessionLegacyStub mediaSessionLegacyStub, int caseId) {
        this.e = caseId;
        this.f = mediaSessionLegacyStub;
    }

    @Override // androidx.media3.session.MediaSessionLegacyStub.SessionTask
    public final void run(MediaSession.ControllerInfo controllerInfo) {
        int caseId = this.e;
        MediaSessionLegacyStub mediaSessionLegacyStub = this.f;
        // Only case 0 selects v; every other value, including negatives, selects i.
        switch (caseId) {
            case 0:
                MediaSessionLegacyStub.v(mediaSessionLegacyStub, controllerInfo);
                return;
            default:
                MediaSessionLegacyStub.i(mediaSessionLegacyStub, controllerInfo);
                return;
        }
    }
}
