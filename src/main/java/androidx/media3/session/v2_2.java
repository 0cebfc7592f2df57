package androidx.media3.session;

/**
 * Runnable that binds a library session and a future. When run, it passes both to
 * MediaLibrarySessionImpl.M for selector 0 or to O for any other value.
 */
public final class v2_2 implements Runnable {
    public final int e;
    public final MediaLibrarySessionImpl f;
    /**
     * Future handed unchanged to the chosen helper; this class never reads or completes it.
     */
    public final com.google.common.util.concurrent.ListenableFuture g;

    public v2_2(MediaLibrarySessionImpl mediaLibrarySessionImpl, com.google.common.util.concurrent.ListenableFuture future, int i) {
        this.e = i;
        this.f = mediaLibrarySessionImpl;
        this.g = future;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.e;
        com.google.common.util.concurrent.ListenableFuture future = this.g;
        MediaLibrarySessionImpl mediaLibrarySessionImpl = this.f;
        switch (i) {
            case 0:
                MediaLibrarySessionImpl.M(mediaLibrarySessionImpl, future);
                return;
            // Selectors other than 0, such as 1, go to O.
            default:
                MediaLibrarySessionImpl.O(mediaLibrarySessionImpl, future);
                return;
        }
    }
}
