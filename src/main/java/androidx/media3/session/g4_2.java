/*
 * Legacy session task that forwards the stored stub and the calling controller's info to one of
 * two static helpers.
 */
package androidx.media3.session;

public final class g4_2 implements MediaSessionLegacyStub.SessionTask {
    public final int e;
    public final MediaSessionLegacyStub f;

    public g4_2(MediaSessionLegacyStub mediaSessionLegacyStub, int caseId) {
        this.e = caseId;
        this.f = mediaSessionLegacyStub;
    }

    @Override // androidx.media3.session.MediaSessionLegacyStub.SessionTask
    public final void run(MediaSession.ControllerInfo controllerInfo) {
        int caseId = this.e;
        MediaSessionLegacyStub mediaSessionLegacyStub = this.f;
        // Case 0 selects f; every other value selects y, so no number is rejected.
        switch (caseId) {
            case 0:
                MediaSessionLegacyStub.f(mediaSessionLegacyStub, controllerInfo);
                return;
            default:
                MediaSessionLegacyStub.y(mediaSessionLegacyStub, controllerInfo);
                return;
        }
    }
}
