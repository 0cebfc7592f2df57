/*
 * Legacy session task that remembers a stub and a long queue id and, when given a controller,
 * forwards all three to one of two static helpers.
 */
package androidx.media3.session;

public final class f4_2 implements MediaSessionLegacyStub.SessionTask {
    public final int e;
    public final MediaSessionLegacyStub f;
    public final long g;

    public f4_2(MediaSessionLegacyStub mediaSessionLegacyStub, long queueId, int caseId) {
        this.e = caseId;
        this.f = mediaSessionLegacyStub;
        this.g = queueId;
    }

    @Override // androidx.media3.session.MediaSessionLegacyStub.SessionTask
    public final void run(MediaSession.ControllerInfo controllerInfo) {
        int caseId = this.e;
        long queueId = this.g;
        MediaSessionLegacyStub mediaSessionLegacyStub = this.f;
        // Case 0 calls w and any other value calls j, both with the same argument order: stub,
        // queue id, controller.
        switch (caseId) {
            case 0:
                MediaSessionLegacyStub.w(mediaSessionLegacyStub, queueId, controllerInfo);
                return;
            default:
                MediaSessionLegacyStub.j(mediaSessionLegacyStub, queueId, controllerInfo);
                return;
        }
    }
}
