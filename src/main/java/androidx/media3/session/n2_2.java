/*
 * Turns a completed LibraryResult into a follow-up future for a MediaLibraryServiceLegacyStub.
 * apply casts its input to LibraryResult, then returns MediaLibraryServiceLegacyStub.d when e is
 * 0, or n for any other value.
 */
package androidx.media3.session;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;

public final class n2_2 implements AsyncFunction {
    public final MediaLibraryServiceLegacyStub f;
    public final int e;

    public n2_2(MediaLibraryServiceLegacyStub mediaLibraryServiceLegacyStub, int i) {
        this.e = i;
        this.f = mediaLibraryServiceLegacyStub;
    }

    @Override // com.google.common.util.concurrent.AsyncFunction
    public final ListenableFuture apply(Object obj) {
        MediaLibraryServiceLegacyStub mediaLibraryServiceLegacyStub = this.f;
        // The cast runs before the switch, so a non-null input that is not a LibraryResult throws
        // whatever e is.
        LibraryResult libraryResult = (LibraryResult) obj;
        switch (this.e) {
            case 0:
                return MediaLibraryServiceLegacyStub.d(mediaLibraryServiceLegacyStub, libraryResult);
            default:
                return MediaLibraryServiceLegacyStub.n(mediaLibraryServiceLegacyStub, libraryResult);
        }
    }
}
