/*
 * Defers one of eight two-argument static calls so it can be posted as a Runnable. A case number
 * fixed at construction picks the call, and the two stored objects are cast to the types that call
 * expects. The casts happen only when run executes, so a mismatched pair fails at that point
 * rather than when the object is built.
 */
package androidx.media3.session;

import android.os.ResultReceiver;
import android.support.v4.media.session.MediaSessionCompat;

import java.util.List;

public final class d2_2 implements Runnable {
    public final int e;
    public final Object f;
    public final Object g;

    public d2_2(int caseId, Object first, Object second) {
        this.e = caseId;
        this.f = first;
        this.g = second;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int caseId = this.e;
        Object second = this.g;
        Object first = this.f;
        // Cases 0 to 6 each name one helper; any other value, such as 7 or a negative number,
        // reaches MediaSessionStub.m0 with a session stub and controller info.
        switch (caseId) {
            case 0:
                MediaControllerImplLegacy.y((MediaControllerImplLegacy) first, (MediaSessionCompat.Token) second);
                return;
            case 1:
                MediaControllerStub.d0((MediaControllerImplBase) first, (MediaControllerStub.ControllerTask) second);
                return;
            case 2:
                MediaLibraryServiceLegacyStub.h((com.google.common.util.concurrent.q_2) first, (com.google.common.util.concurrent.n_2) second);
                return;
            case 3:
                MediaLibraryServiceLegacyStub.b((com.google.common.util.concurrent.q_2) first, (List) second);
                return;
            case 4:
                MediaLibraryServiceLegacyStub.BrowserLegacyCb.a((MediaLibraryServiceLegacyStub.BrowserLegacyCb) first, (List) second);
                return;
            case 5:
                MediaSessionImpl.w((MediaSessionImpl) first, (com.google.common.util.concurrent.q_2) second);
                return;
            case 6:
                MediaSessionLegacyStub.q((com.google.common.util.concurrent.n_2) first, (ResultReceiver) second);
                return;
            default:
                MediaSessionStub.m0((MediaSessionStub) first, (MediaSession.ControllerInfo) second);
                return;
        }
    }
}
