package androidx.media3.session;

import java.util.concurrent.Executor;

/**
 * Executor tied to one library session: each submitted runnable goes, together with that session,
 * to MediaLibrarySessionImpl.N. The selector takes no part in dispatch.
 */
public final class u2_2 implements Executor {
    public final int e;
    public final MediaLibrarySessionImpl f;

    public u2_2(MediaLibrarySessionImpl mediaLibrarySessionImpl, int i) {
        this.e = i;
        this.f = mediaLibrarySessionImpl;
    }

    @Override // java.util.concurrent.Executor
    public final void execute(Runnable runnable) {
        int i = this.e;
        MediaLibrarySessionImpl.N(this.f, runnable);
    }
}
