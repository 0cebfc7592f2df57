/*
 * Controller task that keeps a media id, an int and an extras Bundle and forwards them to one of
 * two browser helpers.
 */
package androidx.media3.session;

import android.os.Bundle;

public final class h2_2 implements MediaControllerStub.ControllerTask {
    public final int e;
    public final Bundle h;
    public final String f;
    public final int g;

    public h2_2(int start, String mediaId, int caseId, Bundle extras) {
        this.e = caseId;
        this.f = mediaId;
        this.g = start;
        this.h = extras;
    }

    @Override // androidx.media3.session.MediaControllerStub.ControllerTask
    public final void run(MediaControllerImplBase mediaControllerImplBase) {
        int caseId = this.e;
        int start = this.g;
        String mediaId = this.f;
        Bundle extras = this.h;
        // The controller handed to run must be a MediaBrowserImplBase; a plain
        // MediaControllerImplBase makes this cast throw ClassCastException.
        MediaBrowserImplBase mediaBrowserImplBase = (MediaBrowserImplBase) mediaControllerImplBase;
        // Case 0 calls a0; any other value calls X.
        switch (caseId) {
            case 0:
                MediaControllerStub.a0(mediaId, start, extras, mediaBrowserImplBase);
                return;
            default:
                MediaControllerStub.X(mediaId, start, extras, mediaBrowserImplBase);
                return;
        }
    }
}
