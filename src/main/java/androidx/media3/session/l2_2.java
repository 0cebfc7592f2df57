/*
 * Chains a step after a LibraryResult future. apply receives the completed LibraryResult and
 * returns the future from MediaLibrarySession.Callback.b. That call is built from the captured
 * session, controller, String and LibraryParams.
 */
package androidx.media3.session;

import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;

public final class l2_2 implements AsyncFunction {
    public final MediaSession.ControllerInfo e;
    public final String g;
    public final MediaLibraryService.LibraryParams h;
    public final MediaLibraryService.MediaLibrarySession f;

    /**
     * The parameter order differs from the call in apply, which passes the controller first and
     * the session second.
     */
    public l2_2(MediaLibraryService.MediaLibrarySession mediaLibrarySession, MediaSession.ControllerInfo controllerInfo, String str, MediaLibraryService.LibraryParams libraryParams) {
        this.e = controllerInfo;
        this.f = mediaLibrarySession;
        this.g = str;
        this.h = libraryParams;
    }

    @Override // com.google.common.util.concurrent.AsyncFunction
    public final ListenableFuture apply(Object obj) {
        LibraryResult libraryResult = (LibraryResult) obj;
        MediaSession.ControllerInfo controllerInfo = this.e;
        return MediaLibraryService.MediaLibrarySession.Callback.b(controllerInfo, this.f, this.g, this.h, libraryResult);
    }
}
