/*
 * Listener consumer that replays a stored parent id, int and library params to a browser listener
 * through one of two static helpers, which also receive the stored owner.
 */
package androidx.media3.session;

import androidx.media3.common.util.Consumer;

public final class h_2 implements Consumer {
    public final int e;
    public final int g;
    public final MediaLibraryService.LibraryParams h;
    public final String f;
    public final Object i;

    public h_2(Object owner, String parentId, int page, MediaLibraryService.LibraryParams libraryParams, int caseId) {
        this.e = caseId;
        this.i = owner;
        this.f = parentId;
        this.g = page;
        this.h = libraryParams;
    }

    @Override // androidx.media3.common.util.Consumer
    public final void accept(Object listener) {
        int caseId = this.e;
        int page = this.g;
        String parentId = this.f;
        MediaLibraryService.LibraryParams libraryParams = this.h;
        Object owner = this.i;
        // Case 0 expects the owner to be a MediaBrowserImplBase and every other value expects a
        // legacy SubscribeCallback; any other owner type makes the cast fail when accept runs.
        switch (caseId) {
            case 0:
                MediaBrowserImplBase.l1((MediaBrowserImplBase) owner, parentId, page, libraryParams, (MediaBrowser.Listener) listener);
                return;
            default:
                MediaBrowserImplLegacy.SubscribeCallback.a((MediaBrowserImplLegacy.SubscribeCallback) owner, parentId, page, libraryParams, (MediaBrowser.Listener) listener);
                return;
        }
    }
}
