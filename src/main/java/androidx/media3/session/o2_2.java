/*
 * Defers the handling of a ListenableFuture together with an l_2 value. When e is 0 both go to
 * MediaLibraryServiceLegacyStub.q; any other value sends them to p.
 */
package androidx.media3.session;

import com.google.common.util.concurrent.ListenableFuture;

public final class o2_2 implements Runnable {
    public final androidx.media.a_2.l_2 g;
    public final ListenableFuture f;
    public final int e;

    /**
     * The future goes to f and the result to g, and both targets receive them in that order.
     */
    public o2_2(ListenableFuture future, androidx.media.a_2.l_2 result, int i) {
        this.e = i;
        this.f = future;
        this.g = result;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.e) {
            case 0:
                MediaLibraryServiceLegacyStub.q(this.f, this.g);
                return;
            default:
                MediaLibraryServiceLegacyStub.p(this.f, this.g);
                return;
        }
    }
}
